/*
 * An undecorated window showing the logo, with the program name and its version from
 * Version.getVersion as a centred two-line HTML label. The constructor only builds and centres the
 * window; showing and removing it are left to the caller.
 */
package com.evvalio.generickms;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Shown while the main window is built: the logo, the program name and its version.
 */
public class KmsSplashScreen extends JWindow {

    public KmsSplashScreen() {
        JLabel label = new JLabel("<html><center>Generic Key Management System (GKMS)<br>Version " + Version.getVersion() + "</center></html>",
                new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("small-logo.gif"))), SwingConstants.CENTER);
        // Leaves a 20-pixel margin around the logo and text.
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        getContentPane().add(label, BorderLayout.CENTER);
        pack();
        // A null reference component centres the window on the screen.
        setLocationRelativeTo(null);
    }
}
