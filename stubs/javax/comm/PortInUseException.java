/*
 * Stand-in for the Java Communications API (javax.comm).
 */
package javax.comm;

/**
 * Checked exception of the serial port stand-in.
 */
public class PortInUseException extends Exception {
    PortInUseException(String message) {
        super(message);
    }
}
