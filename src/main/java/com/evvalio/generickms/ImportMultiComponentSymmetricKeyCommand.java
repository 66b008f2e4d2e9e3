/*
 * Menu command that opens the multi-component symmetric key import dialog, either for a transport
 * key or for a general key. It is enabled only when a provider exists and is authorised. The
 * transportKey flag, fixed at construction, picks the display name and the UsageCombo
 * configuration handed to the dialog.
 */
package com.evvalio.generickms;

public class ImportMultiComponentSymmetricKeyCommand extends ProviderCommand {

	private boolean transportKey;

	/**
	 * Constructs a new {@code ImportMultiComponentSymmetricKeyCommand}
	 * instance.
	 * 
	 * @param parent
	 */
	public ImportMultiComponentSymmetricKeyCommand(Kms parent,
			boolean transportKey) {
		super(parent);
		this.transportKey = transportKey;
	}

	@Override
	public boolean canExecute() {
		return getProvider() != null && getProvider().isAuthorised();
	}

	@Override
	public void execute() {

		UsageSelector us = null;
		if (transportKey) {
			// The two UsageCombo calls pass opposite values in every position, so each option
			// enabled in one mode is disabled in the other.
			us = new UsageCombo(false, true, false, false, true);
		} else {
			us = new UsageCombo(true, false, true, true, false);
		}
		ImportMultiCompSymKeyDlg importMultiCompDlg = new ImportMultiCompSymKeyDlg(
				getParent(), us);
		importMultiCompDlg.show();
	}

	@Override
	public String getDisplayName() {
		return transportKey ? "Import transport key"
				: "Import multi-component symmetric key";
	}

}
