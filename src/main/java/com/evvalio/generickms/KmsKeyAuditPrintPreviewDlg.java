/*
 * Modal dialog that shows one page of a KmsKeyAuditPrint inside a scroll pane. Previous and Next
 * step a local page counter and pass it to showPage. Button states come from comparing that
 * counter with getNumberOfPages. The dialog registers as a page-update listener because the page
 * count is only known once the audit lays itself out, on first paint or print, and then Next must
 * be re-enabled. Print delegates to the same audit object.
 */
package com.evvalio.generickms;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KmsKeyAuditPrintPreviewDlg extends JDialog implements
		KmsAuditLogPageUpdateListener
{
	JPanel mainPanel = new JPanel();

	JPanel buttonPanel = new JPanel();

	JButton nextButton = new JButton();

	JButton prevButton = new JButton();

	GridLayout gridLayout1 = new GridLayout();

	/**
	 * Kept only so the dialog can be centred on its owner once it has been packed.
	 */
	private Container parent;

	KmsKeyAuditPrint pagePreview;

	BorderLayout borderLayout2 = new BorderLayout();
	JPanel dataPanel = new JPanel();

	JScrollPane scrollPane = new JScrollPane();

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JButton closeButton = new JButton();

	JButton printButton = new JButton();

	/**
	 * Starts at 0, the audit's initial page. It stays in step with the shown page only because the
	 * paging buttons are disabled at each end of the range.
	 */
	private int currentPageNumber;

	BorderLayout borderLayout1 = new BorderLayout();

	public KmsKeyAuditPrintPreviewDlg(Frame parent, KmsKeyAuditPrint audit)
	{
		super(parent, true);
		this.parent = parent;
		setDetails(audit);
	}

	public KmsKeyAuditPrintPreviewDlg(Dialog parent, KmsKeyAuditPrint audit)
	{
		super(parent, true);
		this.parent = parent;
		setDetails(audit);
	}

	private void setDetails(KmsKeyAuditPrint audit)
	{
		try
		{
			// Registration comes first so that no layout event is missed. Until the audit is laid
			// out, getNumberOfPages returns 1, so Next starts disabled.
			audit.addKmsAuditLogPageUpdateListener(this);
			pagePreview = audit;
			// Replaces the scroll pane created at field initialisation. This must happen before
			// jbInit, which adds whichever scroll pane the field holds to the data panel.
			scrollPane = new JScrollPane(pagePreview);
			jbInit();
			mainPanel.setPreferredSize(new Dimension(570, 500));
			pack();
			enablePagingButtons();
			this.setLocationRelativeTo(parent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Component initialization
	private void jbInit() throws Exception
	{
		mainPanel.setLayout(gridBagLayout1);
		nextButton.setText("Next");
		nextButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				nextButton_actionPerformed(e);
			}
		});
		prevButton.setText("Previous");
		prevButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				prevButton_actionPerformed(e);
			}
		});
		buttonPanel.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(20);
		gridLayout1.setVgap(20);
		pagePreview.setLayout(borderLayout2);
		dataPanel.setLayout(borderLayout1);
		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeButton_actionPerformed(e);
			}
		});
		printButton.setText("Print");
		printButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printButton_actionPerformed(e);
			}
		});
		setTitle("Key Audit Print Preview");
		scrollPane.setPreferredSize(new Dimension(600, 400));
		this.getContentPane().add(mainPanel);
		// Row 1 holds the buttons at their natural size. Row 0 holds the data panel, which fills
		// and takes all the extra space.
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						5, 5, 5, 5), 0, 0));
		buttonPanel.add(prevButton, null);
		buttonPanel.add(nextButton, null);
		buttonPanel.add(printButton, null);
		buttonPanel.add(closeButton, null);
		mainPanel.add(dataPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						5, 5, 5, 5), 0, 0));
		dataPanel.add(scrollPane, BorderLayout.CENTER);
	}

	void closeButton_actionPerformed(ActionEvent e)
	{
		close();
	}

	private void close()
	{
		this.hide();
		this.dispose();
	}

	void nextButton_actionPerformed(ActionEvent e)
	{
		// Incremented without a bound check. Next is disabled on the last page, and showPage
		// ignores any index outside the range.
		currentPageNumber++;
		pagePreview.showPage(currentPageNumber);
		enablePagingButtons();
	}

	void prevButton_actionPerformed(ActionEvent e)
	{
		currentPageNumber--;
		pagePreview.showPage(currentPageNumber);
		enablePagingButtons();
	}
	
	private void enablePagingButtons()
	{
		nextButton.setEnabled(currentPageNumber < (pagePreview.getNumberOfPages() - 1));
		prevButton.setEnabled(currentPageNumber > 0);
	}

	void printButton_actionPerformed(ActionEvent e)
	{
		pagePreview.print();
	}

	public void show()
	{
		// Refreshed again here because the page count can change between construction and display.
		enablePagingButtons();
		super.show();
	}

	/**
	 * Fired at the end of the audit's page layout, which may be the first moment more than one
	 * page exists.
	 */
	public void logPageUpdated() 
	{
		enablePagingButtons();
	}
}
