/*
 * Tests the Connect menu's provider configuration dialogs, starting from one Kms window connected
 * to RG7000 with the lab profile. Dialog answers are queued by title before each menu choice. They
 * fill the dialog through Gui.fillConfig, read its combo boxes and text fields by index, and press
 * Connect, Save or Cancel. A failed or cancelled attempt must leave the status line as it was,
 * which the tests check against a reading taken before the menu choice. Profiles are written as
 * properties files in the working directory, and the profile test deletes its file in a finally
 * block.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 2-5: Connect › provider through the configuration dialog, saving a profile, choosing it
 * again and Cancel; a host that is not this machine and a COM port in use are reported.
 */
class ThalesConnectTest {
    private static Kms kms;

    @BeforeAll
    static void startGkms() throws Exception {
        kms = Gui.startConnected("RG7000", "lab");
    }

    @ParameterizedTest
    @ValueSource(strings = {"RG7000", "PS9000"})
    void connectSwitchesToTheProvider(String provider) throws Exception {
        final List<String> ports = new ArrayList<String>();
        Gui.answer("Thales " + provider + " Configuration", (Consumer<Window>) w -> {
            // The second combo box lists the COM ports offered.
            ports.addAll(items(Gui.findAll(w, JComboBox.class).get(1)));
            // The arguments are profile ID, COM port, host, port number and the button to press.
            Gui.fillConfig(w, "lab", "COM2", "127.0.0.1", "1500", "Connect");
        });
        Gui.choose(kms, "Connect", provider);
        assertEquals(Arrays.asList("COM1", "COM2"), ports);
        // Each provider installs its own menu bar class, named after it.
        assertEquals(provider + "MenuBar", kms.getJMenuBar().getClass().getSimpleName());
        Gui.menuItem(kms, "Thales Extras");
        // Status format: the ID, then host-port, COM port and Online in brackets, then the Thales
        // provider name.
        assertEquals("lab(127.0.0.1-1500 COM2 Online) - Thales " + provider, Gui.statusLine(kms));
        assertEquals(1, kms.getTableModel().getRowCount());
        // The master key row after connecting.
        assertEquals("31D01F7D96B06AC0", kms.getTableModel().getValueAt(0, 0));
        assertEquals("Connect to " + provider + " lab(127.0.0.1-1500 COM2)", Gui.lastLogLine(kms));
    }

    @Test
    void profileIsSavedChosenAgainAndCancelled() throws Exception {
        // Saving the t3lab profile for RG7000 writes this file; the finally block deletes it so
        // later runs start without it.
        File profile = new File("t3lab.RG7000Cfg");
        try {
            final String[] saved = new String[1];
            Gui.answer("Thales RG7000 Configuration", (Consumer<Window>) w -> {
                // The third combo box is the baud rate, and 9600 is picked before saving.
                Gui.select(Gui.findAll(w, JComboBox.class).get(2), "9600");
                Gui.fillConfig(w, "t3lab", "COM2", "127.0.0.1", "1501", "Save");
            }, "Thales Configuration save", (Consumer<Window>) w -> {
                saved[0] = Gui.message(w);
                Gui.click(w, "OK");
            }, "Thales RG7000 Configuration", (Consumer<Window>) w -> {
                assertFalse(Gui.button(w, "Cancel").getVisibleRect().isEmpty(), "Cancel is off the dialog");
                Gui.click(w, "Cancel");
            });
            String status = Gui.statusLine(kms);
            Gui.choose(kms, "Connect", "RG7000");
            assertEquals("Successfully saved Thales configuration ", saved[0]);
            Properties stored = new Properties();
            try (FileInputStream in = new FileInputStream(profile)) {
                stored.load(in);
            }
            // A TreeMap sorts the keys so toString gives a fixed order. Bits, parity and stop bits
            // are values the test never sets.
            assertEquals("{baudRate=9600, bits=7, comPort=COM2, ipAddress=127.0.0.1, parity=Odd, portNumber=1501, stopBits=1}",
                    new java.util.TreeMap<Object, Object>(stored).toString());
            assertEquals(status, Gui.statusLine(kms));

            final List<String> ids = new ArrayList<String>();
            final List<String> ports = new ArrayList<String>();
            final String[] restored = new String[1];
            Gui.answer("Thales RG7000 Configuration", (Consumer<Window>) w -> {
                List<JComboBox> combos = Gui.findAll(w, JComboBox.class);
                List<JTextComponent> fields = Gui.findAll(w, JTextComponent.class);
                ids.addAll(items(combos.get(0)));
                ports.addAll(items(combos.get(1)));
                // Changes the ID, the port, and the host and port fields, then reselects t3lab;
                // the fields must come back from the saved profile.
                Gui.select(combos.get(0), "other");
                Gui.select(combos.get(1), "COM1");
                Gui.type(fields.get(1), "");
                Gui.type(fields.get(2), "");
                Gui.select(combos.get(0), "t3lab");
                restored[0] = combos.get(1).getSelectedItem() + " " + combos.get(2).getSelectedItem() + " "
                        + fields.get(1).getText() + " " + fields.get(2).getText();
                Gui.click(w, "Cancel");
            });
            Gui.choose(kms, "Connect", "RG7000");
            assertEquals(true, ids.contains("t3lab"), ids.toString());
            assertEquals(Arrays.asList("COM1", "COM2"), ports);
            assertEquals("COM2 9600 127.0.0.1 1501", restored[0]);
            assertEquals(status, Gui.statusLine(kms));

            // A window started after the save opens on that profile with its own COM port.
            final Kms started = Gui.start();
            Gui.answer("Thales RG7000 Configuration", (Consumer<Window>) w -> {
                List<JComboBox> combos = Gui.findAll(w, JComboBox.class);
                restored[0] = combos.get(0).getSelectedItem() + " " + combos.get(1).getSelectedItem();
                Gui.click(w, "Cancel");
            });
            Gui.choose(started, "Connect", "RG7000");
            // The second window is disposed before the assertion, so it does not outlive the test.
            Gui.run(started::dispose);
            assertEquals("t3lab COM2", restored[0]);
        } finally {
            profile.delete();
        }
    }

    @Test
    void hostOtherThanThisMachineIsRefused() throws Exception {
        final String[] error = new String[1];
        // A failed connect shows its error and then the configuration dialog again, which is
        // cancelled.
        Gui.answer("Thales RG8000 Configuration", (Consumer<Window>) w -> Gui.fillConfig(w, "far", "COM2", "hsm.example.com", "1500", "Connect"),
                "Failed to connect", (Consumer<Window>) w -> {
                    error[0] = Gui.message(w);
                    Gui.click(w, "OK");
                }, "Thales RG8000 Configuration", (Consumer<Window>) w -> Gui.click(w, "Cancel"));
        String status = Gui.statusLine(kms);
        Gui.choose(kms, "Connect", "RG8000");
        assertEquals("Failed to connect to Thales HSM: Cannot connect to HSM at hsm.example.com:1500", error[0]);
        // The failed attempt leaves the status line unchanged.
        assertEquals(status, Gui.statusLine(kms));
    }

    @Test
    void comPortInUseIsReported() throws Exception {
        // Connects RG7000 on COM1 first, so this program is not holding COM2.
        Gui.connect(kms, "RG7000", "lab", "COM1");
        // Opens COM2 under another owner name with a zero timeout, so the CM250 attempt finds it
        // taken; the finally block closes it.
        CommPort held = CommPortIdentifier.getPortIdentifier("COM2").open("another program", 0);
        try {
            final String[] error = new String[1];
            Gui.answer("Thales CM250 Configuration", (Consumer<Window>) w -> Gui.fillConfig(w, "lab", "COM2", "127.0.0.1", "1500", "Connect"),
                    "Failed to connect to COM Port", (Consumer<Window>) w -> {
                        error[0] = Gui.message(w);
                        Gui.click(w, "OK");
                    });
            Gui.choose(kms, "Connect", "CM250");
            assertEquals("COM port is in use: COM2", error[0]);
            assertEquals("Unable to connect : COM port is in use: COM2", Gui.lastLogLine(kms));
            assertFalse(Gui.statusLine(kms).endsWith("CM250"), Gui.statusLine(kms));

            // The connection whose console a failed attempt closed offers no console commands.
            Gui.connect(kms, "PS9000", "lab", "COM1");
            // A second attempt on the held COM2, made after a working PS9000 connection on COM1,
            // fails the same way.
            Gui.answer("Thales PS9000 Configuration", (Consumer<Window>) w -> Gui.fillConfig(w, "lab", "COM2", "127.0.0.1", "1500", "Connect"),
                    "Failed to connect to COM Port", (Consumer<Window>) w -> Gui.click(w, "OK"));
            Gui.choose(kms, "Connect", "PS9000");
            final List<String> enabled = new ArrayList<String>();
            // setEnabled recomputes each item's state, and it runs through Gui.run together with
            // the reads of the result.
            Gui.run(() -> {
                for (String[] path : new String[][] {{"Security Module", "Import master key"}, {"Thales Extras", "Change authorised states"}}) {
                    KmsMenuItem item = (KmsMenuItem) Gui.menuItem(kms, path);
                    item.setEnabled();
                    if (item.isEnabled()) {
                        enabled.add(item.getText());
                    }
                }
            });
            // Neither console command may be enabled after the failed attempt.
            assertEquals("[]", enabled.toString());
        } finally {
            held.close();
        }
    }

    /**
     * Takes the text of each combo item by String.valueOf, so a null item gives the text null.
     */
    private static List<String> items(JComboBox<?> combo) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(String.valueOf(combo.getItemAt(i)));
        }
        return items;
    }
}
