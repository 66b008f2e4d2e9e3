/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * A change of the console session's status bits: ONLINE 0x01, SECURE 0x02, AUTHORISED 0x04.
 */
public class HSMStatusEvent {
    static final int ONLINE = 0x01;

    static final int SECURE = 0x02;

    static final int AUTHORISED = 0x04;

    private final int status;

    HSMStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** The names of the bits set, e.g. "Online, Authorised"; "Offline" for none. */
    public static String getStatusDescription(int status) {
        StringBuilder description = new StringBuilder();
        String[] names = {"Online", "Secure", "Authorised"};
        for (int i = 0; i < names.length; i++) {
            if ((status & (1 << i)) != 0) {
                description.append(description.length() > 0 ? ", " : "").append(names[i]);
            }
        }
        return description.length() > 0 ? description.toString() : "Offline";
    }
}
