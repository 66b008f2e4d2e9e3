package com.evvalio.generickms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Swing panel that draws a key audit listing for both the on-screen preview and the printer. It
 * acts as its own Pageable and Printable. Layout is deferred to the first draw because it needs
 * font metrics from a live Graphics.
 */
public class KmsKeyAuditPrint extends JPanel implements Printable, Pageable
{

	/* constants */
	private static final Logger log = Logger.getLogger(KmsKeyAuditPrint.class);

	/**
	 * Lines available for file entries on a page. Each description line after the first takes one
	 * away, so 3 description lines leave 58.
	 */
	private static final int NUMBER_ITEMS_PER_PAGE = 60;

	private static final int MARGIN_SIZE = 30;
	
	/**
	 * Paper size in points (1/72 inch), the unit java.awt.print.Paper uses.
	 */
	private static final int PAPER_WIDTH = 595;
	private static final int PAPER_HEIGHT = 841;
	
	/**
	 * Widest a file-name line may be, in font-metric units, before it wraps onto a continuation
	 * line.
	 */
	private static final int MAX_FILE_NAME_LENGTH = 310;
	
	/**
	 * Widest a description line may be before the next word starts a new line.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 410;

	private static final String DATEFORMAT = "dd MMM yyyy";

	/* application members */
	private final DateFormat df = new SimpleDateFormat(DATEFORMAT);

	private File[] kmsFileAudit;

	private String description;

	private PrintLogo logo;

	/**
	 * Zero-based page shown by paintComponent; changed only through showPage.
	 */
	private int pageNumber;

	private PageFormat pf;

	/**
	 * Stays monospaced when no installed font is named Courier New.
	 */
	private Font courierNew = new Font(Font.MONOSPACED, Font.PLAIN, 11);

	/**
	 * Null until formatPage runs. One row per page; unused slots after the last line stay null.
	 */
	private KmsAuditLine[][] pages;
	
	private ArrayList<String> descriptionLines = new ArrayList<String>();

	private ArrayList<KmsAuditLogPageUpdateListener> updateListeners = new ArrayList<KmsAuditLogPageUpdateListener>();

	public KmsKeyAuditPrint(File[] kmsFileAudit, String description)
	{
		super();

		this.kmsFileAudit = kmsFileAudit;
		this.description = description;

		// Must run before any layout, because formatPage measures text with courierNew.
		setFonts();

		PrinterJob job = PrinterJob.getPrinterJob();
		pf = job.defaultPage();

		// set margins
		Paper paper = new Paper();
		// The imageable area is 595 - 60 = 535 by 841 - 60 = 781, matching the size getSize
		// reports.
		paper.setSize(PAPER_WIDTH, PAPER_HEIGHT);
		paper.setImageableArea(MARGIN_SIZE, MARGIN_SIZE, PAPER_WIDTH
				- (2 * MARGIN_SIZE), PAPER_HEIGHT - (2 * MARGIN_SIZE));
		pf.setPaper(paper);
		
		try
		{
			// On failure only a warning is logged and logo stays null; pages are then drawn
			// without it.
			logo = new PrintLogo(this);
		}
		catch (Exception e)
		{
			log.warn("Failed to create print logo", e);
		}
	}
	
    /**
     * Lays out pages on the first call using the printer's Graphics. Returning NO_SUCH_PAGE for an
     * index past the last page ends the job.
     */
    public int print(Graphics graphics,
   		 PageFormat pageFormat,
   		 int pageIndex)
    	throws PrinterException
    {
    	int retCode = PAGE_EXISTS;
    	
    	if (pages == null)
    	{
    		formatPage(graphics);
    	}
    	
    	if (pageIndex < pages.length)
    	{
			Graphics2D g2 = (Graphics2D) graphics;
	
			// bound the print area so that we can get nice margins
			int x = MARGIN_SIZE;
			int y = MARGIN_SIZE;
			int width = new Double(pageFormat.getImageableWidth()).intValue();
			int height = new Double(pageFormat.getImageableHeight()).intValue();
	
			// Shifts the origin by the margin; drawAuditPage then works from (1, 1) inside a 505
			// by 751 box.
			g2.translate(x, y);
			drawAuditPage(g2, 1, 1, width - MARGIN_SIZE, height - MARGIN_SIZE, pageIndex);
	
			// tell the caller that this page is part of the printed document
			retCode = PAGE_EXISTS;
    	}
    	else
    	{
    		retCode = NO_SUCH_PAGE;
    	}

		return retCode;
    }

	/**
	 * Shared by preview and print. All positions are fixed offsets from startX/startY, so the box
	 * is expected to be about 535 by 781.
	 */
	public void drawAuditPage(Graphics2D g, int startX, int startY, int width, int height, int pageIndex)
	{
		if (null == pages)
		{
			formatPage(g);
		}

		// draw an outline for the page
		int headerHeight = 40;

		g.setPaint(Color.black);
		g.drawRect(startX, startY, width, height);

		// add a logo
		if (null != logo)
		{
			logo.draw(g, startX + 2, startY + 2);
		}

		// draw a line at the bottom of the heading
		g.setPaint(Color.black);
		g.drawLine(startX + 1, headerHeight + startY + 1, width + startX,
				headerHeight + startY + 1);

		// setup our fonts
		String[] sansSerifTypeNames = { "Verdana", "Lucida Sans" };
		String[] monoSpacedTypeNames = { "Courier New",
				"Lucida Sans Typewriter" };

		Font headingFont = selectFont(sansSerifTypeNames, Font.BOLD, 16);
		Font keyDetailsFont = selectFont(monoSpacedTypeNames, Font.PLAIN, 11);

		// add heading to the page
        g.setFont(headingFont);
		int trHeight = g.getFontMetrics().getHeight();
		g.drawString("Key Audit Form", startX + 270, startY + 15
				+ (trHeight / 2));

        g.setFont(keyDetailsFont);
		// Rows are packed 3 units tighter than the font's line height. The separator and the first
		// file row move down one row per extra description line.
		trHeight = g.getFontMetrics().getHeight() - 3;

		// draw a line at the bottom of the key information
		g.drawLine(startX + 1, headerHeight + 20 + startY + 1 + (trHeight*(descriptionLines.size() - 1)),
				width + startX, headerHeight + 20 + startY + 1 + (trHeight*(descriptionLines.size() - 1)));

		// draw page header
		int pos = startY + 55;
		for (String line : descriptionLines)
		{
			g.drawString(line, startX + 20, pos);
			pos += trHeight;
		}
		
		// The page number shares the first description row, right-aligned against the box.
		g.drawString("Page " + (pageIndex + 1) + " of " + getNumberOfPages(),
				(width - 80), startY + 55);

		// vertical start position of the file details
		int colPos = startY + 80 + (trHeight*(descriptionLines.size() - 1));

		// fill in file details
		if (null != pages)
		{
			KmsAuditLine[] thisPage = pages[pageIndex];

			// write audit details
			for (int i = 0; i < thisPage.length; i++)
			{
				// A null slot marks the end of this page's lines.
				if (null == thisPage[i])
				{
					break;
				}
				else
				{
					String date = thisPage[i].getDate();
					String size = thisPage[i].getSize();
					
					// the file name is always present
					g.drawString(thisPage[i].getFileName(), startX + 20, colPos);
					
					// optional fields
					if (null != date)
					{
						// Continuation rows of a wrapped name have no date or size, so only the
						// name part is drawn.
						g.drawString(thisPage[i].getDate(), startX + 350, colPos);
					}
					if (null != size)
					{
						g.drawString(thisPage[i].getSize(), startX + 450, colPos);
					}
					
					colPos += trHeight;
				}
			}
		}
	}

	/**
	 * Uses only the first name, without checking that it is installed. Arial is used only when the
	 * array is empty.
	 */
	private Font selectFont(String[] names, int style, int size)
	{
		String fontName = "Arial";

		if (names.length > 0)
		{
			fontName = names[0];
		}

		return new Font(fontName, style, size);
	}

	/**
	 * Prints straight to the default printer with no print dialog. A failure is only logged.
	 */
	public void print()
	{
		if (pf != null)
		{
			// The job counts the pages before it draws the first, so they are laid out here.
			if (pages == null)
			{
				formatPage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPageable(this);

			try
			{
				job.print();
			}
			catch (PrinterException x)
			{
				log.warn("Failed to print", x);
			}
		}
	}

	/**
	 * Fixed to the 535 by 781 imageable area so the preview matches the printed page.
	 */
	public Dimension getSize()
	{
		return new Dimension(535, 781);
	}

	public Dimension getPreferredSize()
	{
		return getSize();
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int width = 535;
		int height = 781;

		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(Color.white);
		g2.fillRect(0, 0, width, height);

		// Draws 5 units inside the white background so the outline is not clipped.
		drawAuditPage(g2, 5, 5, width - 10, height - 10, pageNumber);
	}

	public void showPage(int pageNum)
	{
		// Out-of-range requests are ignored and the current page stays shown.
		if (pageNum > -1 && pageNum < getNumberOfPages())
		{
			pageNumber = pageNum;
			repaint();
		}
	}

	/**
	 * Reports 1 before layout so paging and printing can start. After layout it reports the real
	 * count.
	 */
	public int getNumberOfPages()
	{
		int numberOfPages = 1;

		// work out the number of pages
		if (null != pages)
		{
			numberOfPages = pages.length;
		}

		return numberOfPages;
	}

	/**
	 * Every page uses the same format; pageIndex is not checked.
	 */
	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException
	{
		return pf;
	}

	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException
	{
		return (this);
	}

	private void setFonts()
	{
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAllFonts();
		for (Font font : fonts)
		{
			if (font.getFontName().equals("Courier New"))
			{
				courierNew = new Font("Courier New", Font.PLAIN, 11);
			}
		}
	}
	
	/**
	 * Runs only while pages is null. It appends to descriptionLines and notifies listeners at the
	 * end, because the page count only becomes known here.
	 */
	private void formatPage(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics(courierNew);
		ArrayList<KmsAuditDetails> auditDetailsList = new ArrayList<KmsAuditDetails>();

		// break the description up into an appopriate line segments
		// that we can display on the page
        StreamTokenizer st = new StreamTokenizer(new StringReader(description));
		// Printable ASCII 33 to 126 forms words. Every other character, space included, arrives as
		// a single token and is written as one space.
		st.resetSyntax();
        st.wordChars(33, 126);
		StringBuffer partialDescString = new StringBuffer(150);

		// loop whilst there are tokens in the stream
		while(st.ttype != StreamTokenizer.TT_EOF)
		{
			try
			{
				// get the next token in the stream
				String word;
				// A word that would push the line past the limit starts the next line. A single
				// over-wide word is kept whole.
				int token = st.nextToken();
				if (StreamTokenizer.TT_WORD == token)
				{
					word = st.sval;
				}
				else
				{
					word = " ";
				}
				
				// see if adding the word takes us over the limit
				if (fm.stringWidth(partialDescString.toString() + word) > MAX_DESCRIPTION_LENGTH)
				{
					// this word takes us over the maximum length for a line
					// so add the partial string to the line list
					descriptionLines.add(partialDescString.toString());
					
					// start a new line, with the current word
					partialDescString = new StringBuffer(word);
				}
				else
				{
					// we can add the word on to the line
					partialDescString.append(word);
				}
			}
			catch (IOException x)
			{
				log.warn("formatPage failed", x);
			}
		}
		
		// add the last line of the description
		if (null != partialDescString)
		{
			// Always adds a line, so the description has at least one line. The (size - 1) offsets
			// are therefore never negative.
			descriptionLines.add(partialDescString.toString());
		}

		int numDescriptionLines = descriptionLines.size();
		int totalNumberofLines = 0;

		for (File file : kmsFileAudit)
		{
			if (includeInAudit(file))
			{
				String fileAuditName = file.getName();

				int fileNameWidth = fm.stringWidth(fileAuditName);
				// Ceiling of width / 310, for example 700 gives 2 + 1 = 3 lines. IEEEremainder is
				// zero only for exact multiples. Lines break between whole characters, so a long name
				// can need more; the array grows below when it does.
				int numFileNameLines = (fileNameWidth / MAX_FILE_NAME_LENGTH)
						+ (Math.IEEEremainder(fileNameWidth,
								MAX_FILE_NAME_LENGTH) == 0 ? 0 : 1);

				String[] fileNameLines = new String[numFileNameLines];

				// initialise the fileNameLines array
				int fileNameLinesIdx = 0;
				int startIdx = 0;
				String partialString = null;

				// Grows a prefix one character at a time. Once it is too wide, all but the last
				// character is emitted and the next line starts at that character. Running to
				// length() inclusive measures the whole tail, which may itself wrap at its last
				// character.
				for (int currentPos = 0; currentPos <= fileAuditName.length(); currentPos++)
				{
					// get the string from the start index, to the current position
					partialString = fileAuditName
							.substring(startIdx, currentPos);

					// if it is longer than the maximum allowed, then add it to
					// the fileNameLines array
					if (fm.stringWidth(partialString) > MAX_FILE_NAME_LENGTH)
					{
						// keep a slot for this line and one for the tail
						if (fileNameLinesIdx + 2 > fileNameLines.length)
						{
							fileNameLines = Arrays.copyOf(fileNameLines, fileNameLinesIdx + 2);
						}

						// add the lines from the start index to the character before
						// the current position
						fileNameLines[fileNameLinesIdx++] = fileAuditName
								.substring(startIdx, currentPos - 1);

						// set the start index as the character before the current position
						startIdx = (currentPos - 1);
						totalNumberofLines++;
					}
				}
				// The remaining tail is always the last line.
				fileNameLines[fileNameLinesIdx] = fileAuditName.substring(startIdx);
				// Counts every printed row, continuations included; this total sizes the page
				// array.
				totalNumberofLines++;

				auditDetailsList.add(new KmsAuditDetails(fileNameLines, df
						.format(new Date(file.lastModified())), Long.toString(file.length())));
			}
		}

		// Ceiling of total rows / rows per page. For example, 130 rows with one description line
		// give 130 / 60 = 2, plus 1 for the remainder, so 3 pages.
		int numberOfPages = (totalNumberofLines
				/ (NUMBER_ITEMS_PER_PAGE - (numDescriptionLines - 1)))
				+ (Math.IEEEremainder(totalNumberofLines,
						(NUMBER_ITEMS_PER_PAGE - (numDescriptionLines - 1))) == 0 ? 0 : 1);
		// No audited file still gives one page, with the heading and description.
		pages = new KmsAuditLine[Math.max(numberOfPages, 1)][(NUMBER_ITEMS_PER_PAGE - (numDescriptionLines - 1))];

		int currentPageNum = 0;
		int lineOnPage = 0;

		// The first row of an entry opens a new page when the current one is full. Continuation
		// rows may spill onto the next page.
		for (KmsAuditDetails auditDetails : auditDetailsList)
		{
			// check if we are on a new page
			if (lineOnPage >= (NUMBER_ITEMS_PER_PAGE - (numDescriptionLines - 1)))
			{
				// reset the line position
				lineOnPage = 0;

				// increment the current page number
				currentPageNum++;
			}

			String[] fileNameLines = auditDetails.getFileName();

			pages[currentPageNum][lineOnPage] = new KmsAuditLine(
					fileNameLines[0], auditDetails.getDate(), auditDetails.getSize());
			lineOnPage++;
			for (int i = 1; i < fileNameLines.length; i++)
			{
				if (lineOnPage < (NUMBER_ITEMS_PER_PAGE - (numDescriptionLines - 1)))
				{
					// save the details in the array and increment the
					// current line position
					pages[currentPageNum][lineOnPage] = new KmsAuditLine(
							fileNameLines[i]);
					lineOnPage++;
				}
				else
				{
					lineOnPage = 0;
					currentPageNum++;
					pages[currentPageNum][lineOnPage] = new KmsAuditLine(
							fileNameLines[i]);
					lineOnPage++;
				}
			}
		}
		
		// fire a page update event
		fireLogPageUpdate();
	}

	public void addKmsAuditLogPageUpdateListener(
			KmsAuditLogPageUpdateListener l)
	{
		updateListeners.add(l);
	}

	private void fireLogPageUpdate()
	{
		if (null != updateListeners)
		{
			for (KmsAuditLogPageUpdateListener updateListener : updateListeners)
			{
				updateListener.logPageUpdated();
			}
		}
	}

	/**
	 * Only regular files count. The extension match is case-sensitive; otherwise the name must
	 * parse as a KmsFileName.
	 */
	private static boolean includeInAudit(File file)
	{
		boolean include = false;

		// only regular files with a known audit extension or a parsable key file name are included
		if (file.isFile())
		{
			String filename = file.getName();

			include = filename.endsWith(".hip");
			include |= filename.endsWith(".sip");
			include |= filename.endsWith(".HASH");
			include |= filename.endsWith(".INP");

			if (!include)
			{
				try
				{
					// see if the file name parses correctly
					new KmsFileName(filename);
					include = true;
				}
				catch (KmsFileNameException probablyNotAnError)
				{
				}
			}
		}

		return include;
	}

	/**
	 * One printed row. Rows built from the single-argument constructor keep date and size null.
	 */
	private class KmsAuditLine
	{
		private String fName;

		private String date;
		
		private String size;

		public KmsAuditLine(String fName)
		{
			this.fName = fName;
		}

		public KmsAuditLine(String fName, String date, String size)
		{
			this.fName = fName;
			this.date = date;
			this.size = size;
		}

		public String getFileName()
		{
			return fName;
		}

		public String getDate()
		{
			return date;
		}
		
		public String getSize()
		{
			return size;
		}
	}
	
	/**
	 * One audited file, with its name already split into width-limited lines.
	 */
	private class KmsAuditDetails
	{
		private String[] fName;

		private String date;
		
		private String size;

		public KmsAuditDetails(String[] fName, String date, String size)
		{
			this.fName = fName;
			this.date = date;
			this.size = size;
		}

		public String[] getFileName()
		{
			return fName;
		}

		public String getDate()
		{
			return date;
		}
		
		public String getSize()
		{
			return size;
		}
	}
}
