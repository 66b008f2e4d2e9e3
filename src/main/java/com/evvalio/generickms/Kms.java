/*
 * Main Swing window of the key management application, and the KmsKeyRepository that other code
 * uses to reach the key table. main checks the JRE version and builds the window. The constructor
 * loads the settings file named by the settings system property into a static Properties that
 * getSetting reads, lays out the key table above a status bar, and installs a default menu bar
 * that changeMenu later swaps for a provider's. Key lookups and edits delegate to KmsTableModel,
 * and exit runs shutdown listeners, then any module exit commands, before ending the process.
 */
package com.evvalio.generickms;

import com.evvalio.generickms.menubar.KmsMenuBar;
import com.evvalio.generickms.menubar.RG7000MenuBar;
import com.evvalio.securecrypto.Usage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class Kms extends JFrame implements KmsKeyRepository {
    private static final Logger log = Logger.getLogger( Kms.class ); 

    /**
     * Compared as a float against the java.version string cut to major.minor, so "1.6.0" gives
     * 1.6, which equals this value and passes.
     */
    private static final float REQUIRED_JRE_VERSION = 1.6f;
    
	private JLabel secureLabel;

	private JTextField connectionTextField;

	private JTable keyTable;

	private ImageIcon redLight;

	private ImageIcon greenLight;

	/**
	 * Icon for NOT_CONNECTED; redLight marks NOT_AUTHORISED and greenLight marks AUTHORISED.
	 */
	private ImageIcon multiLight;

	private final ArrayList<KmsShutDownListener> shutDownListenerList = new ArrayList<KmsShutDownListener>();

	private KmsMenuBar kmsMenuBar;

	private String keyNamesFilename;

	/**
	 * Static, so every Kms instance shares it; it is filled by the constructor and read through
	 * getSetting.
	 */
	private static final Properties settings = new Properties();

	/**
	 * Set by addCryptoModuleCommands and run by exit; while it is null, exit runs no module
	 * commands.
	 */
	private Command[] onExitCommands = null;

    /**
     * Secure-mode codes accepted by setSecureMode and setConnectionID; any other value leaves the
     * icon unchanged.
     */
    public static int NOT_CONNECTED = 0;

    public static int AUTHORISED = 1;

    public static int NOT_AUTHORISED = 2;
    
    /**
     * Static so that setTitleBarIcon can apply it to other frames; it stays null until a Kms
     * constructor runs.
     */
    private static Image iconImage;
    
    /**
     * Saved when setWaitCursorOn turns the wait cursor on and restored when it is turned off; one
     * field serves whichever component is passed.
     */
    private Cursor lastCursor;

	public Kms() throws Throwable {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

	    KmsSplashScreen kmsSplash = new KmsSplashScreen();
	    kmsSplash.setVisible(true);
	    
	    // Startup fails here unless the JVM was started with a settings property that names a
	    // readable properties file.
	    String settingsProperty = System.getProperty("settings");
	    log.debug("Property settings="+settingsProperty);
	    if( settingsProperty == null ) {
	        throw new Exception("settings property is not set");
	    }
		// The stream is closed in finally, even when the properties file fails to parse.
		FileInputStream settingsIn = new FileInputStream(settingsProperty);
		try {
			settings.load(settingsIn);
		} finally {
			settingsIn.close();
		}
		log.debug("GKMS property settings: "+settings.toString());
		// Null if the keynames property is not set; getKeyNamesFilename passes it on unchanged.
		keyNamesFilename = System.getProperty("keynames");		
		OutputFolderChooser.getInstance().setParent(this);
		iconImage = Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("small-logo.gif") );
        KmsLogger.getInstance().addLogMessage("Start-up");

        
        connectionTextField = new JTextField();
	    // A default menu bar is built before any provider exists; changeMenu replaces it once a
	    // provider is chosen.
	    kmsMenuBar = new RG7000MenuBar(this);
	    kmsMenuBar.rebuildMenu();
	    setTitle("Generic Key Management System (GKMS)");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exit();
			}
		});

		// ------------------------------------------------------------------------------------------------
		// Now set up the various panels
		final JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		secureLabel = new JLabel("Secure Mode");

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		statusPanel.add(secureLabel, gridBagConstraints);

		final JLabel connectionLabel = new JLabel("Connection");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 5);
		statusPanel.add(connectionLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 0, 5, 5);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 2;
		statusPanel.add(connectionTextField, gridBagConstraints);

        keyTable = new JTable();
        keyTable.setModel(new KmsTableModel(this));
        final JScrollPane tableScrollPane = new JScrollPane(keyTable);

		// Now add the panels to the content pane
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
		getContentPane().add(tableScrollPane, BorderLayout.CENTER);

		multiLight = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("MultiLight.gif") ));
		redLight = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("RedLight.gif")));
		greenLight = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("GreenLight.gif")));
        setTitleBarIcon(this);        
		setJMenuBar(kmsMenuBar);
		kmsMenuBar.createConnectMenu();
		// Looks the column up by header name, so KmsTableModel must expose a column titled "Key
		// Usage" or getColumn throws.
		TableColumn col = keyTable.getColumn("Key Usage");
		col.setCellRenderer(new UsageRenderer());
		keyTable.setRowHeight(20);

		// Starts in the not-connected state, which also sets the connection text.
		setSecureMode(NOT_CONNECTED);
		connectionTextField.setEditable(false);
		pack();

		// Size is set after pack, so the fixed 800 by 450 replaces the packed size, and the window
		// is centred using it.
		setSize(new Dimension(800, 450));
		java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
		final Dimension screenDim = tk.getScreenSize();
		this.setLocation((screenDim.width - this.getWidth()) / 2, (screenDim.height - this.getHeight()) / 2);

		kmsSplash.setVisible(false);

		// Runs last because column widths are taken as fractions of the final window width.
		setTableColumnWidths();
	}

	public void changeMenu(KmProvider prov) {
		kmsMenuBar = prov.getMenuBar(this);
		kmsMenuBar.rebuildMenu();
		setJMenuBar(kmsMenuBar);
		try {
			// A failure here is only logged; the new menu bar stays installed and is still
			// revalidated.
			kmsMenuBar.createConnectMenu();
		} catch( Exception x ) {
            log.warn("Cannot create connect menu",x);
		}
		kmsMenuBar.revalidate();
	}

	public static void main(String[] args) throws Exception {
	    try {
	        String javaVersion = System.getProperty("java.version");
            log.info("java.version="+javaVersion);
            // Cuts java.version at its second dot, so "1.6.0" becomes "1.6". A string
            // Float.parseFloat rejects throws, and the catch below reports it.
            int firstDotPos = javaVersion.indexOf('.');
            int secondDotPos = javaVersion.indexOf('.',firstDotPos+1);
            // Versions such as "21" have no minor part to cut off
            if( firstDotPos >= 0 && secondDotPos >= 0 ) {
                javaVersion = javaVersion.substring(0, secondDotPos);
            }
            float version = Float.parseFloat(javaVersion);
            if( version < REQUIRED_JRE_VERSION ) {
                throw new Exception("Java version is too old .... Required JRE is "+REQUIRED_JRE_VERSION+" but JRE is "+javaVersion);
            }
            
	        Kms kms = new Kms();
	        kms.setVisible(true);
	    } catch( Throwable x ) {
	        log.fatal("Cannot start GKMS", x);
	        KmsLogger.getInstance().addLogMessage("Cannot start GKMS - "+x.getMessage());
	        JOptionPane.showMessageDialog(null, "Cannot start GKMS: "+x.getMessage(), "Cannot Start", JOptionPane.ERROR_MESSAGE);
	        System.exit(1);
	    }
	}

    public void exit() {
		// Listeners are told first, then module exit commands run, each only when its canExecute
		// is true, and System.exit ends the process last.
		fireShutDownEvent();
        KmsLogger.getInstance().addLogMessage("Shutdown");
		if (onExitCommands != null) {
			for (Command command : onExitCommands) {
				if (command.canExecute()) {
					command.execute();
				}
			}
		}
		System.exit(0);
	}

	public KmsLogger getLoggingWindow() {
		return KmsLogger.getInstance();
	}

	public KmsTableModel getTableModel() {
		return (KmsTableModel) keyTable.getModel();
	}

	public JTable getTable() {
		return keyTable;
	}

	public String getKeyNamesFilename() {
		return keyNamesFilename;
	}

	public void displayMessage(String msg, int type) {
		displayMessage(msg, "User message", type);
	}

	public void displayMessage(String msg, String title, int type) {
		JOptionPane.showMessageDialog(this, msg, title, type);
	}

	public boolean askQuestion(String question) {
		int selection = JOptionPane.showConfirmDialog(this, question, "HSM", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return selection == JOptionPane.YES_OPTION;
	}
	
	public void setWaitCursorOn(Component comp, boolean on) {
	    // Compares by reference with the predefined wait cursor. When the state already matches,
	    // nothing changes, so lastCursor is not overwritten by the wait cursor itself.
	    boolean waitStatus = comp.getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	    if( waitStatus != on ) {
	        if( on ) {
	            lastCursor = comp.getCursor();
	            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        } else {
	            comp.setCursor(lastCursor);
	        }
	    }
	}

    /**
     * Only raises a row above its current height (at least the table's default), never shrinks it.
     */
    void setTableRowHeight(int row, int height) {
        if (keyTable.getRowHeight(row) < height) {
            keyTable.setRowHeight(row, height);
        }
    }

	private void setTableColumnWidths() {
		final double wholeWidth = this.getWidth();

		// Loops over COLUMN_WIDTHS rather than the table's columns, so the array must not be
		// longer than the column count.
		for (int column = 0; column < KmsTableModel.COLUMN_WIDTHS.length; column++) {
		    TableColumn col = keyTable.getColumnModel().getColumn(column);
			final double percentage = KmsTableModel.COLUMN_WIDTHS[column];
			// Truncates toward zero: a window width of 800 and a fraction of 0.25 give 200 pixels.
			final int width = (int) (wholeWidth * percentage);
			col.setPreferredWidth(width);
		}
	}

	/**
	 * Returns false, after logging and showing an error dialog, when the model rejects the item
	 * with a KeyTableException; returns true otherwise.
	 */
	public boolean addKeyTableItem(KeyTableItem kti, String checkValue) {
		boolean added = false;
		try {
			this.getTableModel().addTableItem(kti, checkValue);
			added = true;
		} catch (KeyTableException x) {
            log.warn("Unable to add key to table", x);
            KmsLogger.getInstance().addLogMessage("Unable to add key to table "+x.getMessage());
			JOptionPane.showMessageDialog(this, x.getMessage(), "Key table error", JOptionPane.ERROR_MESSAGE);
		}
		return added;
	}

	public KeyTableItem getLastKeyTableItem() {
		return getTableModel().getLastTableItem();
	}

	public KeyTableItem getKeyTableItemAt(int row) {
		return getTableModel().getValueAt(row);
	}

	public void deleteKeyTableItemAt(int row) {
		getTableModel().removeByRow(row);
	}

	public void deleteAll() {
		getTableModel().removeAll();
	}

	public KeyTableItem getByID(String keyId) {
		return getTableModel().getByID(keyId);
	}

	public List<KeyTableItem> getByType(Usage type) {
		return getTableModel().getByType(type);
	}

	public List<KeyTableItem> getBySmExtension(byte[] smExtension) {
		return getTableModel().getBySmExtension(smExtension);
	}

	/**
	 * Looks the name up with getByID, so a name counts as a duplicate exactly when getByID finds
	 * an item for it.
	 */
	public boolean isDuplicateName(String keyName) {
		return getTableModel().getByID(keyName) != null;
	}

	public void setSecureMode(int secureMode) {
		// Only NOT_CONNECTED rewrites the connection text; the other modes change the icon alone.
		if (Kms.NOT_CONNECTED == secureMode) {
			secureLabel.setIcon(multiLight);
			connectionTextField.setText("Not connected");
		} else if (Kms.AUTHORISED == secureMode) {
			secureLabel.setIcon(greenLight);
		} else if (Kms.NOT_AUTHORISED == secureMode) {
			secureLabel.setIcon(redLight);
		}
	}

	public void setConnectionID(String id, int secureMode) {
		// The text is set before the mode, so passing NOT_CONNECTED replaces the given id with
		// "Not connected".
		connectionTextField.setText(id);
		setSecureMode(secureMode);
	}

	public void addShutDownListener(KmsShutDownListener kmsShutDownListener) {
		shutDownListenerList.add(kmsShutDownListener);
	}

	private void fireShutDownEvent() {
		// Listeners are called in registration order; one that throws stops the remaining
		// listeners and the rest of exit.
		for (KmsShutDownListener shutDownListener : shutDownListenerList) {
			shutDownListener.shuttingDown();
		}
	}

	public static String getSetting(String key, String defaultValue) {
		// Returns defaultValue when the key is missing from the loaded settings, including when no
		// settings file has been loaded yet.
		String value = settings.getProperty(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	public static void setTitleBarIcon(JFrame frame) {
	    frame.setIconImage(iconImage);
	}

    /**
     * Reads an environment variable and logs its value, or the default it falls back to when the
     * variable is unset.
     */
    private static String getEnvironmentSetting(String key, String defaultValue) {
        String value = System.getenv(key);
        String msg = "Environment setting:  " + key + "=" + value;
        if (value == null) {
            value = defaultValue;
            msg = msg + ", so returning default value: " + value;
        }
        log.info(msg);
        return value;
    }

    /**
     * Replaces any earlier exit commands instead of adding to them, and rebuilds the menu so the
     * module's commands appear.
     */
    public void addCryptoModuleCommands(String moduleName, Command[] menuCmds, Command[] onExitCommands) { 
        this.onExitCommands = onExitCommands;
        kmsMenuBar.setExtrasMenu(moduleName, menuCmds);
        kmsMenuBar.rebuildMenu();
    }
    
    public void removeCryptoModuleCommand() {
        // Leaves onExitCommands in place, so the module's exit commands still run at exit.
        kmsMenuBar.clearExtrasMenu();
    }
}
