/*
 * Stand-in for the Java Communications API (javax.comm).
 */
package javax.comm;

/**
 * An open serial port. Only settings a real RS-232 port takes are accepted: data bits 5-8, stop
 * bits 1, 2 or 1.5 (coded 3), parity none, odd, even, mark or space (0-4), and RTS/CTS and
 * XON/XOFF flow control bits (0-15).
 */
public abstract class SerialPort extends CommPort {
    public static final int FLOWCONTROL_NONE = 0;

    SerialPort(CommPortIdentifier identifier) {
        super(identifier);
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4) {
            throw new UnsupportedCommOperationException("Unsupported serial parameters: " + baudRate + " baud, "
                    + dataBits + " data bits, stop bits code " + stopBits + ", parity code " + parity);
        }
    }

    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
        if (flowcontrol < 0 || flowcontrol > 15) {
            throw new UnsupportedCommOperationException("Unsupported flow control mode: " + flowcontrol);
        }
    }
}
