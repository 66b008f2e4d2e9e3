package com.evvalio.generickms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Simple screen logger. If you wish to report messages to the screen and
 * to a text file, this is the class to use.
 */
public class KmsLogger extends JDialog {

	/**
	 * Read once when the instance is created. A relative name resolves against the working
	 * directory.
	 */
	private final String logFilename = Kms.getSetting("log.filename", "gkms.log");
	private final String endOfLine = System.getProperty("line.separator");
	private final JTextArea loggingArea = new JTextArea();

	/**
	 * Created lazily under the class lock in getInstance; the constructor is private so that only
	 * one instance exists.
	 */
	private static KmsLogger instance = null;

	private KmsLogger() {
		// The owner is a new hidden JFrame, and the dialog is non-modal so it never blocks other
		// windows.
		super(new JFrame(), "GKMS Log", false);

		loggingArea.setLineWrap(true);
		loggingArea.setWrapStyleWord(true);
		loggingArea.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(loggingArea);
		scrollPane.setPreferredSize(new Dimension(800, 200));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Activity"));
		panel.add(scrollPane, BorderLayout.CENTER);

		getContentPane().add(panel);

		Kms.setTitleBarIcon((JFrame)getOwner());
		pack();

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenDim = tk.getScreenSize();
		// Centred horizontally at the top of the screen.
		setLocation((screenDim.width - getWidth()) / 2, 0);
	}

	/**
	 * Returns the one instance of the logger we work with
	 *
	 * @return logger instance
	 */
	public static KmsLogger getInstance() {
		synchronized (KmsLogger.class) {
			if (instance == null) {
				instance = new KmsLogger();
			}
			return instance;
		}
	}

	/**
	 * Adds a new message to the log
	 *
	 * @param message text to add
	 */
	public synchronized void addLogMessage(String message) {

		try {
			// Append to the log buffer
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			String wholeMessage = date.toString() + ": " + message + endOfLine;
			loggingArea.append(wholeMessage);
			// Moving the caret to the end keeps the newest message scrolled into view.
			loggingArea.setCaretPosition(loggingArea.getDocument().getLength());

			// Write into the file if we have one
			if (logFilename != null) {
				// Opened in append mode and closed for every message, so entries from earlier runs
				// are kept. Any failure is swallowed after the screen text has already been
				// updated.
				FileWriter logFile = new FileWriter(logFilename, true);
				try {
					logFile.write(wholeMessage);
				} finally {
					logFile.close();
				}
			}
		} catch (Throwable glassHalf) {
			// There's nothing useful we can do about this, short of maybe add this to
			// ourselves...
		}
	}
}
