/*
 * Stand-in for the Java Communications API (javax.comm).
 */
package javax.comm;

/**
 * Checked exception of the serial port stand-in.
 */
public class UnsupportedCommOperationException extends Exception {
    UnsupportedCommOperationException(String message) {
        super(message);
    }
}
