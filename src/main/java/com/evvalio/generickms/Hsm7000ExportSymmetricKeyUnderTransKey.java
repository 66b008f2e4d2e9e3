/*
 * Supplies the transport keys offered when exporting a symmetric key: every item in the parent's
 * key table with usage ECK.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Usage;

import java.util.List;

public class Hsm7000ExportSymmetricKeyUnderTransKey extends ExportSymmetricKeyUnderTransKey {

    public Hsm7000ExportSymmetricKeyUnderTransKey(Kms parent) {
        super(parent);
    }

    @Override
    protected List<KeyTableItem> getTransportKeyList() {

        return getParent().getByType(Usage.ECK);
    }
}
