package com.evvalio.generickms;

/**
 * <p>
 * Instances of this interface represent a repository of keys
 * which can be used by Kms in the formulation of component sets
 * and key blocks.
 * </p>
 */
public interface KmsKeyRepository {

	/**
	 * Adds a new TableKeyItem to the repository
	 *
	 * @param newKey representing a new entry in the key repository
	 * @param keyID the ID of the key
	 * @return true if the operation was successful
	 */
	public boolean addKeyTableItem(KeyTableItem newKey, String keyID);

	/**
	 * Returns the last KeyTableItem in the repository
	 *
	 * @return the last KeyTableItem
	 */
	public KeyTableItem getLastKeyTableItem();

	/**
	 * Returns the KeyTableItem at the given index
	 *
	 * @param index - index of the KeyTableItem in the repository
	 * @return the KeyTableItem
	 */
	public KeyTableItem getKeyTableItemAt(int index);

	/**
	 * Removes a KeyTableItem at the given index in the repository
	 *
	 * @param index - index of the KeyTableItem in the repository
	 */
	public void deleteKeyTableItemAt(int index);

	/** Method to delete all keys in the library */
	public void deleteAll();

	/**
	 * Returns a KeyTableItem from its name
	 *
	 * @param keyIdent the ID of the key
	 * @return The KeyTableItem
	 */
	public KeyTableItem getByID(String keyIdent);

	/**
	 * Tests whether there is already an entry in the repository with the given key ID
	 *
	 * @param keyIdent the ID of the key
	 * @return true if the ID already exists in the repository
	 */
	public boolean isDuplicateName(String keyIdent);
}
