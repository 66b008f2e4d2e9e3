package com.evvalio.generickms;

import java.util.ArrayList;
import java.util.List;

/**
 * Table item class to manage a hardware key identifier
 */
public class MasterKeyTableItem extends KeyTableItem{

	private String masterKeyID;

	public MasterKeyTableItem(String masterKeyID){
		// No key object is passed to the superclass; only the identifier is kept.
		// ModifyKeyTypeCommand excludes this type before calling getKey.
		super(null, null);
		this.masterKeyID = masterKeyID;
	}

	/**
	 * @return The name of the key
	 */
	public String getKeyName(){
		return masterKeyID;
	}
	
	/**
	 * @return What this key is used for
	 */
	public String getDescription(){
		return "Master key";
	}
	
	/**
	 * @return A list of what the key is used for
	 */
	public List<String> getKeyUsage(){
		// A new single-entry list is built on every call.
		List<String> kuList = new ArrayList<String>(1);
		kuList.add("Master encrypting key");
		return kuList;
	}
	
	
}
