/*
 * Lets the user pick one or more key files, parses each with SCIXMLKeyFactory, and adds it with
 * its check value to the key repository. Afterwards it shows a report with one line per file.
 * errors and logMessage are reset at the start of each execute and filled by loadKey, so loadKey
 * is meant to run only inside execute. A check value is worked out only for protected DES keys.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SCIXMLKeyFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class LoadKeyCommand extends ProviderCommand{

	private static final Logger log =
		Logger.getLogger(LoadKeyCommand.class);
	
	/**
	 * One chooser is kept for the command's lifetime, so it reopens in the directory last browsed.
	 */
	private final JFileChooser fileSelector;
	private int errors;
	private StringBuffer logMessage;
	
	public LoadKeyCommand(Kms parent) {
		
		super(parent);
		fileSelector = new JFileChooser();
		fileSelector.setDialogTitle("Select key(s) to load");
		fileSelector.setMultiSelectionEnabled(true);
	}

	public String getDisplayName() {
		return "Load";
	}

	public boolean canExecute() {
		// Loading needs a provider for the check value and the key description.
		return getProvider()!=null;
	}

	public void execute() {

		if((JFileChooser.APPROVE_OPTION == fileSelector.showOpenDialog(getParent()))){
			logMessage = new StringBuffer();
			errors = 0;
			File[] keyFiles = fileSelector.getSelectedFiles();
			for(File keyFile : keyFiles)
				loadKey(keyFile);
			// With 3 failed files the report ends with "There were 3 errors."; with no failures
			// nothing is added.
			if(errors==1)
				logMessage.append("\r\nThere was 1 error.");
			else if(errors>1)
				logMessage.append("\r\nThere were ")
					.append(errors)
					.append(" errors.");
			String lm = logMessage.toString();
			// The report is shown only if something was written; if every add returned false and
			// nothing failed, no dialog appears.
			if(lm.length()>0){
				getParent().getLoggingWindow().addLogMessage(lm);
				JTextArea textArea = new JTextArea(logMessage.toString());
				textArea.setEditable(false);
				textArea.setBorder(
					BorderFactory.createTitledBorder("Loading report:"));
				JPanel panel = new JPanel();
				Color bgCol = panel.getBackground();
				Color fgCol = panel.getForeground();
				textArea.setBackground(bgCol);
				textArea.setForeground(fgCol);
				textArea.setFont((new JLabel()).getFont());
				JScrollPane scrollPane = new JScrollPane(
					textArea,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				// Any failure switches the dialog to the error icon.
				JOptionPane.showMessageDialog(getParent(),
					scrollPane,
					"Load key result",
					errors>0?JOptionPane.ERROR_MESSAGE:JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	private void loadKey(File keyFile){
		
		FileInputStream fis = null;
		String keyName = keyFile.getName();
		try {
			fis = new FileInputStream(keyFile);
			Key loadedKey = SCIXMLKeyFactory.createSCIKey(fis);
			// Kept as "N/A" for every key that is not a protected DES key.
			String kvc = "N/A";
			if((loadedKey instanceof ProtectedKey)
				&& 
				(loadedKey.getEncodingAlgorithm().isDES())){
				
				// Only makes sense for enciphered DES keys
				kvc = KmsUtilities.convertBytes(
					getSCI().calculateKeyCheckValue((ProtectedKey)loadedKey));
			}
			String keyDescription = getSCI().getKeyDescription(loadedKey);
			KeyTableItem kti = 
				new KeyTableItem(loadedKey, keyName, keyDescription);
			// A false result writes no success line and is not counted as an error.
			boolean success = getKeyRepository().addKeyTableItem(kti, kvc);
			if(success)
				logMessage.append("Successfully loaded ")
					.append(keyName)
					.append("\r\n");
		} catch (Throwable x) {
			// Throwable is caught so one bad file is counted and reported, and the loop still goes
			// on to the next file.
			errors++;
			String logMsg = "Failed to load "+keyName;
			log.warn(logMsg, x);
			logMessage.append(logMsg)
				.append(" : ")
				.append(x.getMessage())
				.append("\r\n");
		}
		finally{
			// The stream is closed whether or not parsing succeeded; a failure to close is only
			// logged.
			if(fis!=null){
				try{
					fis.close();
				}
				catch(IOException x){
					log.debug("Failed to close file "+keyName, x);
				}
			}
		}
	}

}
