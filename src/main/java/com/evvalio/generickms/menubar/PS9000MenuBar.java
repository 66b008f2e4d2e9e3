/*
 * Builds the PS9000 menu bar by filling the Generate, Security Module and Crypto menus that the
 * base class creates empty. The base constructor runs first and builds the shared menus and the
 * optional Special menu, whose commands depend on the HSM type passed up here. Each menu filled
 * here is registered as a listener, so opening it refreshes its items' enablement. The menus are
 * put on the bar itself only when rebuildMenu is called, not by this constructor.
 */
package com.evvalio.generickms.menubar;

import com.evvalio.generickms.EraseOldLmkCommand;
import com.evvalio.generickms.GenerateMasterKeyCommand;
import com.evvalio.generickms.Hsm9000CreateCertificateRequestCommand;
import com.evvalio.generickms.Hsm9000ExportSymmetricKeyUnderTransKey;
import com.evvalio.generickms.Hsm9000GenerateAsymmetricKeyCommand;
import com.evvalio.generickms.Hsm9000GenerateExportAsymmetricKeyCommand;
import com.evvalio.generickms.Hsm9000GenerateExportSymmetricKey;
import com.evvalio.generickms.Hsm9000GenerateSymmetricKeyCommand;
import com.evvalio.generickms.Hsm9000ImportMultiComponentSymmetricKeyCommand;
import com.evvalio.generickms.Hsm9000ImportSymmetricKeyUnderTransKey;
import com.evvalio.generickms.ImportAuthenticateDataItemCommand;
import com.evvalio.generickms.ImportMasterKeyCommand;
import com.evvalio.generickms.ImportOldLmkCommand;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsMenuItem;
import com.evvalio.securecrypto.HsmType;

/**
 * This is the main menu bar for the PS9000.
 *
 */
public class PS9000MenuBar extends KmsMenuBar
{
    public PS9000MenuBar(Kms parent)
    {
        // The base class uses this HSM type when it asks for the Special menu's restricted
        // commands.
        super(parent, HsmType.PS9000_HSM_TYPE);

        // Add PS9000 specific crypto functions
        
        generateMenu.add(new KmsMenuItem(new Hsm9000GenerateAsymmetricKeyCommand(parent)));
        generateMenu.add(new KmsMenuItem(new Hsm9000GenerateSymmetricKeyCommand(parent)));
        generateMenu.add(new KmsMenuItem(new Hsm9000GenerateExportSymmetricKey(parent)));
        generateMenu.add(new KmsMenuItem(new Hsm9000GenerateExportAsymmetricKeyCommand(parent)));
        // Generate sits inside Crypto as a submenu, and menuSelected only refreshes items placed
        // directly in the opened menu, so Generate needs its own listener to update these items.
        generateMenu.addMenuListener(this);

        securityModuleMasterKeyMenu.add(new KmsMenuItem(new GenerateMasterKeyCommand(parent)));
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new ImportMasterKeyCommand(parent)));
        // The separator keeps master key generation and import apart from the two old LMK items.
        securityModuleMasterKeyMenu.addSeparator();
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new ImportOldLmkCommand(parent)));
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new EraseOldLmkCommand(parent)));
        securityModuleMasterKeyMenu.addMenuListener(this);

        // These items follow the Generate submenu, which the base class added to Crypto first.
        cryptoMenu.add(new KmsMenuItem(new Hsm9000ImportMultiComponentSymmetricKeyCommand(parent)));
        cryptoMenu.add(new KmsMenuItem(new ImportAuthenticateDataItemCommand(parent)));
        cryptoMenu.add(new KmsMenuItem(new Hsm9000ImportSymmetricKeyUnderTransKey(parent)));
        cryptoMenu.add(new KmsMenuItem(new Hsm9000ExportSymmetricKeyUnderTransKey(parent)));
        cryptoMenu.add(new KmsMenuItem(new Hsm9000CreateCertificateRequestCommand(parent)));
        cryptoMenu.addMenuListener(this);
    }
}
