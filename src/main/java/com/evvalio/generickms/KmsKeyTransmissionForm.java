package com.evvalio.generickms;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Draws a key transmission form both on screen and on paper through the same drawPage, using fixed
 * sizes rather than the component's size.
 */
class KmsKeyTransmissionForm extends JPanel implements Printable {

	/**
	 * Indexes into address. Index 0 holds the "To:" label, so these start at 1.
	 */
	private static int
	NAME = 1,
	TITLE = 2,
	COMPANY = 3,
	ADDRESS1 = 4,
	ADDRESS2 = 5,
	ADDRESS3 = 6,
	ADDRESS4 = 7;

	private String[] address = {"To:", "A. Sample", "Security Manager",
		"Bloggs and Co.", "Address line 1", "Address line 2", "Address line 3",
		"Address line 4"};
	/**
	 * Index 0 is the label; entries 1 and 2 are filled from settings in the constructor.
	 */
	private String[] p7 = {"From:", "", ""};
	/**
	 * keyLabels and keyData are parallel arrays indexed by the KEY_* constants. An entry of " "
	 * still takes up a row when drawn.
	 */
	private String[] keyLabels = {"Key identifier:", "Key type:", " ",
		"Generation date:", "Enciphered key:", " ", "Key check value:"};
	private String[] keyData = {"xxxxx EMV ISSUER CRYPTOGRAM MASTER KEY",
		"ENCIPHERED under", "xxxxx EMV ZMK TRANSPORT KEY OUTWARD (1)",
		"25 October 2000", "12 17 9A 6B 66 5D C7 78 BC 31 EA 2A 19 BE B5 86",
		" ", "A7 24 9C"};

	private static final int KEY_IDENT = 0,
		KEY_TYPE1 = 1,
		KEY_TYPE2 = 2,
		KEY_DATE = 3,
		KEY_VALUE = 4,
		KEY_VALUE_CHECK = 5,
		KEY_CHECK = 6;
	// Date format
	static final String DATE_FORMAT = "d MMMM yyyy";
	/**
	 * Chooses the layout: true drops the KEY_TYPE2 row, false drops the KEY_VALUE_CHECK row. It
	 * also routes setKeyType and gates setEncipheredKey, so set it before calling those.
	 */
	private boolean keyInPlain;

	private PrintLogo logo;
	private Image disturbance;

	public KmsKeyTransmissionForm() {
		this.setPreferredSize(new Dimension(580, 661));

		disturbance = Toolkit.getDefaultToolkit().createImage(KmsKeyTransmissionForm.class.getResource("Disturbance.gif"));

		p7[1] = Kms.getSetting("keytransform.from", "----------");
		p7[2] = Kms.getSetting("keytransform.address", "----------");

		// Waits for the disturbance image to load so it is not drawn blank on the first paint. Any
		// exception here is ignored; a logo that failed stays null and is left off the form.
		try {
			logo = new PrintLogo(this);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(disturbance, 1);
			tracker.waitForAll();
		} catch(Exception e) {}
	}

	/** Method to set the key identifier */
	public void setKeyID(String keyId) {
		// Null becomes a single space because Graphics.drawString rejects null strings.
		keyData[KEY_IDENT] = keyId != null ? keyId : " ";
	}

	/** Method to set the key type */
	public void setKeyType(String keyType) {
		if (keyInPlain) {
			keyData[KEY_TYPE1] = keyType != null ? keyType : " ";
		} else {
			keyData[KEY_TYPE2] = keyType != null ? keyType : " ";
		}
	}

	/** Method to set the enciphered key value */
	public void setEncipheredKey(byte[] key) {
		if (!keyInPlain) {
			keyData[KEY_VALUE] = genByteString(key);
		}
	}

	/** Method to set the key check value */
	public void setCheckValue(byte[] value) {
		// Only the first three bytes are shown, printed as three two-digit groups. value must hold
		// at least three bytes or arraycopy throws.
		byte[] trucValue = new byte[3];
		System.arraycopy(value, 0, trucValue, 0, trucValue.length);
		keyData[KEY_CHECK] = genByteString(trucValue);
	}

	/**
	 * Method to set the component data
	 * @param compNo int 0 => component 1, etc
	 * @param data byte[] component data
	 */
	public void setComponentData(int compNo, byte[] data) {
		// Component numbers outside 0..2 are ignored and leave the form unchanged.
		if (compNo >= 0 && compNo < 3) {
			keyData[KEY_VALUE] = genByteString(data);
			keyLabels[KEY_VALUE] = "Component " + (compNo + 1) + " value:";
			keyData[KEY_TYPE1] = "TRANSPORT KEY";
			keyData[KEY_TYPE2] = " ";
			keyInPlain = true;
			// Only the first component shows the key check value
			if (compNo > 0) {
				keyLabels[KEY_CHECK] = " ";
				keyData[KEY_CHECK] = " ";
			}
		}
	}

	/**
	 * Method to set the component data as text
	 * @param compNo int 0 => component 1, etc
	 * @param data String component data
	 */
	public void setComponentData(int compNo, String data) {
		if (compNo >= 0 && compNo < 3) {
			keyData[KEY_VALUE] = data;
			keyLabels[KEY_VALUE] = "Component " + (compNo + 1) + " value:";
			keyData[KEY_TYPE1] = "TRANSPORT KEY";
			keyData[KEY_TYPE2] = " ";
			keyInPlain = true;
			// Only the first component shows the key check value
			if (compNo > 0) {
				keyLabels[KEY_CHECK] = " ";
				keyData[KEY_CHECK] = " ";
			}
		}
	}

	/**
	 * Method to set the component check value
	 * @param compNo int 0 => component 1, etc
	 * @param data byte[] component check value
	 */
	public void setComponentCVData(int compNo, byte[] data) {
		if (compNo >= 0 && compNo < 3) {
			keyData[KEY_VALUE_CHECK] = genByteString(data);
			keyLabels[KEY_VALUE_CHECK] = "Component " + (compNo + 1) + " check value:";
		}
	}

	/**
	 * Method to set the component check value as text
	 * @param compNo int 0 => component 1, etc
	 * @param data String component check value
	 */
	public void setComponentCVData(int compNo, String data) {
		if (compNo >= 0 && compNo < 3) {
			keyData[KEY_VALUE_CHECK] = data;
			keyLabels[KEY_VALUE_CHECK] = "Component " + (compNo + 1) + " check value:";
		}
	}

	/** Method: setPlainKey
	 * @param plain true for plain
	 */
	public void setPlainKey(boolean plain) {
		keyInPlain = plain;
	}

	/**
	 * Method to generate a byte string given a number of bytes
	 * @param data the bytes to format
	 */
	private String genByteString(byte[] data) {
		// Each byte takes three characters: two hex digits and a space, with a trailing space at
		// the end. For example, {0x0A, (byte)0xFF} gives "0A FF ".
		StringBuffer dataBuffer = new StringBuffer(data.length * 3);
		int value = 0;
		for (int f = 0; f < data.length; f ++) {
			value = data[f];
			if (value < 0) {
				// Clears the sign-extended high bits so the byte reads as 0..255. For example, -1
				// (0xFFFFFFFF) becomes 0xFF, which is 255.
				value = value ^ 0xFFFFFF00;
			}
			// Pads single-digit values so every byte fills two columns.
			if (value < 0x10) {
				dataBuffer.append('0');
			}
			dataBuffer.append(Integer.toString(value, 16)).append(" ");
		}
		return dataBuffer.toString().toUpperCase();
	}

	/** Method: setGenDate
	 *
	 * Purpose: Sets the generation date
	 * Parameters: Date - new data
	 * Returns: Nothing
	 */
	public void setGenDate(String generationDate) {
		keyData[KEY_DATE] = generationDate;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		this.getSize();
		// Fixed to the preferred size, regardless of the current component size.
		int width = 580;
		int height = 661;

		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.white);
		g2.fillRect(0, 0, width, height);

		drawPage(g2, 5, 5, width - 10, height - 10);
	}

	public int print(Graphics g, PageFormat pf, int pageIndex)
		throws PrinterException {
		Graphics2D g2 = (Graphics2D)g;
		// Set to the margin and there's no need to subtract
		int x = new Double(pf.getImageableX()).intValue();
		int y = new Double(pf.getImageableY()).intValue();
		int width = 545;
		int height = 661;
		drawPage(g2, x, y, width, height);
		// Always reports a page. The Book built in print() holds one page, so only page 0 is
		// requested.
		return Printable.PAGE_EXISTS;
	}

	/** Draws the whole form at the given position and size */
	public void drawPage(Graphics2D g, int startX, int startY, int width, int height) {
		// Adds a 25-unit inner margin on each side; the fold labels start 25 units to the left, at
		// the outer edge.
		startX += 25;
		width -= 50;
		int trHeight;
		int colPos;
		int i;
		int headerHeight = 40;
		// Dot line declare
		Stroke oldStroke = g.getStroke();
		float[] dash = {2.0f};
		BasicStroke dashed = new BasicStroke(0.5f, BasicStroke.CAP_BUTT,
												BasicStroke.JOIN_MITER,
												10, dash, 0);
		// Drawing P7 Logo
		g.setPaint(Color.black);
		g.drawRect(startX, startY, width, height);
		if (logo != null) {
			logo.draw(g, startX + 2, startY + 2);
		}

		g.setPaint(Color.black);
		g.drawLine(startX + 1, headerHeight + startY + 1, width + startX,
				headerHeight + startY + 1);

		String[] sansSerifTypeNames = {"Verdana", "Lucida Sans"};
		String[] monoSpacedTypeNames = {"Courier New", "Lucida Sans Typewriter"};
		Font headingFont = selectFont(sansSerifTypeNames, Font.BOLD, 16);
		Font addressesFont = selectFont(sansSerifTypeNames, Font.PLAIN, 11);
		Font foldOverFont = selectFont(sansSerifTypeNames, Font.PLAIN, 6);
		Font keyDetailsFont = selectFont(monoSpacedTypeNames, Font.PLAIN, 11);

		/* Name and address: */
		g.setFont(headingFont);
		trHeight = g.getFontMetrics().getHeight();
		g.drawString("Key Transmission Form", startX + 270, startY + 15 + trHeight / 2);

		g.setFont(addressesFont);
		i = 0;
		colPos = startY + 75;
		trHeight = g.getFontMetrics().getHeight() - 3;
		while (i < address.length) {
			g.drawString(address[i], startX + 20, colPos);
			colPos += trHeight;
			i++;
		}
		/* Fold back */
		colPos += 28;
		g.setFont(foldOverFont);
		g.drawString("Fold back", startX - 25, colPos);
		g.setStroke(dashed);
		g.draw(new Line2D.Double(startX - 25, colPos, width + 50, colPos));
		g.setStroke(oldStroke);
		/* Sender */
		g.setFont(addressesFont);
		colPos += 10;
		i = 0;
		while (i < p7.length) {
			g.drawString(p7[i], startX + 20, colPos);
			colPos += trHeight;
			i++;
		}

		/* Signatures everybody! */
		colPos += 5;
		int boxHeight = 45;
		g.drawRect(startX, colPos, width / 2, boxHeight);
		g.drawRect(startX + width / 2, colPos, width / 2, boxHeight);
		g.drawString("Name", startX + 15, colPos + 10);
		g.drawString("Signature", startX + width / 2 + 15, colPos + 10);

		/* Disturbance box */
		colPos += boxHeight;
		// Tiles are width/3 by 160/3 in integer division. On screen the width is 580 - 10 - 50 =
		// 520, so each tile is 173 x 53, and a 1-unit strip is left at the right and bottom inside
		// the border.
		int blackBoxHeight = 160;
		int numImagesW = 3;
		int numImagesH = 3;
		int patternStartX = startX;
		int patternStartY = colPos;
		// Tile the disturbance image over the box
		for (int k = 0; k < numImagesH; k ++) {
			for (int j = 0; j < numImagesW; j ++) {
				g.drawImage(disturbance, patternStartX, patternStartY,
							width / numImagesW, blackBoxHeight / numImagesH, this);
				patternStartX += width / numImagesW;
			}
			patternStartX = startX;
			patternStartY += blackBoxHeight / numImagesH;
		}
		// Border
		g.drawRect(startX, colPos, width, blackBoxHeight);

		// Bottom fold over
		colPos += blackBoxHeight + 10;
		g.setFont(foldOverFont);
		g.drawString("Fold forward", startX - 25, colPos);
		g.setStroke(dashed);
		g.draw(new Line2D.Double(startX - 25, colPos, width + 50, colPos));
		g.setStroke(oldStroke);
		// Print the key properties
		g.setFont(keyDetailsFont);
		int ncHeight = g.getFontMetrics().getHeight();
		colPos += ncHeight;
		i = 0;
		while (i < keyLabels.length) {
			// The enciphered layout skips the KEY_VALUE_CHECK row; the plain layout skips
			// KEY_TYPE2.
			if ((i != KEY_VALUE_CHECK && !keyInPlain) ||
				(i != KEY_TYPE2 && keyInPlain)) {
				g.drawString(keyLabels[i], startX + 5, colPos);
				g.drawString(keyData[i], startX + width / 3, colPos);
				// The two key-type lines sit on adjacent rows; every other row is followed by a
				// blank line.
				if (i == KEY_TYPE1 && !keyInPlain) {
					colPos += ncHeight;
				} else {
					colPos += ncHeight * 2;
				}
			}
			i++;
		}
	}

	/** Method to select a font from an array of strings of different types */
	private Font selectFont(String[] names, int style, int size) {
		Font font = null;
		int i = 0;
		while (i < names.length && font == null) {
			font = new Font(names[i], style, size);
			i ++;
		}
		if (font == null) {
			font = new Font("Arial", style, size);
			if (font == null) {
				font = new Font("Times New Roman", style, size);
			}
		}
		return font;
	}

	/**
	 * Method: print
	 *
	 * Purpose: Prints the sheet
	 * Parameters: None
	 * Returns: Nothing
	 */
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat pf = new java.awt.print.PageFormat();
		Paper paper = new Paper();
		// Space for letterhead
		paper.setSize(595.275590551181, 841.8897637795276);
		paper.setImageableArea(15.023622047244094, 72,
							   560.1259842519685, 733.8897637795276);
		pf.setPaper(paper);

		if (pf != null) {
			Book bk = new Book();
			bk.append(this, pf);
			job.setPageable(bk);
			try {
				// Prints without showing a dialog. A PrinterException is shown to the user.
				job.print();
			} catch (PrinterException printEx) {
				JOptionPane.showMessageDialog(null, "Failed to print the form: " + printEx.getMessage(),
						"Print failed", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** Methods to transfer details from the disk details panel. */
	public void setDestinationAddress(KmsDiskDetailsPanel ddp) {
		address[NAME] = ddp.getTo();
		address[TITLE] = ddp.getTitle();
		address[COMPANY] = ddp.getCompany();
		address[ADDRESS1] = ddp.getAddress1();
		address[ADDRESS2] = ddp.getAddress2();
		address[ADDRESS3] = ddp.getAddress3();
		address[ADDRESS4] = ddp.getAddress4();
		// Empty or null trailing address lines become a single space so that drawString gets a
		// non-null value.
		for (int f = ADDRESS2; f <= ADDRESS4; f ++) {
			if (address[f] == null || address[f].equals("")) {
				address[f] = " ";
			}
		}
	}
}
