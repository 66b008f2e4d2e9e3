/*
 * Menu command that opens the import-and-authenticate dialog for a Multos key. It is enabled only
 * when a provider exists and reports that it can import a Multos CA public key; execute shows the
 * dialog with that provider.
 */
package com.evvalio.generickms;

public class ImportAuthenticateDataItemCommand extends ProviderCommand {

	/**
	 * Constructs a new {@code ImportAuthenticateDataItemCommand} instance.
	 * 
	 * @param parent
	 *            The parent.
	 */
	public ImportAuthenticateDataItemCommand(Kms parent) {
		super(parent);
	}

	@Override
	public String getDisplayName() {
		return "Import and Authenticate Multos Key";
	}

	@Override
	public boolean canExecute() {
		KmProvider kmProv = getProvider();
		return kmProv != null && kmProv.canImportMultosCAPublicKey();
	}

	@Override
	public void execute() {
		ImportAuthenticateDataItemDlg iadiDlg = new ImportAuthenticateDataItemDlg(
				getParent(), getProvider());
		iadiDlg.setVisible(true);
	}
}
