/*
 * Stand-in for the Java Communications API (javax.comm).
 */
package javax.comm;

/**
 * An open port; closing it lets the next owner open it.
 */
public abstract class CommPort {
    private final CommPortIdentifier identifier;

    CommPort(CommPortIdentifier identifier) {
        this.identifier = identifier;
    }

    public void close() {
        identifier.release();
    }
}
