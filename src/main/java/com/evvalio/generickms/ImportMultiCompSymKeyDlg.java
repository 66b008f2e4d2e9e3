/*
 * A dialog for entering the components of a multi-component symmetric key one at a time. The user
 * picks an algorithm and a usage for up to four key levels (L0 to L3), forms a key identifier, and
 * enters, edits or loads up to three 8-byte data blocks. The L0 algorithm sets keySize (64, 128 or
 * 192 bits), which decides which hex panels are enabled and which ones must be complete. Choosing
 * KDK or TRK at one level enables the next level, and any other usage disables and resets every
 * level below. Every listener callback re-runs setDialogComplete, which fires a completion event
 * only when the combined state flips. The package-private accessors let callers read the chosen
 * levels, the assembled key bytes and the key name.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.DeCodedKey;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import iaik.asn1.CodingException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Implements the three listener interfaces so that hex panel, key identifier and completion
 * callbacks all feed back into the single completion check, setDialogComplete.
 */
public class ImportMultiCompSymKeyDlg extends KmsCompletableDialog 
		implements HexBytePanelCompletionListener, KmsKeyIdentListener, KmsCompletionListener{
	
	/** Log4j logger */
	private final static Logger log = Logger.getLogger(ImportMultiCompSymKeyDlg.class);
	
	/** Single length key length in bits */
	private final static int SINGLE_KEY_LENGTH = 64;
	/** Double length key length in bits */
	private final static int DOUBLE_KEY_LENGTH = 128;
	/** Triple length key length in bits */
	private final static int TRIPLE_KEY_LENGTH = 192;
	
	/** Algorithm Combo for specifying the L0 key algorithm  */
	private final AlgorithmCombo l0KeyAlgCombo;
	/** Algorithm Combo for specifying the L1 key algorithm  */
	private final AlgorithmCombo l1KeyAlgCombo;
	/** Algorithm Combo for specifying the L2 key algorithm  */
	private final AlgorithmCombo l2KeyAlgCombo;
	/** Algorithm Combo for specifying the L3 key algorithm  */
	private final AlgorithmCombo l3KeyAlgCombo;
	
	/** Usage Combo for specifying the L0 key usage  */
	private final UsageSelector l0KeyUsageCombo;
	/** Usage Combo for specifying the L1 key usage  */
	private final UsageCombo l1KeyUsageCombo;
	/** Usage Combo for specifying the L2 key usage  */
	private final UsageCombo l2KeyUsageCombo;
	/** Usage Combo for specifying the L3 key usage  */
	private final UsageCombo l3KeyUsageCombo;

	/** Panel for forming key identifier	 */
	private final KmsKeyIdentPanel kmsKeyIdentPanel;
	
	/** panel for displaying single length hex data of imported key */
	private final HexBytePanel singleHexBytePanel;
	/** panel for displaying double length hex data of imported key */
	private final HexBytePanel doubleHexBytePanel;
	/** panel for displaying triple length hex data of imported key */
	private final HexBytePanel tripleHexBytePanel;
	
	/** Titled border around the HexPanels */
	private final TitledBorder titledBorder;
	
	/** Import component button */
	private final KmsButton importButton;
	
	/** Reference to Kms main frame */
	private final Kms kmsParent;
	
	/** File chooser */
	private final JFileChooser fileChooser;
	
	/** Flag to indicate whether the currently entered KeyIdentifier is current and valid */
	private boolean identValid;
	
	/** Number of the key component currently being imported */
	private int componentNumber;
	
	/** Current key size in bits */
	private int keySize;
	
	/** Flag to indicate whether the current data of the dialog is complete */
	private boolean complete;
	
	/** Allow the user to edit the component data */
	private ComponentEditDialog componentEditDlg;
	
	/**
     * Construct complete GUI
     */
    public ImportMultiCompSymKeyDlg(Kms parent, UsageSelector l0keyUsage){
    	// The parent is used three times: as the owner of this dialog, as the source of the key
    	// names lookup file, and as the frame that is repainted on close.
    	super(parent, "Import Multi-Component Symmetric Key Direct", true);
    	
    	this.kmsParent = parent;
    	
    	this.l0KeyAlgCombo = new AlgorithmCombo();
    	this.l1KeyAlgCombo = new AlgorithmCombo();
    	this.l2KeyAlgCombo = new AlgorithmCombo();
    	this.l3KeyAlgCombo = new AlgorithmCombo();
    	
    	this.l0KeyUsageCombo = l0keyUsage;
    	this.l1KeyUsageCombo = new UsageCombo();
    	this.l2KeyUsageCombo = new UsageCombo();
    	this.l3KeyUsageCombo = new UsageCombo();
    	
    	this.kmsKeyIdentPanel = new KmsKeyIdentPanel();
    	
    	// Each panel gets 8, matching the 8-byte blocks used by editPressed, both file loaders and
    	// getKeyData: single holds bytes 0 to 7, double holds bytes 8 to 15 and triple holds bytes
    	// 16 to 23.
    	this.singleHexBytePanel = new HexBytePanel(8);
    	this.doubleHexBytePanel = new HexBytePanel(8);
    	this.tripleHexBytePanel = new HexBytePanel(8);
    	
    	this.identValid = false;
    	// The component number starts at 1 and feeds the border title built just below;
    	// setKeyComponentNumber later rewrites both the number and that title.
    	this.componentNumber = 1;
    	
    	this.fileChooser = new JFileChooser();
    	
    	this.componentEditDlg = null;
    	
    	this.complete = false;

    	// The border is kept in a field because setKeyComponentNumber retitles this same instance,
    	// so the change appears without rebuilding the panel.
    	this.titledBorder = new TitledBorder(
    							BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Component " + componentNumber);
    	
    	//Enforce usage properties on key-usage-selector
    	this.l2KeyAlgCombo.setEnabled(false);
    	// Lower levels start disabled and become enabled only through keyUsageComboAction or the
    	// explicit enable calls after the initial selections below.
    	this.l3KeyUsageCombo.setEnabled(false);
    	this.l2KeyUsageCombo.setEnabled(false);
    	// Only the L0, L1 and L2 usage combos get this listener, because each one controls the
    	// level beneath it; L3 has nothing below it.
    	this.l2KeyUsageCombo.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			keyUsageComboAction(e);
    		}
    	});
    	this.l1KeyUsageCombo.setEnabled(false);
    	this.l1KeyUsageCombo.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			keyUsageComboAction(e);
    		}
    	});
    	this.l3KeyAlgCombo.setEnabled(false);
    	((JComboBox)this.l0KeyUsageCombo).addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			keyUsageComboAction(e);
    		}
    	});
    	this.l1KeyAlgCombo.setEnabled(false);
    	
    	//Make key-ident-panel title
    	kmsKeyIdentPanel.setBorder(
    			new TitledBorder(
    					BorderFactory.createEtchedBorder(
    										Color.white, new Color(134, 134, 134)), "Key type"));
    	
    	//Control buttons
    	final JButton loadDataButton = new JButton("Load Binary Data");
    	loadDataButton.setRequestFocusEnabled(false);
    	loadDataButton.setMargin(new Insets(2, 2, 2, 2));
    	loadDataButton.addActionListener(
    			new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					loadPressed();
    				}
    			}
    	);
    	final JButton editDataButton = new JButton("Edit Data String");
    	editDataButton.setMargin(new Insets(2, 2, 2, 2));
    	editDataButton.addActionListener(
    			new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					editPressed();
    				}
    			}
    	);
    	final JButton closeButton = new JButton("Close");
    	closeButton.setMargin(new Insets(2, 2, 2, 2));
    	closeButton.addActionListener(
    			new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					closePressed();
    				}
    			}
    	);
    	// The action command is given both the main frame and this dialog, and the button is
    	// marked context sensitive with this dialog.
    	importButton = new KmsButton(
    			new ImportMultiComponentSymmetricKeyActionCommand(this.kmsParent, this));
    	importButton.setContextSensitive(this);
    	importButton.setMargin(new Insets(2, 2, 2, 2));
    	// One row of four equal cells with 5-pixel gaps, holding load, edit, import and close in
    	// that order.
    	final JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
    	buttonPanel.add(loadDataButton);
    	buttonPanel.add(editDataButton);
    	buttonPanel.add(importButton);
    	buttonPanel.add(closeButton);
    	
    	// This is registered before the initial setSelectedIndex(3) further down, so that
    	// selection already runs setDialogStatus and setDialogComplete through l0ComboAction.
    	l0KeyAlgCombo.addActionListener(
    			new ActionListener(){
    				public void actionPerformed(ActionEvent e){
    					l0ComboAction();
    				}
    			}
    	);
    	
    	// Positions come from the gridx and gridy values, not from the order of the add calls:
    	// column 0 holds the labels and column 1 the panels, with row 0 single, row 1 double and
    	// row 2 triple.
    	final JPanel keyDataPanel = new JPanel(new GridBagLayout());
    	keyDataPanel.setBorder(titledBorder);
    	keyDataPanel.add(
    			singleHexBytePanel, 
    			new GridBagConstraints(
    					1, 0, 
    					1, 1, 
    					1.0, 1.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.HORIZONTAL, 
    					new Insets(0, 0, 0, 0), 
    					0, 0));
    	keyDataPanel.add(
    			new JLabel("Double key data"), 
    			new GridBagConstraints(
    					0, 1, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 0, 5), 
    					0, 0));
    	keyDataPanel.add(
    			doubleHexBytePanel, 
    			new GridBagConstraints(
    					1, 1, 
    					1, 1, 
    					1.0, 1.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.HORIZONTAL, 
    					new Insets(0, 0, 0, 0), 
    					0, 0));
    	keyDataPanel.add(
    			new JLabel("Single key data"), 
    			new GridBagConstraints(
    					0, 0, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 0, 5), 
    					0, 0));
    	keyDataPanel.add(
    			new JLabel("Triple key data"), 
    			new GridBagConstraints(
    					0, 2, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 5), 
    					0, 0));
    	keyDataPanel.add(
    			tripleHexBytePanel, 
    			new GridBagConstraints(
    					1, 2, 
    					1, 1, 
    					1.0, 1.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.HORIZONTAL, 
    					new Insets(0, 0, 5, 0), 
    					0, 0));
    	
    	// The identifier panel sits in row 0, the key data in row 1 and the buttons in row 3; row
    	// 2 holds nothing.
    	final JPanel mainPanel = new JPanel(new GridBagLayout());
    	mainPanel.add(
    			kmsKeyIdentPanel, 
    			new GridBagConstraints(
    					0, 0, 
    					1, 1, 
    					1.0, 1.0, 
    					GridBagConstraints.CENTER, 
    					GridBagConstraints.BOTH, 
    					new Insets(0, 0, 0, 0), 
    					0, 0));
    	// The level controls go into the identifier panel itself. Columns 0 and 1 hold L0 (rows 1
    	// and 2) and L1 (rows 3 and 4), and columns 2 and 3 hold L2 (rows 1 and 2) and L3 (rows 3
    	// and 4).
    	kmsKeyIdentPanel.add(
    			new JLabel("L1 Algorithm:"), 
    			new GridBagConstraints(
    					0, 3, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l2KeyUsageCombo, 
    			new GridBagConstraints(
    					3, 2, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L2 Algorithm:"), 
    			new GridBagConstraints(
    					2, 1, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L2 Usage:"), 
    			new GridBagConstraints(
    					2, 2, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L1 Usage:"), 
    			new GridBagConstraints(
    					0, 4, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l0KeyAlgCombo, 
    			new GridBagConstraints(
    					1, 1, 
    					1, 1, 
    					0.2, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L0 Algorithm:"), 
    			new GridBagConstraints(
    					0, 1, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L0 Usage:"), 
    			new GridBagConstraints(
    					0, 2, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l2KeyAlgCombo, 
    			new GridBagConstraints(
    					3, 1, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L3 Algorithm:"), 
    			new GridBagConstraints(
    					2, 3, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l3KeyAlgCombo, 
    			new GridBagConstraints(
    					3, 3, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			new JLabel("L3 Usage:"), 
    			new GridBagConstraints(
    					2, 4, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l3KeyUsageCombo, 
    			new GridBagConstraints(
    					3, 4, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l1KeyUsageCombo, 
    			new GridBagConstraints(
    					1, 4, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	kmsKeyIdentPanel.add(
    			l1KeyAlgCombo, 
    			new GridBagConstraints(
    					1, 3, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	// The L0 selector is typed as UsageSelector but is cast to JComboBox here and in the
    	// constructor, and keyUsageComboAction casts it to UsageCombo, so the object passed in
    	// must be both or a ClassCastException follows.
    	kmsKeyIdentPanel.add(
    			(JComboBox)l0KeyUsageCombo, 
    			new GridBagConstraints(
    					1, 2, 
    					1, 1, 
    					0.0, 0.0, 
    					GridBagConstraints.WEST, 
    					GridBagConstraints.NONE, 
    					new Insets(0, 5, 5, 0), 
    					0, 0));
    	mainPanel.add(
		    			keyDataPanel, 
		    			new GridBagConstraints(
		    					0, 1, 
			    					1, 1, 
			    					1.0, 1.0, 
			    					GridBagConstraints.CENTER, 
			    					GridBagConstraints.BOTH, 
				    					new Insets(0, 0, 0, 0), 
				    					0, 0));
    	mainPanel.add(
    			buttonPanel, 
    			new GridBagConstraints(
    					0, 3, 
    					1, 1, 
    					1.0, 1.0, 
    					GridBagConstraints.CENTER, 
    					GridBagConstraints.BOTH, 
    					new Insets(10, 5, 10, 5), 
    					0, 0));
    	this.getContentPane().add(mainPanel, BorderLayout.NORTH);
    	
    	// Only L0 offers TRK, and L3 offers neither TRK nor KDK. Because the usage listeners are
    	// already attached, each setSelectedIndex call may cascade through keyUsageComboAction.
    	// The setEnabled call that follows then overrides L1 so that it stays enabled only when L0
    	// holds TRK.
    	l0KeyUsageCombo.showTRK(true);
    	l0KeyUsageCombo.setSelectedIndex(1);
    	l1KeyUsageCombo.showTRK(false);
    	l1KeyUsageCombo.setEnabled(l0KeyUsageCombo.getSelectedUsage().equals(
    									  			 Usage.TRK));
    	l1KeyUsageCombo.setSelectedIndex(1);
    	l2KeyUsageCombo.showTRK(false);
    	l2KeyUsageCombo.setSelectedIndex(1);
    	l3KeyUsageCombo.showTRK(false);
    	l3KeyUsageCombo.showKDK(false);
    	l3KeyUsageCombo.setSelectedIndex(1);
    	
    	l0KeyAlgCombo.setSelectedIndex(3);
    	
    	// As with the L1 usage combo, the L1 algorithm is enabled only when L0 holds TRK, whatever
    	// the cascade from the earlier selections set.
    	l1KeyAlgCombo.setEnabled(
    			l0KeyUsageCombo.getSelectedUsage().equals(
    									  Usage.TRK));
    	l1KeyAlgCombo.setSelectedIndex(3);
    	l2KeyAlgCombo.setSelectedIndex(3);
    	l3KeyAlgCombo.setSelectedIndex(3);
    	
    	// The identifier panel loads its name lookup from the file named by the main frame.
    	kmsKeyIdentPanel.loadLookUp(parent.getKeyNamesFilename());
    	kmsKeyIdentPanel.setFrame(parent);
    	
    	fileChooser.setDialogTitle("Load binary key");

    	this.pack();
    	this.setLocationRelativeTo(parent);
    	
    	// The order matters: setDialogStatus must set keySize first, because setDialogComplete
    	// chooses which panels to check from that size.
    	setDialogStatus();
    	setDialogComplete();
    	
    	// The panel and identifier listeners are added after the initial status check; from here
    	// on, every data or identifier change re-runs setDialogComplete.
    	this.singleHexBytePanel.addHexBytePanelCompeltionListener(this);
    	this.singleHexBytePanel.setRequestFocusEnabled(false);
    	
    	this.doubleHexBytePanel.addHexBytePanelCompeltionListener(this);
    	this.doubleHexBytePanel.setRequestFocusEnabled(false);
    	
    	this.tripleHexBytePanel.addHexBytePanelCompeltionListener(this);
    	this.tripleHexBytePanel.setRequestFocusEnabled(false);
    	
    	this.kmsKeyIdentPanel.addKmsKeyIdentListener(this);   	
    }
    
    /**
     * Enable the next key level when a KDK or TRK usage is selected,
     * otherwise disable all lower key levels
     * @param e
     * The usage combo selection event
     */
    private void keyUsageComboAction(ActionEvent e){
    	
    	// The event source is cast to UsageCombo, so this also applies to the L0 selector.
    	Usage selected = ((UsageCombo)e.getSource()).getSelectedUsage();
    	
    	// Level 0 is the default and covers events from the L0 selector; L1 and L2 sources are
    	// detected by identity below.
    	int usageLevel = 0;
    	
    	if(!selected.equals(Usage.KDK) && !selected.equals(Usage.TRK)){
    		if(e.getSource() == l1KeyUsageCombo){
    			usageLevel = 1;
    		}else if(e.getSource() == l2KeyUsageCombo){
    			usageLevel = 2;
    		}
    		// The cases deliberately fall through with no break until case 2. A non-cascading
    		// choice at L0 therefore disables and resets L1, L2 and L3; at L1 it does so for L2
    		// and L3; at L2 only for L3.
    		switch (usageLevel) {
    			case 0:{
    				l1KeyAlgCombo.setEnabled(false);
    				l1KeyUsageCombo.setEnabled(false);
    		   		// The reset to index 2 happens only when the combo has more than two items.
    		   		// Selecting it fires that combo's own listener (L1 and L2 have one), which
    		   		// re-enters this method for the lower level.
    		   		if(l1KeyUsageCombo.getItemCount() > 2){
    		   			l1KeyUsageCombo.setSelectedIndex(2);
    		   		}
    			}
    			case 1:{
    				l2KeyAlgCombo.setEnabled(false);
    				l2KeyUsageCombo.setEnabled(false);
    		   		if(l2KeyUsageCombo.getItemCount() > 2){
    		   			l2KeyUsageCombo.setSelectedIndex(2);
    		   		}
    			}
    			case 2:{
    				l3KeyAlgCombo.setEnabled(false);
    				l3KeyUsageCombo.setEnabled(false);
 			   		if(l3KeyUsageCombo.getItemCount() > 2){
 			   			l3KeyUsageCombo.setSelectedIndex(2);
 			   		}
    				break;
    			}
    			default:{
    				break;
    			}
    		}
    	}else{
    		// KDK or TRK enables only the next level down; deeper levels open when that level's
    		// own combo later selects KDK or TRK.
    		if(e.getSource() == l0KeyUsageCombo){
    			l1KeyAlgCombo.setEnabled(true);
    			l1KeyUsageCombo.setEnabled(true);
    		}else if(e.getSource() == l1KeyUsageCombo){
    			l2KeyAlgCombo.setEnabled(true);
    			l2KeyUsageCombo.setEnabled(true);
    		}else if(e.getSource() == l2KeyUsageCombo){
    			l3KeyAlgCombo.setEnabled(true);
    			l3KeyUsageCombo.setEnabled(true);
    		}
    	}
    }
    
    /**
     * Close the dialog
     */
    void close(){
    	// After hiding and disposing the dialog, the main frame is repainted.
    	this.hide();
    	this.dispose();
    	this.kmsParent.repaint();
    }

    /**
     * L0 Combo selection changed
     */
    private void l0ComboAction(){
    	// keySize is recomputed first, and completion is then judged against the new size.
    	this.setDialogStatus();
    	this.setDialogComplete();
    }
    
    /**
     * Close button pressed
     */
    private void closePressed(){
    	close();
    }
    
    /**
     * Edit button pressed
     */
    private void editPressed(){
    	
    	// The edit dialog is created on first use and reused afterwards, so later calls reuse the
    	// same instance.
    	if(componentEditDlg == null){
    		componentEditDlg = new ComponentEditDialog(kmsParent);
    	}
    	//Construct current data
    	final byte[] shBytes = singleHexBytePanel.getBytes();
    	final byte[] dhBytes = doubleHexBytePanel.getBytes();
    	final byte[] thBytes = tripleHexBytePanel.getBytes();
    	CombineByte cb = new CombineByte(3);
    	cb.addArray(0, shBytes);
    	cb.addArray(1, dhBytes);
    	cb.addArray(2, thBytes);
    	
    	componentEditDlg.setKeyData(cb.getCombinedData());
    	componentEditDlg.show();
    	
    	// The edited data is read after show returns. A null result leaves all three panels
    	// untouched.
    	final byte[] newKeyData = componentEditDlg.getKeyData();
    	
    	// All panels are cleared first, so data that is shorter than before leaves no stale bytes
    	// in the later panels.
    	if(newKeyData != null){
    		singleHexBytePanel.clearData();
        	doubleHexBytePanel.clearData();
        	tripleHexBytePanel.clearData();
    		if(newKeyData.length > 0){
    			
    			// Takes up to the first 8 bytes. For example, 5 bytes of data give 5 bytes to the
    			// single panel and leave the others empty.
    			int max = (newKeyData.length > 7 ? 8 : newKeyData.length);
    			byte[] data = new byte[max];
    			System.arraycopy(newKeyData, 0, data, 0, max);
    			singleHexBytePanel.setBytes(data);
    		}
    		// Fills the double panel only from the 9th byte on and only while the panel is
    		// enabled. For example, 12 bytes put bytes 8 to 11 (4 bytes) in the double panel.
    		if(newKeyData.length > 8 && doubleHexBytePanel.isEnabled()){
    			
    			int max = (newKeyData.length > 15 ? 8 : newKeyData.length - 8);
    			byte[] data = new byte[max];
    			System.arraycopy(newKeyData, 8, data, 0, max);
    			doubleHexBytePanel.setBytes(data);
    		}
    		if(newKeyData.length > 16 &&tripleHexBytePanel.isEnabled()){
    			
    			// The triple panel takes everything past byte 16 with no 8-byte limit. For
    			// example, 20 bytes give it 4 bytes and 30 bytes give it 14.
    			int max = newKeyData.length - 16;
    			byte[] data = new byte[max];
    			System.arraycopy(newKeyData, 16, data, 0, max);
    			tripleHexBytePanel.setBytes(data);
    		}
    	}
    }
    
    /**
     * Set the status of the dialog according to the L0 key algorithms selected
     */
    private void setDialogStatus(){
    	
    	// The size comes from the first digit found in the algorithm's display text, checked in
    	// the order '1', '2', '3'. Text containing both '1' and '3' therefore counts as single
    	// length. Text with no such digit leaves keySize unchanged, which starts at 0.
    	String selectedAlgorithm = (l0KeyAlgCombo.getSelectedItem()).toString();
    	
    	int oldKeysize = keySize;
    	
    	if(selectedAlgorithm.indexOf('1') > -1){
    		keySize = SINGLE_KEY_LENGTH;
    	}else if(selectedAlgorithm.indexOf('2') > -1){
    		keySize = DOUBLE_KEY_LENGTH;
    	}else if(selectedAlgorithm.indexOf('3') > -1){
    		keySize = TRIPLE_KEY_LENGTH;
    	}
    	
    	// Panels are touched only when the size actually changes. Since keySize starts at 0, the
    	// first recognised algorithm always applies its setting. The single panel is never
    	// disabled here.
    	if(oldKeysize != keySize){
    		
    		switch(keySize){
    			case SINGLE_KEY_LENGTH:{
    		    	doubleHexBytePanel.setEnabled(false);
    		    	tripleHexBytePanel.setEnabled(false);
    		    	break;
    			}
    			case DOUBLE_KEY_LENGTH:{
    		    	doubleHexBytePanel.setEnabled(true);
    		    	tripleHexBytePanel.setEnabled(false);
    		    	break;
    			}
    			case TRIPLE_KEY_LENGTH:{
    		    	doubleHexBytePanel.setEnabled(true);
    		    	tripleHexBytePanel.setEnabled(true);
    		    	break;
    			}
    		}
    	}
    }
    
    /**
     * Check if the dialog is complete.
     */
    private void setDialogComplete(){
    	// The identifier must be valid before any data is checked. If keySize matches no case (for
    	// example, still 0), the state stays equal to identValid.
    	boolean newState = identValid;

    	if(newState){
        	
        	switch(keySize){
    			case SINGLE_KEY_LENGTH:{
    		    	newState = singleHexBytePanel.isComplete();
    		    	break;
    			}
    			case DOUBLE_KEY_LENGTH:{
    		    	newState = 
    		    		singleHexBytePanel.isComplete() &&
    		    		doubleHexBytePanel.isComplete();
    		    	break;
    			}
    			case TRIPLE_KEY_LENGTH:{
    				newState = 
    		    		singleHexBytePanel.isComplete() &&
    		    		doubleHexBytePanel.isComplete() &&
    		    		tripleHexBytePanel.isComplete();
    		    	break;
    			}
    		}
    	}
    	
    	// An event fires only on a transition. For example, three data edits that keep the dialog
    	// incomplete fire nothing, and the edit that completes the last required panel fires once
    	// with true.
    	if(newState != complete){
    		complete = newState;
    		fireCompletionEvent(complete);
    	}
    }
    
	/* (non-Javadoc)
	 * @see com.evvalio.generickms.HexBytePanelCompletionListener#dataCompleted(boolean)
	 */
	public void dataCompleted(boolean complete) {
		// The argument is ignored; completion is always recomputed from every panel required by
		// keySize.
		this.setDialogComplete();
	}

	/* (non-Javadoc)
	 * @see com.evvalio.generickms.KmsKeyIdentListener#keyIdentifierFormedValidated()
	 */
	public void keyIdentifierFormedValidated() {
		// Sets the identifier flag and then recomputes, so completion reflects the new identifier
		// state at once.
		identValid = true;
		this.setDialogComplete();
	}

	/* (non-Javadoc)
	 * @see com.evvalio.generickms.KmsKeyIdentListener#keyIdentifierFormedInvalidated()
	 */
	public void keyIdentifierFormedInvalidated() {
		identValid = false;
		this.setDialogComplete();
	}
	
	
    /* (non-Javadoc)
	 * @see com.evvalio.generickms.KmsCompletableDialog#isComplete()
	 */
	public boolean isComplete(){
		// Returns the cached state that setDialogComplete last computed, without re-checking the
		// panels.
		return complete;
	}
	
	/**
     * Load currently selected type of data from file
     */
	private void loadPressed(){

		// Nothing is loaded when the user cancels or an error occurs.
		if(JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this)){
			
			// The ASN.1 form is tried first. Either decoding exception, including the "Invalid key
			// size" thrown for odd decoded lengths, falls back to reading the file as raw bytes.
			final File dataFile = fileChooser.getSelectedFile();
			
			try{
				populateWithASN1File(dataFile);
			}catch(SecureCryptoException x){
				populateWithPlainDataFile(dataFile);
			}catch(iaik.asn1.CodingException x){
				populateWithPlainDataFile(dataFile);
			}
		}
	}
	
	/**
	 * Populate from ASN.1 encoded file
	 * @param dataFile
	 * The file to load
	 * @throws iaik.asn1.CodingException 
	 * If file could not be decoded
	 * @throws SecureCryptoException 
	 * If file could not be decoded
	 */
	private void populateWithASN1File(final File dataFile) 
			throws SecureCryptoException, iaik.asn1.CodingException{
		
		FileInputStream fis = null;
		byte[] encodedKey;
		
		try{
			
			// The buffer is sized from the file length cast to int and filled by a single read
			// call.
			encodedKey= new byte[(int)dataFile.length()];
			fis = new FileInputStream(dataFile);
			fis.read(encodedKey);
			
			final DeCodedKey decodedKey = new DeCodedKey(encodedKey);
			
			final byte[] deCodedData = decodedKey.getKeyData();
			
			// One 8-byte buffer is reused for each panel in turn.
			final byte[] bytePanelData = new byte[8];
			
			// Dispatches on the decoded length in bits, not on the keySize chosen in the dialog.
			// For example, a 16-byte decoded key (128 bits) fills the single and double panels
			// even when L0 selects a triple-length algorithm.
			switch(deCodedData.length * 8){
				case SINGLE_KEY_LENGTH:{
					// The decoded array is exactly 8 bytes here, so it is passed straight to the
					// panel.
					singleHexBytePanel.setBytes(deCodedData);
					break;
				}
				case DOUBLE_KEY_LENGTH:{
					System.arraycopy(deCodedData, 0, bytePanelData, 0, 8);
					singleHexBytePanel.setBytes(bytePanelData);
					System.arraycopy(deCodedData, 8, bytePanelData, 0, 8);
					doubleHexBytePanel.setBytes(bytePanelData);
					break;
				}
				case TRIPLE_KEY_LENGTH:{
					System.arraycopy(deCodedData, 0, bytePanelData, 0, 8);
					singleHexBytePanel.setBytes(bytePanelData);
					System.arraycopy(deCodedData, 8, bytePanelData, 0, 8);
					doubleHexBytePanel.setBytes(bytePanelData);
					System.arraycopy(deCodedData, 16, bytePanelData, 0, 8);
					tripleHexBytePanel.setBytes(bytePanelData);
					break;
				}
				default:{
					// Any other decoded length is raised as a coding error, which sends
					// loadPressed to the plain-file path.
					throw new iaik.asn1.CodingException("Invalid key size");
				}
			}

		}catch(FileNotFoundException x){
			// A missing file is only logged; the user sees no message on this path.
			log.warn("Failed to open ASN1 data", x);
		}catch(IOException x){
			log.warn("Failed to load ASN1 data", x);
			// Other read errors are logged and also shown to the user with the exception message.
			JOptionPane.showMessageDialog(this, x.getMessage(), "Error opening binary key", JOptionPane.INFORMATION_MESSAGE);
		}finally{
			// The stream is closed whether or not decoding succeeded; a failure to close is only
			// logged.
			if(fis != null){
				try{
					fis.close();
				}catch(IOException x){
					log.warn("Failed to close ASN1 data file", x);
				}
			}
		}
	}
	
	/**
	 * Populate from plain encoded file
	 * @param dataFile
	 */
	private void populateWithPlainDataFile(final File dataFile){

		FileInputStream fis = null;
		
		try{
			// The file size in bits must equal the current keySize. For example, a 24-byte file
			// passes when the size is 192, but with a double-length algorithm selected it gives
			// the message "Expected a key with 128 bits".
			if(dataFile.length() * 8 == keySize){

				fis = new FileInputStream(dataFile);

				// One 8-byte buffer is refilled by successive reads, so each read takes the next 8
				// bytes of the file.
				final byte[] data = new byte[8];
				
				switch(keySize){
					case SINGLE_KEY_LENGTH:{
						fis.read(data);
						singleHexBytePanel.setBytes(data);
						// Successful loads are reported in the main frame's logging window.
						kmsParent.getLoggingWindow().addLogMessage("Single key loaded");
						break;
					}
					case DOUBLE_KEY_LENGTH:{
						fis.read(data);
						singleHexBytePanel.setBytes(data);
						fis.read(data);
						doubleHexBytePanel.setBytes(data);
						kmsParent.getLoggingWindow().addLogMessage("Double key loaded");
						break;
					}
					case TRIPLE_KEY_LENGTH:{
						fis.read(data);
						singleHexBytePanel.setBytes(data);
						fis.read(data);
						doubleHexBytePanel.setBytes(data);
						fis.read(data);
						tripleHexBytePanel.setBytes(data);
						kmsParent.getLoggingWindow().addLogMessage("Triple key loaded");
						break;
					}
				}
			}else{
				JOptionPane.showMessageDialog(this, "Expected a key with " + keySize + " bits", "Invalid binary key size", JOptionPane.INFORMATION_MESSAGE);
			}
		}catch(FileNotFoundException x){
			// As in the ASN.1 path, a missing file is only logged, while other read errors are
			// also shown to the user.
			log.warn("Failed to open Plain data file", x);
		}catch(IOException x){
			log.warn("Failed to load Plain data file", x);
			JOptionPane.showMessageDialog(this, x.getMessage(), "Error opening binary key", JOptionPane.INFORMATION_MESSAGE);
		}finally{
			if(fis != null){
				try{
					fis.close();
				}catch(IOException x){
					log.warn("Failed to close Plain data file", x);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evvalio.generickms.KmsCompletionListener#completed()
	 */
	public void completed() {
		// Both completion callbacks simply recompute, whichever direction the notifier reports.
		setDialogComplete();
	}

	/* (non-Javadoc)
	 * @see com.evvalio.generickms.KmsCompletionListener#uncompleted()
	 */
	public void uncompleted() {
		setDialogComplete();
	}

    /**
     * Get the algorithm and usage of each key level in use
     */
	KeyUsage[] getKeyUsage(){
		// The array length follows the deepest level whose usage cascades, checking L2 first, then
		// L1, then L0. For example, L0 TRK, L1 KDK and L2 anything else gives three entries, for
		// L0 to L2. Usage values are compared by identity here.
		KeyUsage[] keyUsage; 
		
		if(l2KeyUsageCombo.getSelectedUsage() == Usage.KDK || 
				l2KeyUsageCombo.getSelectedUsage() == Usage.TRK){
			
			// Four entries when L2 holds KDK or TRK, covering L0 through L3.
			keyUsage = new KeyUsage[4]; 
			keyUsage[0] = new KeyUsage(
									l0KeyAlgCombo.getSelectedAlgorithm(),
									l0KeyUsageCombo.getSelectedUsage());
			keyUsage[1] = new KeyUsage(
									l1KeyAlgCombo.getSelectedAlgorithm(),
									l1KeyUsageCombo.getSelectedUsage());
			keyUsage[2] = new KeyUsage(
									l2KeyAlgCombo.getSelectedAlgorithm(),
									l2KeyUsageCombo.getSelectedUsage());
			keyUsage[3] = new KeyUsage(
					l3KeyAlgCombo.getSelectedAlgorithm(),
					l3KeyUsageCombo.getSelectedUsage());
		}else if(l1KeyUsageCombo.getSelectedUsage() == Usage.KDK || 
				l1KeyUsageCombo.getSelectedUsage() == Usage.TRK){
			
			keyUsage = new KeyUsage[3]; 
			keyUsage[0] = new KeyUsage(
									l0KeyAlgCombo.getSelectedAlgorithm(),
									l0KeyUsageCombo.getSelectedUsage());
			keyUsage[1] = new KeyUsage(
									l1KeyAlgCombo.getSelectedAlgorithm(),
									l1KeyUsageCombo.getSelectedUsage());
			keyUsage[2] = new KeyUsage(
									l2KeyAlgCombo.getSelectedAlgorithm(),
									l2KeyUsageCombo.getSelectedUsage());
		}else if(l0KeyUsageCombo.getSelectedUsage() == Usage.KDK || 
				l0KeyUsageCombo.getSelectedUsage() == Usage.TRK){
			
			keyUsage = new KeyUsage[2]; 
			keyUsage[0] = new KeyUsage(
									l0KeyAlgCombo.getSelectedAlgorithm(),
									l0KeyUsageCombo.getSelectedUsage());
			keyUsage[1] = new KeyUsage(
					l1KeyAlgCombo.getSelectedAlgorithm(),
					l1KeyUsageCombo.getSelectedUsage());
		}else{
			// One entry when L0 neither derives nor transports, so only the L0 algorithm and usage
			// are returned.
			keyUsage = new KeyUsage[1]; 
			keyUsage[0] = new KeyUsage(
									l0KeyAlgCombo.getSelectedAlgorithm(),
									l0KeyUsageCombo.getSelectedUsage());
		}
		return keyUsage;
	}
	
	/**
	 * Get the key component number being created
	 * @return
	 * The key component number being created
	 */
	int getKeyComponentNumber(){
		// Reports the component number last set by the constructor or setKeyComponentNumber.
		return this.componentNumber;
	}
	
	/**
	 * Set the key component number being created
	 * This can be used after the dialogue has been used to retrieve
	 * one key component, so that the user can populate
	 * the next component
	 * @param compNum
	 * The key component number
	 */
	void setKeyComponentNumber(int compNum){
		// Prepares the dialog for the next component: it updates the button text and the border
		// title, clears all data, and disables every level selector and the identifier panel.
		// Nothing in this class enables those controls again, so later components keep the key
		// type chosen for the first. identValid and complete are not reset here.
		this.componentNumber = compNum;
		//Reset the GUI
		importButton.setText("Import Component " + componentNumber);
		this.titledBorder.setTitle("Component " + componentNumber);
		singleHexBytePanel.clearData();
		doubleHexBytePanel.clearData();
		tripleHexBytePanel.clearData();
		
		this.l0KeyAlgCombo.setEnabled(false);
		l1KeyAlgCombo.setEnabled(false);
		l2KeyAlgCombo.setEnabled(false);
		l3KeyAlgCombo.setEnabled(false);
		((JComboBox)l0KeyUsageCombo).setEnabled(false);
		l1KeyUsageCombo.setEnabled(false);
		l2KeyUsageCombo.setEnabled(false);
		l3KeyUsageCombo.setEnabled(false);
		kmsKeyIdentPanel.setEnabled(false);
		
		repaint();
	}
	
	/**
	 * Get the raw key data
	 * @return
	 * The imported raw key data
	 */
	byte[] getKeyData(){
		
		// The result depends on keySize at call time, which is set from the L0 algorithm.
		byte[] data;
		
		//Merge the panel data unless single length
		if(keySize == SINGLE_KEY_LENGTH){
			// For single length, the panel's bytes are returned as they are.
			data = singleHexBytePanel.getBytes();
		}else{
			// For longer keys, the array is keySize divided by 8 bytes, with 8 bytes copied from
			// each required panel. For example, 128 bits gives 16 bytes from the single and double
			// panels, and 192 bits adds bytes 16 to 23 from the triple panel. Each panel must hold
			// at least 8 bytes or System.arraycopy throws.
			data = new byte[keySize / 8];
			System.arraycopy(
					singleHexBytePanel.getBytes(), 
					0, data, 0, 8);
			System.arraycopy(
					doubleHexBytePanel.getBytes(), 
					0, data, 8, 8);
			
			if(data.length == 24){
				System.arraycopy(
						tripleHexBytePanel.getBytes(), 
						0, data, 16, 8);
			}
		}
		return data;
	}
	
	/**
	 * Get the key name as defined by the Key Ident
	 * @return
	 * The key name
	 */
	String getKeyName(){
		// Builds the name from the prefix "P" and the identifier panel's valid identifier,
		// returned in its string form.
		return new KmsFileName(
					"P", 
					kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
	}
}
