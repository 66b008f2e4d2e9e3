package com.evvalio.generickms;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

/**
 * The program's logo (small-logo.gif) for the top-left corner of a printed form's header.
 */
class PrintLogo {

	private final Component observer;
	private final Image logo;

	/**
	 * Loads the logo and waits until it is ready, so the first page drawn already shows it.
	 */
	PrintLogo(Component c) throws InterruptedException {
		observer = c;
		logo = Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("small-logo.gif"));
		MediaTracker tracker = new MediaTracker(c);
		tracker.addImage(logo, 0);
		tracker.waitForAll();
	}

	void draw(Graphics2D g, int x, int y) {
		g.drawImage(logo, x, y, observer);
	}
}
