package com.evvalio.generickms;

import com.evvalio.securecrypto.RefinedKeyUsage;

import java.util.ArrayList;
import java.util.List;

public class Hsm9000ExportSymmetricKeyUnderTransKey extends ExportSymmetricKeyUnderTransKey {

    public Hsm9000ExportSymmetricKeyUnderTransKey(Kms parent) {
        super(parent);
    }

    @Override
    protected List<com.evvalio.generickms.KeyTableItem> getTransportKeyList() {
        // Only the first three bytes of the ZMK extension are used, so it must be at least three
        // bytes long.
        byte[] zmkSmExtension = RefinedKeyUsage.ZMK.getSmExt9000().getBytes();
        
        //
        // Build a 4 byte extension from the first 3 bytes, with a U as the 4th
        //
        byte[] zmkSmExtensionU = new byte[4];
        System.arraycopy(zmkSmExtension,0,zmkSmExtensionU,0,3);
        zmkSmExtensionU[3] = 'U';
        List<KeyTableItem> uList = getParent().getBySmExtension(zmkSmExtensionU);
        
        //
        // Build a 4 byte extension from the first 3 bytes, with a T as the 4th
        //
        byte[] zmkSmExtensionT = new byte[4];
        System.arraycopy(zmkSmExtension,0,zmkSmExtensionT,0,3);
        zmkSmExtensionT[3] = 'T';
        List<KeyTableItem> tList = getParent().getBySmExtension(zmkSmExtensionT);

        // U-suffixed keys come before T-suffixed ones; a null lookup result counts as empty.
        List<KeyTableItem> allList = new ArrayList<KeyTableItem>();
        
        //
        // Copy the U list and the T list into a new list
        // and return it
        //
        if(uList != null) {
            allList.addAll(uList);
        }
        if(tList != null) {
            allList.addAll(tList);
        }
        return allList;
    }    

}
