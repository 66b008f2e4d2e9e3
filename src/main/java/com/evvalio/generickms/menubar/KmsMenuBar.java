package com.evvalio.generickms.menubar;

import com.evvalio.generickms.AddedKmsFunctions;
import com.evvalio.generickms.Command;
import com.evvalio.generickms.ConnectCryptoModuleCommand;
import com.evvalio.generickms.DeleteKeyCommand;
import com.evvalio.generickms.ExitCommand;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsAboutCommand;
import com.evvalio.generickms.KmsCheckBoxMenuItem;
import com.evvalio.generickms.KmsException;
import com.evvalio.generickms.KmsMenuItem;
import com.evvalio.generickms.KmsViewLogCommand;
import com.evvalio.generickms.LoadKeyCommand;
import com.evvalio.generickms.PrintEncipheredKeyCommand;
import com.evvalio.generickms.PrintKeyAuditCommand;
import com.evvalio.generickms.PrintKeyComponentsCommand;
import com.evvalio.generickms.ProviderData;
import com.evvalio.generickms.ProvidersData;
import com.evvalio.generickms.StoreSelectedKeys;
import com.evvalio.generickms.ViewSelectedKeys;
import com.evvalio.securecrypto.HsmType;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

/**
 * This is a general KMS main menu bar class to be extended by HSM specific menu bar classes.
 *
 */
public abstract class KmsMenuBar extends JMenuBar implements MenuListener
{
	private static final Logger log = Logger.getLogger(KmsMenuBar.class);

	/**
	 * A relative path, so providers.xml is resolved against the process working directory, not the
	 * install or class path.
	 */
	private static final File PROVIDERS_FILE = new File("providers.xml");

    protected final Kms parent;
    private final HsmType hsmType;

    protected final JMenu connectMenu;
    protected final JMenu generateMenu;
    // This is the HSM Master Key menu
    protected final JMenu securityModuleMasterKeyMenu;
    protected final JMenu cryptoMenu;
    protected final JMenu specialMenu;

    private final JMenu keyTableMenu;
    private final JMenu printMenu;
    private final JMenu helpMenu;
    private final JMenu viewMenu;

    // This is the menu specific to the selected HSM
    protected JMenu cryptoModuleExtrasMenu;

    protected KmsMenuBar(Kms parent, HsmType hsmType)
    {
        // Both fields must be assigned before createSpecialMenu runs below, because it passes
        // parent and hsmType to getRestrictedCommands.
        this.parent = parent;
        this.hsmType = hsmType;

        connectMenu = new JMenu("Connect");
        securityModuleMasterKeyMenu = new JMenu("Security Module");
        keyTableMenu = new JMenu("Key Table");
        cryptoMenu = new JMenu("Crypto");

        // Generate is a sub-menu of Crypto
        generateMenu = new JMenu("Generate");
        cryptoMenu.add(generateMenu);

        viewMenu = new JMenu("View");
        printMenu = new JMenu("Print");
        helpMenu = new JMenu("Help");
        // The menus built here are not yet on the bar. Subclasses add their items after this
        // constructor returns, and rebuildMenu places the menus.
        helpMenu.add(new KmsMenuItem(new KmsAboutCommand(parent)));

        // Create the special menu, if there is one.  A failure
        // here is logged but we continue, so the special menu
        // will be missing.
        specialMenu = createSpecialMenu();

        keyTableMenu.add(new KmsMenuItem(new LoadKeyCommand(parent), KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK)));
        keyTableMenu.add(new KmsMenuItem(new StoreSelectedKeys(parent), KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK)));
        keyTableMenu.add(new KmsMenuItem(new ViewSelectedKeys(parent), KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK )));
        keyTableMenu.add(new JSeparator());
        keyTableMenu.add(new KmsMenuItem(new DeleteKeyCommand(parent), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)));
        // The listener makes menuSelected refresh each item's enablement every time this menu
        // opens.
        keyTableMenu.addMenuListener(this);

        printMenu.add(new KmsMenuItem(new PrintKeyComponentsCommand(parent)));
        printMenu.add(new KmsMenuItem(new PrintEncipheredKeyCommand(parent)));
        printMenu.add(new KmsMenuItem(new PrintKeyAuditCommand(parent)));
        printMenu.addMenuListener(this);

        // Ctrl+L here is distinct from Alt+L, which loads a key in the Key Table menu.
        viewMenu.add(new KmsCheckBoxMenuItem(new KmsViewLogCommand(parent), KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK)));
        viewMenu.addMenuListener(this);

    }
    
    /**
     * Empties the bar and re-adds the menus in a fixed order. The extras menu goes right after
     * Connect and Special after Crypto, each only when non-null. Call this after setExtrasMenu,
     * which does not add the menu to the bar itself.
     */
    public void rebuildMenu() {
    	this.removeAll();
        this.add(connectMenu);
        if (this.cryptoModuleExtrasMenu != null)
            this.add(this.cryptoModuleExtrasMenu);
        this.add(securityModuleMasterKeyMenu);
        this.add(this.keyTableMenu);
        this.add(this.cryptoMenu);
        if (specialMenu != null)
	        this.add(specialMenu);
        this.add(this.viewMenu);
        this.add(this.printMenu);
        this.add(this.helpMenu);
        // The bar's children changed after it may already be shown, so the layout must be redone.
        this.revalidate();
    }
    
    /**
     * Items are only appended and connectMenu is never cleared, so each call adds another full
     * set. A failure building ProvidersData propagates, and then neither the separator nor Exit is
     * added.
     */
    public void createConnectMenu() throws Exception{
		// Load the list of providers from the providers.xml file
		ProvidersData providersData = new ProvidersData(PROVIDERS_FILE);
		for (ProviderData provider : providersData.getProviders()) {
			String name = provider.getName();
			String theClass = provider.getTheClass();
			Map<String,String> params = provider.getParams();
			try {
				// Only KmsException skips a single provider. Any other exception aborts the rest
				// of the loop.
				ConnectCryptoModuleCommand command = new ConnectCryptoModuleCommand(parent, name, theClass, params);
				connectMenu.add(new KmsMenuItem(command));
			} catch (KmsException x) {
				// log the error but continue (don't add the Connect menu item to the Connect menu)
				log.error("Failed to create ConnectCryptoModuleCommand for class: " + theClass, x);
			}
		}

        // Exit is always last, even when no provider item could be created.
        connectMenu.add(new JSeparator());
        connectMenu.add(new KmsMenuItem(new ExitCommand(parent), KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK)));
    }

    /**
     * Always replaces the field, even when menuCmds is null or empty. In that case the new menu
     * has no text and no listener but is still non-null, so rebuildMenu adds it. Any previous
     * extras menu leaves the bar only through rebuildMenu's removeAll.
     */
    public void setExtrasMenu(String moduleName, Command[] menuCmds) 
    {
        this.cryptoModuleExtrasMenu = new JMenu();
        if (menuCmds != null && menuCmds.length > 0) {
            for (Command menuCmd : menuCmds)
                cryptoModuleExtrasMenu.add(new KmsMenuItem(menuCmd));
            this.cryptoModuleExtrasMenu.setText(moduleName);
            this.cryptoModuleExtrasMenu.addMenuListener(this);
            
        }
    }

    /**
     * Removes the menu from the bar directly. The null check makes a repeated call do nothing.
     */
    public void clearExtrasMenu() {
    	if (cryptoModuleExtrasMenu != null) {
    		this.remove(cryptoModuleExtrasMenu);
    		cryptoModuleExtrasMenu = null;
    		// The bar may already be shown, so its layout is redone as in rebuildMenu.
    		this.revalidate();
    		this.repaint();
    	}
    }
    
    /**
     * Empty bodies are here only because MenuListener requires them.
     */
    public void menuCanceled(MenuEvent e)
    {
    }

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuSelected(MenuEvent e)
    {
        // When a menu becomes selected, we find all subcomponents that
        // are KMSMenuItems and "update" their enablement.  It is the
        // KMSMenuItem and other components that drive enablement off
        // their back-end command's being "activeable".

        JMenu actionMenu = (JMenu) e.getSource();
        // Only direct children are visited. Items inside a submenu such as Generate are refreshed
        // only if that submenu has this listener too. Separators match neither type and are
        // skipped.
        for ( int i = 0; i < actionMenu.getMenuComponentCount(); i++)
        {
            Component menuComp = actionMenu.getMenuComponent(i);
            if (menuComp instanceof KmsMenuItem)
            {
                KmsMenuItem menuItem = (KmsMenuItem) menuComp;
                // The no-argument setEnabled belongs to the item class, not Swing's
                // setEnabled(boolean).
                menuItem.setEnabled();
            }
            else if (menuComp instanceof KmsCheckBoxMenuItem)
            {
                KmsCheckBoxMenuItem menuItem = (KmsCheckBoxMenuItem) menuComp;
                menuItem.setEnabled();
            }
        }
    }
    
    /**
     * Returns null when the class is absent, yields no commands, or anything fails. Every
     * Throwable is caught, so errors such as linkage errors are logged and never stop the menu bar
     * from being built.
     */
    private JMenu createSpecialMenu()
    {
        JMenu specialMenu = null;

        try
        {
            // Todo: Read from XML configuration file the name of this class
            final String specialClassName = "com.evvalio.generickms.special.KmsSpecial";

            // The class is looked up only through the system class loader. It needs a public
            // no-argument constructor and must implement AddedKmsFunctions, or a caught exception
            // leaves the menu out.
            Class extrasClass = ClassLoader.getSystemClassLoader().loadClass(specialClassName);
            Constructor constructor = extrasClass.getConstructor();
            AddedKmsFunctions special = (AddedKmsFunctions) constructor.newInstance();
            
            // get the list of commands using the Command interface
            Command[] menuCmds = special.getRestrictedCommands(parent, hsmType);
            if ( (menuCmds != null) && (menuCmds.length > 0) )
            {
                // Create the Special menu
                specialMenu = new JMenu("Special");

                // Cycle through all available menu items for the special functions
                for (Command menuCmd : menuCmds)
                    specialMenu.add(new KmsMenuItem(menuCmd));

                // Add the menu listener
                specialMenu.addMenuListener(this);
            }
        }
        catch (Throwable x)
        {
            log.warn("Failed to create the KMS Special menu.  Continuing, but the Special menu will be missing.",x);
        }
        
        return specialMenu;
    }
}
