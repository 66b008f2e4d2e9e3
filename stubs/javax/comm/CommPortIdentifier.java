/*
 * Stand-in for the Java Communications API (javax.comm): two serial ports, COM1 and COM2, that
 * lead to the software HSM's console.
 */
package javax.comm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Names a port and opens it for one owner at a time.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private static final CommPortIdentifier[] ports = {new CommPortIdentifier("COM1"), new CommPortIdentifier("COM2")};

    private final String name;

    private String owner;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        return Collections.enumeration(Arrays.asList(ports));
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        for (CommPortIdentifier port : ports) {
            if (port.name.equals(portName)) {
                return port;
            }
        }
        throw new NoSuchPortException("No such port: " + portName);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /** Opens the port for appName; fails while an earlier owner has not closed it. */
    public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
        if (owner != null) {
            throw new PortInUseException(name + " is owned by " + owner);
        }
        owner = appName;
        return new SerialPort(this) {
        };
    }

    synchronized void release() {
        owner = null;
    }
}
