/*
 * Drives the running GKMS window through the Thales Extras menu and checks the status line, the
 * last log line and the Secure Mode light after each step. One Kms is started once and shared by
 * every test, and each test first connects it to a provider named "lab" on COM1 and loads the LMK.
 * Entering an authorised state needs the LMK components, which are answered before the menu item
 * that asks for them is chosen. The exit test installs a security manager that turns System.exit
 * into an exception, so the test can still inspect the provider, the log and the status line after
 * Exit.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Window;
import java.security.Permission;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 40 and 41 (Thales Extras) on both families, entering with LMK components that do not
 * match, and job 6: Exit cancels the authorised state before the program ends.
 */
class ThalesExtrasTest {
    /**
     * Static and shared by all tests, so whatever one test leaves behind is what the next one
     * starts from.
     */
    private static Kms kms;

    @BeforeAll
    static void startGkms() throws Exception {
        kms = Gui.start();
    }

    /**
     * Every test calls this first, whatever provider the previous test connected.
     */
    private static void connect(String provider) throws Exception {
        Gui.connect(kms, provider, "lab", "COM1");
        Gui.loadLmk(kms);
    }

    /**
     * Finds the label by its "Secure Mode" text and returns its current icon; tests compare the
     * result by reference, not by content.
     */
    private static Icon light() {
        return Gui.find(kms.getContentPane(), JLabel.class, l -> "Secure Mode".equals(l.getText())).getIcon();
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void enterAndCancelAuthorisedState(String provider) throws Exception {
        connect(provider);
        boolean ps9000 = "PS9000".equals(provider);
        // Icon before entering the authorised state, kept so it can be compared by identity after
        // cancelling.
        Icon red = light();
        // Registered before the menu choice, because the components are asked for while that
        // choice runs.
        Gui.answer(Gui.components(Gui.LMK));
        // The families name their items differently: PS9000 has "Change authorised states" and
        // "Cancel all authorised states", and RG7000 has "Enter authorised state" and "Cancel
        // authorised state".
        Gui.choose(kms, "Thales Extras", ps9000 ? "Change authorised states" : "Enter authorised state");
        assertEquals("lab(127.0.0.1-1500 COM1 Online-Authorised) - Thales " + provider, Gui.statusLine(kms));
        assertEquals("Entered authorised state", Gui.lastLogLine(kms));
        // A different Icon object here means the light changed when the state was entered.
        assertNotSame(red, light());
        Gui.choose(kms, "Thales Extras", ps9000 ? "Cancel all authorised states" : "Cancel authorised state");
        assertEquals("lab(127.0.0.1-1500 COM1 Online) - Thales " + provider, Gui.statusLine(kms));
        assertSame(red, light());
    }

    @Test
    void componentsThatDoNotMatchAreRefused() throws Exception {
        connect("RG7000");
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand the message back.
        final String[] error = new String[1];
        // The second component is repeated in place of the third, so the components do not match.
        Gui.answer(Gui.components(Gui.LMK[0], Gui.LMK[1], Gui.LMK[1]));
        // Captures the text of the "Access denied" box and dismisses it with OK.
        Gui.answer("Access denied", (Consumer<Window>) w -> {
            error[0] = Gui.message(w);
            Gui.click(w, "OK");
        });
        Gui.choose(kms, "Thales Extras", "Enter authorised state");
        assertEquals("Failed to enter to authorised state: Authorisation failed", error[0]);
        // No "-Authorised" in the status, so the refused attempt left the state unchanged.
        assertEquals("lab(127.0.0.1-1500 COM1 Online) - Thales RG7000", Gui.statusLine(kms));
    }

    @Test
    void exitCancelsAuthorisedState() throws Exception {
        connect("PS9000");
        Gui.answer(Gui.components(Gui.LMK));
        Gui.choose(kms, "Thales Extras", "Change authorised states");
        // checkPermission allows everything, so the rest of the test is unaffected, while
        // checkExit throws with the status so that Exit raises an exception instead of ending the
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> Gui.choose(kms, "Connect", "Exit")).getMessage());
        } finally {
            // Removed in finally so the override is gone even when the assertion above fails.
            System.setSecurityManager(null);
        }
        // These are checked after Exit has reached System.exit, so they show the authorised state
        // was cancelled and logged before the exit call.
        assertFalse(ProviderCommand.getProvider().isAuthorised());
        assertEquals("Cancelled authorised state", Gui.lastLogLine(kms));
        assertEquals("lab(127.0.0.1-1500 COM1 Online) - Thales PS9000", Gui.statusLine(kms));
    }
}
