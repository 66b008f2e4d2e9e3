/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole): a console session on the
 * software HSM (com.evvalio.securecrypto.SoftwareHsm) over a stand-in serial port.
 */
package com.evvalio.hsmconsole;

import java.awt.Frame;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.comm.SerialPort;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SoftwareHsm;

/**
 * The console session: online while open, never secure (the software HSM has no key lock), and
 * authorised when the operator has proved knowledge of the LMK components. LMK components are
 * 32 hex digits; the LMK is the XOR of three. Keys under the LMK are upper-case hex text.
 */
public class HsmConsoleSession implements IHsmConsoleSession {
    private static final int LMK_COMPONENTS = 3;

    private final SoftwareHsm hsm = SoftwareHsm.get();

    private final SerialPort port;

    private final List<HsmStatusChangeListener> listeners = new CopyOnWriteArrayList<HsmStatusChangeListener>();

    private final Runnable watcher = new Runnable() {
        public void run() {
            updateStatus();
        }
    };

    private boolean open = true;

    private int status;

    private HsmConsoleSession(SerialPort port) {
        this.port = port;
        status = getHsmStatus();
        hsm.addWatcher(watcher);
    }

    /** Opens a session on an open serial port; the HSM type and owner frame change nothing here. */
    public static IHsmConsoleSession getInstance(HsmType hsmType, SerialPort port, Frame owner)
            throws TooManyListenersException, IOException {
        return new HsmConsoleSession(port);
    }

    /** Sends an HSMStatusEvent to the listeners when the status bits have changed. */
    private void updateStatus() {
        int now = getHsmStatus();
        if (now != status) {
            status = now;
            HSMStatusEvent event = new HSMStatusEvent(now);
            for (HsmStatusChangeListener listener : listeners) {
                listener.statusChanged(event);
            }
        }
    }

    public void addHSMStatusListener(HsmStatusChangeListener listener) {
        listeners.add(listener);
    }

    public void removeHSMStatusListener(HsmStatusChangeListener listener) {
        listeners.remove(listener);
    }

    public int getHsmStatus() {
        return (open ? HSMStatusEvent.ONLINE : 0) | (hsm.isAuthorised() ? HSMStatusEvent.AUTHORISED : 0);
    }

    public boolean isOnline() {
        return open;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isAuthorised() {
        return hsm.isAuthorised();
    }

    /** Authorises only when the three components entered XOR to the loaded LMK. */
    public void enterAuthorisedState(HsmConsoleUserInteraction ui) throws HsmConsoleException {
        if (hsm.getLmk() == null) {
            throw new HsmConsoleException("No master key (LMK) is loaded");
        }
        if (!Arrays.equals(askLmk(ui, "Authorise"), hsm.getLmk())) {
            throw new HsmConsoleException("Authorisation failed");
        }
        hsm.setAuthorised(true);
    }

    public void cancelAuthorisedState() throws HsmConsoleException {
        hsm.setAuthorised(false);
    }

    public void loadLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException {
        hsm.setLmk(askLmk(ui, "Load LMK"));
    }

    public void loadOldLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException {
        hsm.setOldLmk(askLmk(ui, "Load old LMK"));
    }

    public void eraseOldLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException {
        if (hsm.getOldLmk() == null) {
            throw new HsmConsoleException("No old LMK is loaded");
        }
        if (!ui.userQuery("Erase the old LMK?")) {
            throw new HsmConsoleException("Cancelled by user");
        }
        hsm.setOldLmk(null);
    }

    /** Three random components, each shown to the operator (the LMK cards), become the new LMK. */
    public UserRequestStatus generateExportLMK(HsmConsoleUserInteraction ui) throws HsmConsoleException {
        if (!ui.userQuery("Generate a new LMK? It replaces the current LMK.")) {
            return UserRequestStatus.USER_CANCELLED;
        }
        byte[] lmk = new byte[16];
        for (int i = 1; i <= LMK_COMPONENTS; i++) {
            byte[] component = SoftwareHsm.randomKey(16);
            ui.informationMessage("LMK component " + i + " of " + LMK_COMPONENTS + ": " + SoftwareHsm.hex(component));
            lmk = SoftwareHsm.xor(lmk, component);
        }
        hsm.setLmk(lmk);
        return UserRequestStatus.OK;
    }

    public String getMasterKeyCheckValue(long waitMillis) throws HsmConsoleException {
        try {
            return hsm.lmkCheckValue();
        } catch (SecureCryptoException x) {
            throw new HsmConsoleException(x.getMessage());
        }
    }

    public ZMKComponent generateKeyComponent(RefinedKeyUsage rku, int keyLengthInBits) throws HsmConsoleException {
        return component(SoftwareHsm.randomKey(keyLengthInBits / 8));
    }

    public ZMKComponent encryptClearKeyComponent(String clearComponent, RefinedKeyUsage rku) throws HsmConsoleException {
        return component(ByteArrayUtilities.byteify(clearComponent));
    }

    private ZMKComponent component(byte[] clear) throws HsmConsoleException {
        try {
            return new ZMKComponent(SoftwareHsm.hex(clear), SoftwareHsm.hex(hsm.encipherUnderLmk(clear)),
                    SoftwareHsm.hex(SoftwareHsm.checkValue(clear)));
        } catch (SecureCryptoException x) {
            throw new HsmConsoleException(x.getMessage());
        }
    }

    /** The XOR of the components, re-enciphered under the LMK; the label only names it. */
    public EncryptedZMK formZMKfromEncryptedComponents(String label, String[] encryptedComponents)
            throws HsmConsoleException, IOException {
        try {
            byte[] key = null;
            for (String component : encryptedComponents) {
                byte[] clear = hsm.decipherUnderLmk(ByteArrayUtilities.byteify(component));
                key = key == null ? clear : SoftwareHsm.xor(key, clear);
            }
            return new EncryptedZMK(SoftwareHsm.hex(hsm.encipherUnderLmk(key)), SoftwareHsm.hex(SoftwareHsm.checkValue(key)));
        } catch (SecureCryptoException x) {
            throw new HsmConsoleException(x.getMessage());
        }
    }

    public void close() {
        if (open) {
            open = false;
            hsm.removeWatcher(watcher);
            port.close();
            updateStatus();
        }
    }

    /** Asks for the LMK components (hidden input) and returns their XOR. */
    private static byte[] askLmk(HsmConsoleUserInteraction ui, String purpose) throws HsmConsoleException {
        byte[] lmk = new byte[16];
        for (int i = 1; i <= LMK_COMPONENTS; i++) {
            String text = ui.getData(purpose + ": enter LMK component " + i + " of " + LMK_COMPONENTS + " (32 hex digits)", true);
            if (text == null) {
                throw new HsmConsoleException("Cancelled by user");
            }
            text = text.replaceAll("\\s", "");
            if (!text.matches("[0-9A-Fa-f]{32}")) {
                throw new HsmConsoleException("LMK component " + i + " is not 32 hex digits");
            }
            lmk = SoftwareHsm.xor(lmk, ByteArrayUtilities.byteify_nospaces(text));
        }
        return lmk;
    }
}
