/*
 * Base dialog for entering a clear key as up to three 8-byte components, typed into hex panels,
 * loaded from a raw binary file, or edited in a component edit dialog. Panel changes and key
 * identifier validation callbacks all lead to setDialogComplete, which recomputes the complete
 * flag and fires a completion event only when that flag changes. getKeyData joins the filled
 * panels from left to right. Its total length must match one of the allowed lengths, which start
 * as 8, 16 and 24 and shrink to one size after fixKeySize.
 */
package com.evvalio.generickms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

abstract class Hsm9000ClearImportDlg extends KmsCompletableDialog implements HexBytePanelCompletionListener, KmsKeyIdentListener, KmsCompletionListener {
	
    private static final Logger log = Logger.getLogger(Hsm9000ClearImportDlg.class);
    
    //
    // Allowable lengths of the key component and also of the
    // final key created
    //
    private static final int SINGLE_KEY_LENGTH = 8;
    private static final int DOUBLE_KEY_LENGTH = 16;
    private static final int TRIPLE_KEY_LENGTH = 24;
    /**
     * Each panel holds one 8-byte component, so three panels give at most a 24-byte key.
     */
    protected final HexBytePanel singleHexBytePanel;
    protected final HexBytePanel doubleHexBytePanel;
    protected final HexBytePanel tripleHexBytePanel;

    protected final Kms kmsParent;
    private final JFileChooser fileChooser;
    
    /**
     * Set only by the key identifier callbacks; while false the dialog is never complete.
     */
    private boolean identValid;
    /**
     * Last state reported to listeners, kept so that events fire only on a change.
     */
    private boolean complete;
    /**
     * Created on the first edit and reused by later edits.
     */
    private ComponentEditDialog componentEditDlg;
    /**
     * Lengths in bytes that edits, file loads and the completion check accept; fixKeySize replaces
     * them with a single entry.
     */
    private int[] allowedComponentLengths;

    protected Hsm9000ClearImportDlg(Kms parent, String title, String fileChooserText) {
        super(parent, title, true);

        this.kmsParent = parent;

        fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(fileChooserText);

        allowedComponentLengths = new int[]{SINGLE_KEY_LENGTH,
            DOUBLE_KEY_LENGTH,
            TRIPLE_KEY_LENGTH
        };

        singleHexBytePanel = new HexBytePanel(SINGLE_KEY_LENGTH);
        doubleHexBytePanel = new HexBytePanel(SINGLE_KEY_LENGTH);
        tripleHexBytePanel = new HexBytePanel(SINGLE_KEY_LENGTH);

        identValid = false;
        componentEditDlg = null;
        complete = false;

        //
        // this dialog is a completion listener on the hex byte
        // panels as well as being a completion listener on
        // its key ident panel
        //
        singleHexBytePanel.addHexBytePanelCompeltionListener(this);
        singleHexBytePanel.setRequestFocusEnabled(false);
        doubleHexBytePanel.addHexBytePanelCompeltionListener(this);
        doubleHexBytePanel.setRequestFocusEnabled(false);
        tripleHexBytePanel.addHexBytePanelCompeltionListener(this);
        tripleHexBytePanel.setRequestFocusEnabled(false);
        
        //
        // Now is the time to update the complete indicator
        //
        setDialogComplete();
    }

    /**
     * Hides and disposes the dialog, then repaints the parent window underneath it.
     */
    void close() {
        setVisible(false);
        dispose();
        kmsParent.repaint();
    }

	protected void editPressed() {
		//
		// if the component edit dialog is not already created create it
		//
		if (componentEditDlg == null) {
			// Built lazily on the first edit, so the edit dialog is shared by every later press.
			componentEditDlg = new ComponentEditDialog(kmsParent);
		}
		
		byte[] singleBytes = singleHexBytePanel.getBytes();
		byte[] doubleBytes = doubleHexBytePanel.getBytes();
		byte[] tripleBytes = tripleHexBytePanel.getBytes();

		CombineByte cb = new CombineByte(3);
		
		// Only the leading run of panels that are not all zero goes to the editor; with panels A,
		// zero, C only A is sent, because a zero panel ends the run.
		if(!isAllZeros(singleBytes)) {
			cb.addArray(0, singleBytes);
			if(!isAllZeros(doubleBytes)) {
				cb.addArray(1, doubleBytes);
				if(!isAllZeros(tripleBytes)) {
					cb.addArray(2, tripleBytes);
				}
			}
		}
		 
		componentEditDlg.setKeyData(cb.getCombinedData());

		componentEditDlg.setAllowedLengths(allowedComponentLengths);

		componentEditDlg.setVisible(true);

		byte[] newKeyData = componentEditDlg.getKeyData();

		// A null result leaves the panels untouched; otherwise the length must be allowed before
		// all three panels are cleared and refilled in 8-byte slices.
		if (newKeyData != null) {
			if (isComponentLengthAllowed(newKeyData.length)) {
				singleHexBytePanel.clearData();
				doubleHexBytePanel.clearData();
				tripleHexBytePanel.clearData();
				if (newKeyData.length > 0) {
					// For the allowed lengths this always copies 8 bytes; a 16-byte result puts
					// bytes 0-7 in the first panel and 8-15 in the second, and the third stays
					// cleared.
					int max = newKeyData.length > (SINGLE_KEY_LENGTH - 1) ? SINGLE_KEY_LENGTH : newKeyData.length;
					byte[] data = new byte[max];
					System.arraycopy(newKeyData, 0, data, 0, max);
					singleHexBytePanel.setBytes(data);
				}
				if (newKeyData.length > SINGLE_KEY_LENGTH) {
					int max = newKeyData.length > (DOUBLE_KEY_LENGTH-1) ? SINGLE_KEY_LENGTH : newKeyData.length - SINGLE_KEY_LENGTH;
					byte[] data = new byte[max];
					System.arraycopy(newKeyData, SINGLE_KEY_LENGTH, data, 0, max);
					doubleHexBytePanel.setBytes(data);
				}
				// With the allowed lengths only a 24-byte result gets here, giving the third panel
				// bytes 16-23.
				if (newKeyData.length > DOUBLE_KEY_LENGTH) {
					int len = newKeyData.length - DOUBLE_KEY_LENGTH;
					byte[] data = new byte[len];
					System.arraycopy(newKeyData, DOUBLE_KEY_LENGTH, data, 0, len);
					tripleHexBytePanel.setBytes(data);
				}
			} else {
				JOptionPane.showMessageDialog(this, "Component length is not allowed", "Length not allowed", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * An empty array counts as all zeros.
	 */
	private static boolean isAllZeros(byte[] ba) {
		for(byte b : ba) {
			if(b != 0)
				return false;
		}
		return true;
	}
	
    protected void loadPressed() {

        // Cancelling the chooser loads nothing.
        if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this)) {
            File dataFile = fileChooser.getSelectedFile();
            populateWithPlainDataFile(dataFile);
        }
    }

    /**
     * Every listener callback simply recomputes completeness from the current panels and
     * identifier state.
     */
    public void dataCompleted(boolean complete) {
        //
        // Now is the time to update the complete indicator
        //
        setDialogComplete();
    }

    @Override
    public void keyIdentifierFormedValidated() {
        identValid = true;
        setDialogComplete();
    }

    @Override
    public void keyIdentifierFormedInvalidated() {
        identValid = false;
        setDialogComplete();
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public void completed() {
        setDialogComplete();
    }

    @Override
    public void uncompleted() {
        setDialogComplete();
    }

    /**
     * Length of the leading run of complete panels, so 0, 8, 16 or 24 bytes.
     */
    protected int getKeyByteSize() {
        return getKeyData().length;
    }   
    
    byte[] getKeyData() {
        HexBytePanel[] panels = {singleHexBytePanel, doubleHexBytePanel, tripleHexBytePanel};
        ByteArrayOutputStream baos = new ByteArrayOutputStream(TRIPLE_KEY_LENGTH);
        boolean completeSoFar = true;

        for (HexBytePanel panel : panels) {
            //
            // since panels are filled from left to right, as soon as
            // we encounter the first empty one we're done. I.e. no
            // need to continue
            //
            completeSoFar &= panel.isComplete();
            // Once one panel is incomplete, completeSoFar stays false; if the first and third
            // panels are complete but the second is not, only 8 bytes are returned.
            if (completeSoFar) {
                byte[] data = panel.getBytes();
                baos.write(data, 0, data.length);
            }
        }
        return baos.toByteArray();
    }    
    
    /**
     * Locks the dialog to the size already filled. The second and third panels are disabled if
     * they are not complete, and only that size stays allowed, so a later file load, edit or
     * completion check with another length is refused.
     */
    void fixKeySize() {
        int keySize;
        if (doubleHexBytePanel.isComplete()) {
            if (tripleHexBytePanel.isComplete()) {
                keySize = TRIPLE_KEY_LENGTH;
            } else {
                tripleHexBytePanel.setEnabled(false);
                keySize = DOUBLE_KEY_LENGTH;
            }
        } else {
            doubleHexBytePanel.setEnabled(false);
            tripleHexBytePanel.setEnabled(false);
            keySize = SINGLE_KEY_LENGTH;
        }
        
        allowedComponentLengths = new int[]{keySize};
    }    
    
    /**
     * Returns true if any entry matches; an empty list refuses every length.
     */
    private boolean isComponentLengthAllowed(int length) {
        boolean allowed = false;

        for(int allowedLen : allowedComponentLengths) {
            allowed |= length == allowedLen;
        }
        return allowed;
    }    
    
    
    private void populateWithPlainDataFile(File dataFile) {
        int fileLen = (int) dataFile.length();

        // The file holds raw key bytes, so its byte count must equal an allowed key length before
        // anything is read.
        if (!isComponentLengthAllowed(fileLen)) {
            JOptionPane.showMessageDialog(this, "File length not allowed: " + fileLen);
        } else {

            InputStream in = null;

            try {
                in = new FileInputStream(dataFile);

                //
                // Read the first 8 bytes of the key
                //
                singleHexBytePanel.setBytes(read8Bytes(in));

                String logMsg = null;

                // The length check passed, and allowed lengths come only from 8, 16 and 24, so one
                // case always matches and logMsg is set.
                switch (fileLen) {

                    case SINGLE_KEY_LENGTH:
                        logMsg = "Single key loaded";
                        break;
                    case DOUBLE_KEY_LENGTH:
                        doubleHexBytePanel.setBytes(read8Bytes(in));
                        logMsg = "Double key loaded";
                        break;
                    case TRIPLE_KEY_LENGTH:
                        doubleHexBytePanel.setBytes(read8Bytes(in));
                        tripleHexBytePanel.setBytes(read8Bytes(in));
                        logMsg = "Triple key loaded";
                        break;
                }
                kmsParent.getLoggingWindow().addLogMessage(logMsg);
            } catch (IOException x) {
                // If a read fails partway, panels filled before the failure keep their new bytes.
                log.warn("Failed to load Plain data file", x);
                JOptionPane.showMessageDialog(this, x.getMessage(), "Error opening binary key", JOptionPane.INFORMATION_MESSAGE);
            } finally {
                // The stream is closed whether or not reading succeeded; a failure to close is
                // only logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException x) {
                        log.warn("Failed to close Plain data file", x);
                    }
                }
            }
        }
    }    
    
    /**
     * Makes one read call and accepts only exactly 8 bytes; a short read or end of stream (-1)
     * throws IOException, which the caller reports to the user.
     */
    private static byte[] read8Bytes(InputStream in) throws IOException {
        byte[] buff = new byte[8];

        int bytesRead = in.read(buff);
        if (bytesRead != 8) {
            log.warn("Failed to read the whole file. bytesRead=" + bytesRead);
            throw new IOException("Failed to read the whole file");
        }
        return buff;
    }     
    
    /**
     * The dialog is complete only when the identifier is valid, the panels are filled without
     * gaps, and the total length is allowed.
     */
    private void setDialogComplete() {
        boolean newState = identValid;

        if (newState) {
            //
            // the following code pushes all the bytes together
            // and sees whether the lengths formed are
            // 8 or 16 or 24 bytes
            //
            boolean sComplete = singleHexBytePanel.isComplete();
            boolean dComplete = doubleHexBytePanel.isComplete();
            boolean tComplete = tripleHexBytePanel.isComplete();
            boolean dEmpty = doubleHexBytePanel.isEmpty();
            boolean tEmpty = tripleHexBytePanel.isEmpty();

            //
            // expression effectively breaks down to:
            // [sComplete & dComplete & tComplete] |
            // [sComplete & dComplete & tEmpty] |
            // [sComplete & dEmpty & tEmpty]
            //
            newState = sComplete & dComplete & tComplete;
            // Accepted fill patterns are the first panel only, the first two, or all three; a
            // complete first and third with an empty second fails.
            newState |= sComplete & dComplete & tEmpty;
            newState |= sComplete & dEmpty & tEmpty;
            //
            // also the total length of this data must
            // correspond to one of the allowed lengths
            //
            newState &= isComponentLengthAllowed(getKeyByteSize());
        }

        //
        // if the completeness changed then update the
        // completion state and the listeners
        //
        if (newState != complete) {
            // Listeners hear only transitions, so the constructor's call, made while identValid is
            // false, fires nothing.
            complete = newState;
            fireCompletionEvent(complete);
        }
    }    
}
