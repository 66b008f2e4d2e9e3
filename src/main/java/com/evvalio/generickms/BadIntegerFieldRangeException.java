/*
 * Checked exception whose message carries the offending bounds, e.g. "Invalid range MIN=5 MAX=2".
 */
package com.evvalio.generickms;

@SuppressWarnings("serial")
public class BadIntegerFieldRangeException extends Exception {

    public BadIntegerFieldRangeException(int min, int max) {
        super("Invalid range MIN=" + min + " MAX=" + max);
    }
}
