/*
 * Holds the rows of the key table as two parallel lists, one of key items and one of check value
 * strings, where index i of each belongs to row i. addTableItem rejects a key name already
 * present, appends to both lists, fires a data change and then resizes every row through the Kms
 * parent. Each row's height comes from the preferred height of the usage JList that getValueAt
 * builds. The lookup methods search the key list by name, by encoding usage or by SM extension
 * bytes, and no cell can be edited.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * Table model implementation to hold a number information types on
 * the loaded and generated keys.
 * It is also responsible for the implementation of <code>javax.swing.table.TableModel</code>
 * @see javax.swing.table.TableModel
 */
public class KmsTableModel extends DefaultTableModel{

	private static final Logger log = Logger.getLogger(KmsTableModel.class);
	
    /**
     * The header order must match the cases in getValueAt: 0 is the name, 1 the description, 2 the
     * usage list and 3 the check value.
     */
    private static final String[] COLUMN_HEADERS = {
    	"Key ID","Type", "Key Usage", "Check value (DES keys only)"};
    
    /**
     * Relative widths of the table columns.
     */
    public static final double[] COLUMN_WIDTHS =
    {0.2, 0.2, 0.4, 0.2};
    
    /**
     * Used only to push row heights back to the table in resetRowHeights.
     */
    private final Kms kms; 
    
    /**
     * Parallel to checkValueList, so every add or remove must change both lists at the same index
     * or the check values drift onto the wrong rows.
     */
    private final List<KeyTableItem> keyList;
    private final List<String> checkValueList;
    
    public KmsTableModel(Kms kms){
    	this.kms = kms;
        keyList = new ArrayList<KeyTableItem>();
    	checkValueList = new ArrayList<String>();
    }
    
    public int getRowCount(){
        // Returns 0 while keyList is still unassigned; otherwise the count equals the number of
        // key items.
        return keyList == null ? 0 : keyList.size();
    } 
    
    public int getColumnCount(){
        return COLUMN_HEADERS.length;
    } 
    
    public String getColumnName(int columnIndex){  
        return columnIndex >= 0 && columnIndex < COLUMN_HEADERS.length 
        	? COLUMN_HEADERS[columnIndex] : "";    
    }

    @SuppressWarnings("unchecked")
	public Class getColumnClass(int columnIndex){
    	// Column 2 is typed as JList because getValueAt returns a JList for the usage cell; every
    	// other column returns a String.
    	return columnIndex == 2? JList.class : String.class;
    } 
    
    public boolean isCellEditable(int rowIndex, int columnIndex){
        return false;
    }

    /**
     * Returns null when the row or column is past the end.
     */
    public Object getValueAt(int rowIndex, int columnIndex){
        Object retObj = null;
        if( (getRowCount() > rowIndex) &&
            (getColumnCount() > columnIndex) ){
        	
        	KeyTableItem keyItem = keyList.get(rowIndex);
	        	
            switch(columnIndex){
                case 0:
                    retObj = keyItem.getKeyName();
                    break;
				case 1:
					retObj = keyItem.getDescription();
					break;
				case 2:
					// Builds a new JList from the item's usage list on each call; the visible row
					// count of 4 fixes the preferred height that resetRowHeights reads.
					JList uList = new JList(keyItem.getKeyUsage().toArray());
					uList.setVisibleRowCount(4);
					uList.setOpaque(true);
					retObj = uList;
					break;
				case 3:
					// Reads the check value stored at the same index as the key item.
					retObj = checkValueList.get(rowIndex);
					break;
				default:
                    retObj = "Invalid column";
            }
        }
        return retObj;
    } 

    /**
     * Does nothing; with isCellEditable false, rows change only through addTableItem and the
     * remove methods.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex){
    	
    }

    /**
     * 
     * @param item
     * @throws KeyTableException if key is already present in table.
     */
    public void addTableItem(KeyTableItem item, String checkValue) throws KeyTableException{
    	
    	// Names are compared with equals, so two items with the same key name cannot both be
    	// listed.
    	if(getByID(item.getKeyName()) != null)
    		throw new KeyTableException("Duplicate key already present");
    	else{
	    	keyList.add(item);
	    	checkValueList.add(checkValue);
	    	// The change event is fired before the rows are resized, so the table already has the
	    	// new row when its height is set.
	    	fireTableDataChanged();
	    	resetRowHeights();
    	}
    }

    public void removeAll(){
    	// Both lists are cleared, but the change event fires only if there were rows to remove.
    	checkValueList.removeAll(checkValueList);
    	if(keyList.size()>0){
	    	keyList.removeAll(keyList);	    	
    		fireTableDataChanged();
    	}
    }
    
    public void removeByRow(int row){
    	// Removes the same index from both lists; the later rows shift up by one, so all heights
    	// are set again afterwards.
    	checkValueList.remove(row);
    	if(keyList.size()>0){
	    	keyList.remove(row);	    	
    		fireTableDataChanged();
    	}
    	resetRowHeights();
    }

    public KeyTableItem getValueAt(int rowIndex){
        // Returns null for any index at or past the end instead of throwing.
        return rowIndex < getRowCount() ? keyList.get(rowIndex) : null;
    }

    /**
     * Since items are only ever appended, this is the most recently added item.
     */
    public KeyTableItem getLastTableItem(){
    	return keyList.size()>0 ?
    			getValueAt(keyList.size()-1)
    			: null;
    }
    
    public KeyTableItem getByID(String keyId){
    	KeyTableItem retVal = null;
    	// keyId must not be null; because duplicates are rejected on add, at most one item can
    	// match.
    	for(KeyTableItem kti : keyList){
    		if(keyId.equals(kti.getKeyName()))
    			retVal = kti;
    	}
    	return retVal;
    }
    
    /**
     * @param usage
     * @return a subset of keys of the specified type
     */
    public List<KeyTableItem> getByType(Usage usage){
    	// Matches by identity on the key's encoding usage; an item whose key lookup throws is
    	// logged and skipped. When nothing matches, null is returned rather than an empty list.
    	List<KeyTableItem> resultList = new ArrayList<KeyTableItem>();
    	for(KeyTableItem kti : keyList){
    		try{
	    		Key key = kti.getKey();
	    		if(key != null){
	    			if(key.getEncodingUsage() == usage)
	    				resultList.add(kti);
	    		}
    		}
    		catch(SecureCryptoException x){
    			log.debug("getByType failed", x);
    		}
    	}
    	return resultList.size()>0?resultList:null;
    }
    
    /**
     * Compares byte contents with Arrays.equals, so a null argument matches nothing; null is
     * returned when the list ends up empty.
     */
    public List<KeyTableItem> getBySmExtension(byte[] smExtension){
    	List<KeyTableItem> resultList = new ArrayList<KeyTableItem>();
    	for(KeyTableItem kti : keyList){
    		Key key = kti.getKey();
    		if(key != null){
    			try{
    				byte[] smExt = key.getSMExtension();
    				if( (smExt != null)
    					&& (smExtension != null) 
    					&& Arrays.equals(smExt, smExtension)){
    					resultList.add(kti);
    				}
    			}
    			catch(SecureCryptoException x){
    				log.warn("Could not getSMExtension", x);
    			}
    		}
    	}
    	return resultList.size()>0?resultList:null;
    }
    
    
    /*
     * There is certainly a better way to do this;
     * possibly, the table row height could be set
     * to be dynamic. In the meantime, this will
     * have to do.	
     */
    private void resetRowHeights(){
    	// Each row's height is set to the preferred height of the JList built for that row's usage
    	// cell.
    	for(int i=0; i<keyList.size(); i++){
    		JList list = (JList)getValueAt(i,2);
    		kms.setTableRowHeight(i, (int)list.getPreferredSize().getHeight());
    	}
    }
}
