package com.evvalio.generickms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support: starts GKMS as main does and drives its windows the way a user would, answering
 * modal dialogs from a second thread while the first waits on the event thread.
 */
public final class Gui {
    public static final long TIMEOUT = 20000;

    private static final List<Throwable> answerFailures = new ArrayList<Throwable>();

    private Gui() {
    }

    /**
     * A new main window built with the shipped settings and providers.xml, and a copy of the
     * shipped key names (Add New rewrites that file).
     */
    public static Kms start() throws Exception {
        File keyNames = File.createTempFile("keynames", ".properties");
        keyNames.deleteOnExit();
        Files.copy(new File("keynames.properties").toPath(), keyNames.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("settings", "gkms.properties");
        System.setProperty("keynames", keyNames.getPath());
        Kms kms = call(new Callable<Kms>() {
            public Kms call() throws Exception {
                try {
                    Kms k = new Kms();
                    k.setVisible(true);
                    return k;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        });
        return kms;
    }

    /** Runs on the event thread and waits, through any modal dialogs it opens. */
    public static void run(final Runnable r) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                r.run();
                return null;
            }
        });
        checkAnswers();
    }

    public static <T> T call(final Callable<T> c) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(c.call());
                } catch (Exception x) {
                    failure.set(x);
                }
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Answers, in order, the windows with these titles as they show, each with its handler; runs
     * on its own thread. A failure there is raised by the next run().
     */
    public static Thread answer(final Object... titlesAndHandlers) {
        Thread t = new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    for (int i = 0; i < titlesAndHandlers.length; i += 2) {
                        Window w = waitWindow((String) titlesAndHandlers[i]);
                        ((Consumer<Window>) titlesAndHandlers[i + 1]).accept(w);
                    }
                } catch (Throwable x) {
                    synchronized (answerFailures) {
                        answerFailures.add(x);
                    }
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing()) {
                            w.dispose();
                        }
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void checkAnswers() {
        synchronized (answerFailures) {
            if (!answerFailures.isEmpty()) {
                Throwable x = answerFailures.remove(0);
                answerFailures.clear();
                throw new AssertionError("Answering a dialog failed: " + x, x);
            }
        }
    }

    /** The showing window with this title. */
    public static Window waitWindow(String title) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(titleOf(w))) {
                    sleep(200);
                    return w;
                }
            }
            sleep(100);
        }
        StringBuilder showing = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                showing.append(" [").append(titleOf(w)).append(": ").append(message(w)).append(']');
            }
        }
        throw new AssertionError("No window titled \"" + title + "\"; showing:" + showing);
    }

    static String titleOf(Window w) {
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    /** The message of a JOptionPane dialog, or null. */
    public static String message(Window w) {
        JOptionPane pane = find(w, JOptionPane.class, null);
        return pane == null ? null : String.valueOf(pane.getMessage());
    }

    /** The first component of this type, depth first, that the test accepts; null if none. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && (test == null || test.test((T) root))) {
            return (T) root;
        }
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component c : children) {
            T found = find(c, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** All components of this type, depth first. */
    public static <T extends Component> List<T> findAll(Component root, final Class<T> type) {
        final List<T> all = new ArrayList<T>();
        find(root, type, new Predicate<T>() {
            public boolean test(T c) {
                all.add(c);
                return false;
            }
        });
        return all;
    }

    public static AbstractButton button(Component root, final String text) {
        AbstractButton b = find(root, AbstractButton.class, new Predicate<AbstractButton>() {
            public boolean test(AbstractButton c) {
                return text.equals(c.getText());
            }
        });
        if (b == null) {
            throw new AssertionError("No button \"" + text + "\"");
        }
        return b;
    }

    /** Clicks from the answering thread, without waiting for what the click opens. */
    public static void click(Component root, String text) {
        final AbstractButton b = button(root, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
        sleep(300);
    }

    /** As click, for an icon button known by its tool tip. */
    public static void clickTip(Component root, final String tip) {
        final AbstractButton b = find(root, AbstractButton.class, c -> tip.equals(c.getToolTipText()));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
        sleep(300);
    }

    /** The menu item at this path from the main window's menu bar, e.g. "Crypto", "Generate", "Symmetric key". */
    public static JMenuItem menuItem(Kms kms, String... path) {
        Component at = null;
        for (int i = 0; i < kms.getJMenuBar().getMenuCount(); i++) {
            if (path[0].equals(kms.getJMenuBar().getMenu(i).getText())) {
                at = kms.getJMenuBar().getMenu(i);
            }
        }
        for (final String name : java.util.Arrays.copyOfRange(path, at == null ? 0 : 1, path.length)) {
            at = at == null ? null : find(at, JMenuItem.class, new Predicate<JMenuItem>() {
                public boolean test(JMenuItem c) {
                    return name.equals(c.getText());
                }
            });
            if (at == null) {
                throw new AssertionError("No menu item " + name);
            }
        }
        return (JMenuItem) at;
    }

    /** Chooses a menu item as a user does: enabled as its menu shows it, then clicked. */
    public static void choose(final Kms kms, final String... path) throws Exception {
        run(new Runnable() {
            public void run() {
                JMenuItem item = menuItem(kms, path);
                if (item instanceof KmsMenuItem) {
                    ((KmsMenuItem) item).setEnabled();
                }
                if (!item.isEnabled()) {
                    throw new AssertionError("Menu item disabled: " + path[path.length - 1]);
                }
                item.doClick();
            }
        });
    }

    /** LMK components whose XOR is the LMK loaded by loadLmk (reference/jobs.md test vectors). */
    public static final String[] LMK = {"0123456789ABCDEFFEDCBA9876543210", "13131313131313132323232323232323", "45454545454545456767676767676767"};

    /**
     * Connect › provider, as a user fills the configuration dialog: ID, COM port, this machine's
     * IP and a port number, then Connect.
     */
    public static void connect(Kms kms, final String provider, final String id, final String comPort) throws Exception {
        answer("Thales " + provider + " Configuration", (Consumer<Window>) w -> fillConfig(w, id, comPort, "127.0.0.1", "1500", "Connect"));
        choose(kms, "Connect", provider);
    }

    /** Fills the configuration dialog and clicks the button. */
    public static void fillConfig(Window w, String id, String comPort, String ip, String port, String button) {
        List<JComboBox> combos = findAll(w, JComboBox.class);
        select(combos.get(0), id);
        select(combos.get(1), comPort);
        List<JTextComponent> fields = new ArrayList<JTextComponent>();
        for (JTextComponent field : findAll(w, JTextComponent.class)) {
            if (!(field.getParent() instanceof JComboBox)) {
                fields.add(field);
            }
        }
        type(fields.get(0), ip);
        type(fields.get(1), port);
        click(w, button);
    }

    /** Answers the console's prompts for three components with these values. */
    public static Object[] components(String... values) {
        Object[] answers = new Object[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            answers[2 * i] = "HSM input required";
            answers[2 * i + 1] = (Consumer<Window>) w -> {
                type(find(w, javax.swing.JPasswordField.class, null), value);
                click(w, "OK");
            };
        }
        return answers;
    }

    /** A new main window connected to the provider on COM1, with the LMK loaded. */
    public static Kms startConnected(String provider, String id) throws Exception {
        Kms kms = start();
        connect(kms, provider, id, "COM1");
        loadLmk(kms);
        return kms;
    }

    /** Security Module › Import master key with the LMK components above. */
    public static void loadLmk(Kms kms) throws Exception {
        answer(components(LMK));
        choose(kms, "Security Module", "Import master key");
    }

    /** The status line's connection text. */
    public static String statusLine(Kms kms) {
        return find(kms.getContentPane(), javax.swing.JTextField.class, null).getText();
    }

    /** The last message of the GKMS Log window, without its date. */
    public static String lastLogLine(Kms kms) {
        String[] lines = find(kms.getLoggingWindow(), javax.swing.JTextArea.class, null).getText().split("\n");
        return lines[lines.length - 1].substring(lines[lines.length - 1].indexOf(": ") + 2);
    }

    /** Waits for an answering thread to finish (commands that work on their own thread), then as run(). */
    public static void await(Thread answering) throws Exception {
        answering.join(3 * TIMEOUT);
        run(new Runnable() {
            public void run() {
            }
        });
    }

    /** Fills the window's Key Identifier panel: key name and issue number. */
    public static void keyId(Window w, String name, String issue) {
        KmsKeyIdentPanel panel = find(w, KmsKeyIdentPanel.class, null);
        select(find(panel, JComboBox.class, null), name);
        type(find(panel, javax.swing.JTextField.class, f -> !(f.getParent() instanceof JComboBox)), issue);
    }

    /** The row of the key table whose Key ID starts with this text, or -1. */
    public static int row(Kms kms, String idStart) {
        for (int i = 0; i < kms.getTableModel().getRowCount(); i++) {
            if (kms.getKeyTableItemAt(i).getKeyName().startsWith(idStart)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the rows whose Key IDs start with these texts, as a user selects them. */
    public static void selectRows(final Kms kms, final String... idStarts) throws Exception {
        run(new Runnable() {
            public void run() {
                kms.getTable().clearSelection();
                for (String idStart : idStarts) {
                    kms.getTable().addRowSelectionInterval(row(kms, idStart), row(kms, idStart));
                }
            }
        });
    }

    /** Chooses these files (or one folder) in the window's JFileChooser and approves them. */
    public static void chooseFiles(Window w, final java.io.File... files) {
        final javax.swing.JFileChooser chooser = find(w, javax.swing.JFileChooser.class, null);
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFiles(files);
                chooser.approveSelection();
            }
        });
    }

    public static void type(final JTextComponent field, final String text) {
        onEdt(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    public static void select(final JComboBox combo, final Object item) {
        onEdt(new Runnable() {
            public void run() {
                combo.setSelectedItem(item);
            }
        });
    }

    /** From the answering thread: runs on the event thread and waits for it. */
    public static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception x) {
            throw new AssertionError(x);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
    }
}
