/*
 * Keeps one shared directories-only folder chooser. run asks the user for an output folder and
 * loops until an existing or newly created folder is picked or the user gives up, storing the
 * result in chosenFolder; getFolder returns that last result later without showing a dialog.
 * Dialogs are placed over the component given to setParent.
 */
package com.evvalio.generickms;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class OutputFolderChooser{

	private static final Logger log =
		Logger.getLogger(OutputFolderChooser.class);
	
	private static OutputFolderChooser instance = null;
	
	private final JFileChooser fileChooser;
	private Component parent;
	private File chosenFolder;
	
	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public static OutputFolderChooser getInstance(){
		synchronized(OutputFolderChooser.class){
			if(instance==null)
				instance = new OutputFolderChooser();
		}
		return instance;
	}
	
	private OutputFolderChooser(){
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		parent = null;
		chosenFolder = null;
	}
	
	public void setParent(Component parent){
		this.parent = parent;
	}
	
	public File run(String dialogTitle){
		
		fileChooser.setDialogTitle(dialogTitle);
		// Reopens the chooser at the previous choice, if there was one.
		if(chosenFolder != null){
			/*
			 * Important to set the current directory to the
			 * previously chosen folder if it was set
			 */
			fileChooser.setCurrentDirectory(chosenFolder);
		}
		// Cleared before the dialog, so a cancel leaves both run and getFolder returning null and
		// the earlier choice is lost.
		chosenFolder = null;
		boolean repeat;
		// Only the paths that want another try set repeat; every other outcome ends the loop with
		// chosenFolder as it stands.
		do{
			repeat = false;
			log.debug("Asking user to select an output folder");
			int userChoice = fileChooser.showSaveDialog(parent);
			if(userChoice == JFileChooser.APPROVE_OPTION){
				File folder = fileChooser.getSelectedFile();
				log.debug("User selected: "+folder);
				if(folder.exists()){
					// A file was picked: OK asks again, while cancelling ends with null.
					if(folder.isFile()){
						log.debug("The folder the user selected is actually a file");
						int choice = JOptionPane.showConfirmDialog(parent,
							"You have selected a file rather than a folder.  Please choose again.",
							"File Chosen",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.ERROR_MESSAGE);
						if(choice == JOptionPane.OK_OPTION){
							log.debug("User has chosen to select their output folder again");
							repeat = true;
						}
						else
							log.debug("User has cancelled, choosing not to select their output folder again");
					}
					else{
						/*
						 * Important to explicitly guarantee that
						 * the user gets returned what they have
						 * chosen
						 */
						log.debug("The user's choice was successful: "+folder);
						chosenFolder = folder;
					}
				}
				else{
					log.debug("The folder the user selected does not exist");
					int choice = JOptionPane.showConfirmDialog(parent,
						"This folder does not exist.\nWould you like to create it?",
						"Folder does not exist",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
					// YES tries to create the folder, NO asks for another folder, and cancel or
					// closing the dialog ends with null.
					switch(choice){
					case JOptionPane.YES_OPTION:
						log.debug("User has chosen to create the folder");
						try{
							// mkdir creates only the last path element, so if the parent is
							// missing it returns false and the user is asked again.
							boolean success = folder.mkdir();
							log.debug("Folder was created = "+success);
							if(success)
								chosenFolder = folder;
							else{
								// Try again
								JOptionPane.showMessageDialog(
									parent,
									"Failed to create folder.",
									"Folder Creation Failed",
									JOptionPane.ERROR_MESSAGE);
								chosenFolder = null;
								repeat = true;
							}
						}
						catch(SecurityException x){
							log.debug("Folder could not be created", x);
							JOptionPane.showMessageDialog(parent, 
								"Failed to create folder\n\n"+x.getMessage(),
								"Folder Creation Error",
								JOptionPane.ERROR_MESSAGE);
							repeat = true;
						}
						break;
					case JOptionPane.NO_OPTION:
						log.debug("The user has said no, choosing not to create the new folder.");
						repeat = true;
						break;
					default:
						log.debug("The user has cancelled, choosing not to create the new folder.");
					}	
				}
			}
			else if(userChoice == JFileChooser.CANCEL_OPTION)
				log.debug("User cancelled the selection of an output folder");
			else
				log.warn("An error occurred while the user was attempting to select an output folder");
		}while(repeat);
		return chosenFolder;
	}
	
	public File getFolder(){
		return chosenFolder;
	}
}
