/*
 * Starts one Kms window as the program's main would, then checks its title, menus, Connect
 * providers, About message and the View › Log toggle. The log check reads both the log window's
 * text area and the log file named by the log.filename setting.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 45 and 46: the program starts as main starts it, and View › Log and Help › About work.
 */
class StartTest {
    private static Kms kms;

    @BeforeAll
    static void startGkms() throws Exception {
        kms = Gui.start();
    }

    @Test
    void startsWithMenusAndProviders() throws Exception {
        assertEquals("Generic Key Management System (GKMS)", kms.getTitle());
        List<String> menus = new ArrayList<String>();
        // Collects the text of every top-level menu. Extra menus are allowed, since only
        // containment is checked.
        for (int i = 0; i < kms.getJMenuBar().getMenuCount(); i++) {
            menus.add(kms.getJMenuBar().getMenu(i).getText());
        }
        assertTrue(menus.containsAll(java.util.Arrays.asList("Connect", "Security Module", "Key Table", "Crypto", "View", "Print", "Help")), menus.toString());
        List<String> connect = new ArrayList<String>();
        for (JMenuItem item : Gui.findAll(Gui.find(kms.getJMenuBar(), JMenu.class, m -> "Connect".equals(m.getText())), JMenuItem.class)) {
            connect.add(item.getText());
        }
        // The first Connect item is skipped; the rest must be the four providers and Exit, in this
        // order.
        assertEquals(java.util.Arrays.asList("RG7000", "CM250", "RG8000", "PS9000", "Exit"), connect.subList(1, connect.size()));
    }

    @Test
    void aboutShowsVersion() throws Exception {
        final String[] message = new String[1];
        Gui.answer("About GKMS", (Consumer<Window>) w -> {
            message[0] = Gui.message(w);
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Help", "About");
        assertEquals("GKMS version " + Version.getVersion(), message[0]);
        // The version must have been filled in, not left as Unavailable or as text holding a
        // dollar sign.
        assertFalse(Version.getVersion().contains("Unavailable") || Version.getVersion().contains("$"), Version.getVersion());
    }

    @Test
    void viewLogTogglesLogWindow() throws Exception {
        // Choosing View › Log once shows the window, and choosing it again hides it.
        Gui.choose(kms, "View", "Log");
        assertTrue(kms.getLoggingWindow().isShowing());
        assertTrue(Gui.find(kms.getLoggingWindow(), javax.swing.JTextArea.class, null).getText().contains(": Start-up"));
        // The log file is gkms.log in the working directory when the setting is absent.
        String logFile = new String(Files.readAllBytes(new File(Kms.getSetting("log.filename", "gkms.log")).toPath()), StandardCharsets.UTF_8);
        assertTrue(logFile.contains(": Start-up"));
        Gui.choose(kms, "View", "Log");
        assertFalse(kms.getLoggingWindow().isShowing());
    }
}
