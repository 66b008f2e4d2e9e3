/*
 * Builds the RG7000 menu bar the same way as the PS9000 one, filling the base class's Generate,
 * Security Module and Crypto menus with the non-Hsm9000 command classes. Generate gets three items
 * here instead of four, and each filled menu is registered as a listener so its items' enablement
 * is refreshed when it opens.
 */
package com.evvalio.generickms.menubar;

import com.evvalio.generickms.CreateCertificateRequestCommand;
import com.evvalio.generickms.EraseOldLmkCommand;
import com.evvalio.generickms.GenerateAsymmetricKeyCommand;
import com.evvalio.generickms.GenerateExportTransportKey;
import com.evvalio.generickms.GenerateMasterKeyCommand;
import com.evvalio.generickms.GenerateSymmetricKeyCommand;
import com.evvalio.generickms.Hsm7000ExportSymmetricKeyUnderTransKey;
import com.evvalio.generickms.ImportAuthenticateDataItemCommand;
import com.evvalio.generickms.ImportMasterKeyCommand;
import com.evvalio.generickms.ImportMultiComponentSymmetricKeyCommand;
import com.evvalio.generickms.ImportOldLmkCommand;
import com.evvalio.generickms.ImportSymmetricKeyUnderTransKey;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsMenuItem;
import com.evvalio.securecrypto.HsmType;

/**
 * This is the main menu bar for the RG7000.
 *
 */
public class RG7000MenuBar extends KmsMenuBar
{
    public RG7000MenuBar(Kms parent)
    {
        // This HSM type decides which restricted commands the base class puts in the Special menu.
        super(parent, HsmType.RG7000_HSM_TYPE);

        // Add RG7000 specific crypto functions
        
        generateMenu.add(new KmsMenuItem(new GenerateAsymmetricKeyCommand(parent)));
        generateMenu.add(new KmsMenuItem(new GenerateSymmetricKeyCommand(parent)));
        generateMenu.add(new KmsMenuItem(new GenerateExportTransportKey(parent)));
        // Needed because the Crypto menu's listener does not reach the items inside this submenu.
        generateMenu.addMenuListener(this);

        securityModuleMasterKeyMenu.add(new KmsMenuItem(new GenerateMasterKeyCommand(parent)));
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new ImportMasterKeyCommand(parent)));
        securityModuleMasterKeyMenu.addSeparator();
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new ImportOldLmkCommand(parent)));
        securityModuleMasterKeyMenu.add(new KmsMenuItem(new EraseOldLmkCommand(parent)));
        securityModuleMasterKeyMenu.addMenuListener(this);

        cryptoMenu.add(new KmsMenuItem(new ImportMultiComponentSymmetricKeyCommand(parent, true)));
        cryptoMenu.add(new KmsMenuItem(new ImportAuthenticateDataItemCommand(parent)));
        cryptoMenu.add(new KmsMenuItem(new ImportSymmetricKeyUnderTransKey(parent)));
        cryptoMenu.add(new KmsMenuItem(new Hsm7000ExportSymmetricKeyUnderTransKey(parent)));
        cryptoMenu.add(new KmsMenuItem(new CreateCertificateRequestCommand(parent)));
        // When Crypto opens, each of its direct KmsMenuItem entries is re-enabled or disabled; the
        // Generate entry is a JMenu and is skipped.
        cryptoMenu.addMenuListener(this);
    }
}
