/*
 * Builds the options form for a symmetric key hierarchy of up to four levels, L0 to L3, each with
 * an algorithm combo and a usage combo placed on a key identifier panel that also serves as the
 * returned form. Choosing KDK or TRK as a level's usage enables the next level, and choosing any
 * other usage disables every level below it. getKeyUsage() reads the hierarchy back as one
 * KeyUsage per enabled level. Only the identifier panel's validation events decide completion, and
 * changing the L0 algorithm updates the L0 usage list and notifies registered
 * Level0AlgorithmListeners.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.Usage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SymmetricKeyOptionsPanel extends KmsCompletionObserver {

    private final KmsKeyIdentPanel kmsKeyIdentPanel1 = new KmsKeyIdentPanel();

    final AlgorithmCombo l0KeyAlgCombo;
    final AlgorithmCombo l1KeyAlgCombo;
    final AlgorithmCombo l2KeyAlgCombo;
    final AlgorithmCombo l3KeyAlgCombo;

    /**
     * Supplied by the caller and held as a plain JComboBox. The code casts it to UsageSelector to
     * read its usage or toggle TRK, so the supplied combo must implement that interface.
     */
    private final JComboBox l0KeyUsageCombo;
    private final UsageCombo l1KeyUsageCombo;
    private final UsageCombo l2KeyUsageCombo;
    private final UsageCombo l3KeyUsageCombo;

    private final List<Level0AlgorithmListener> level0Listeners = new ArrayList<Level0AlgorithmListener>();

    /**
     * Mirrors the identifier panel's last validation event; the algorithm and usage choices never
     * change it.
     */
    private boolean screenCompleted;

    public SymmetricKeyOptionsPanel(Kms kms, UsageCombo l0Combo,
            boolean showRSA) {

        this.l0KeyUsageCombo = l0Combo;
        l1KeyUsageCombo = new UsageCombo();
        l2KeyUsageCombo = new UsageCombo();
        l3KeyUsageCombo = new UsageCombo(false);

        l0KeyAlgCombo = new AlgorithmCombo(showRSA);
        l1KeyAlgCombo = new AlgorithmCombo();
        l2KeyAlgCombo = new AlgorithmCombo();
        l3KeyAlgCombo = new AlgorithmCombo();

        // Only level 0 starts enabled, and usageComboSelected switches on deeper levels one at a
        // time.
        l1KeyUsageCombo.setEnabled(false);
        l1KeyAlgCombo.setEnabled(false);

        JLabel l1KeyUsageLabel = new JLabel("L1 Usage:");
        JLabel l0KeyAlgLabel = new JLabel("L0 Algorithm:");
        // The L0, L1 and L2 usage combos share one handler, which works out the level from the
        // event source. L3 gets no listener because no level lies below it.
        l1KeyUsageCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                usageComboSelected(e);
            }
        });
        l0KeyUsageCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                usageComboSelected(e);
            }
        });
        JLabel l1KeyAlgLabel = new JLabel("L1 Algorithm:");
        JLabel l0KeyUsageLabel = new JLabel("L0 Usage:");
        JLabel l2KeyAlgLabel = new JLabel("L2 Algorithm:");
        l2KeyAlgCombo.setEnabled(false);
        JLabel l2KeyUsageLabel = new JLabel("L2 Usage:");
        l2KeyUsageCombo.setEnabled(false);

        l2KeyUsageCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                usageComboSelected(e);
            }
        });

        JLabel l3KeyAlgLabel = new JLabel("L3 Algorithm:");
        l3KeyAlgCombo.setEnabled(false);
        JLabel l3KeyUsageLabel = new JLabel("L3 Usage:");
        l3KeyUsageCombo.setEnabled(false);

        l0KeyAlgCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                algComboSelected();
            }
        });

        // Grid rows run L0 algorithm (1), L0 usage (2), L1 algorithm (3), L1 usage (4), L2
        // algorithm (5, two rows high), L2 usage (7), L3 algorithm (8) and L3 usage (9); placement
        // comes from the constraints, not the order of the add calls.
        kmsKeyIdentPanel1.add(l1KeyAlgLabel, new GridBagConstraints(0, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l1KeyAlgCombo, new GridBagConstraints(1, 3, 1, 1,
                0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l0KeyUsageCombo, new GridBagConstraints(1, 2, 1,
                1, 0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l1KeyUsageLabel, new GridBagConstraints(0, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        kmsKeyIdentPanel1.add(l0KeyAlgLabel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l0KeyAlgCombo, new GridBagConstraints(1, 1, 1, 1,
                0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l0KeyUsageLabel, new GridBagConstraints(0, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l1KeyUsageCombo, new GridBagConstraints(1, 4, 1,
                1, 0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l2KeyAlgLabel, new GridBagConstraints(0, 5, 1, 2,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        kmsKeyIdentPanel1.add(l2KeyAlgCombo, new GridBagConstraints(1, 5, 1, 2,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l2KeyUsageLabel, new GridBagConstraints(0, 7, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        kmsKeyIdentPanel1.add(l2KeyUsageCombo, new GridBagConstraints(1, 7, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l3KeyAlgLabel, new GridBagConstraints(0, 8, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        kmsKeyIdentPanel1.add(l3KeyAlgCombo, new GridBagConstraints(1, 8, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        kmsKeyIdentPanel1.add(l3KeyUsageLabel, new GridBagConstraints(0, 9, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        kmsKeyIdentPanel1.add(l3KeyUsageCombo, new GridBagConstraints(1, 9, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        kmsKeyIdentPanel1.setBorder(BorderFactory.createEtchedBorder(
                Color.white, new Color(134, 134, 134)));

        // Each validation event both records the state and forwards it through
        // fireCompletionEvent, which keeps isComplete() and the observers in step.
        kmsKeyIdentPanel1.addKmsKeyIdentListener(new KmsKeyIdentListener() {
            public void keyIdentifierFormedValidated() {
                screenCompleted = true;
                fireCompletionEvent(true);
            }

            public void keyIdentifierFormedInvalidated() {
                screenCompleted = false;
                fireCompletionEvent(false);
            }
        });
        kmsKeyIdentPanel1.setFrame(kms);
        kmsKeyIdentPanel1.loadLookUp(kms.getKeyNamesFilename());
    }

    /**
     * Returns the same identifier panel instance on every call, with all the combos already added
     * to it.
     */
    public JPanel createSymmeticOpionsPanel() {
        return kmsKeyIdentPanel1;
    }

    public boolean isComplete() {
        return screenCompleted;
    }

    public KeyUsage[] getKeyUsage() {
        // The depth comes from the deepest enabled algorithm combo. This holds because disabling a
        // level also disables every level below it.
        int numberOfLevels = 0;

        if (l3KeyAlgCombo.isEnabled()) {
            numberOfLevels = 3;
        } else if (l2KeyAlgCombo.isEnabled()) {
            numberOfLevels = 2;
        } else if (l1KeyAlgCombo.isEnabled()) {
            numberOfLevels = 1;
        }

        KeyUsage[] keyUsage = new KeyUsage[numberOfLevels + 1];
        // The cases fall through, so every level from the depth down to 0 is filled; with L2 as
        // the deepest enabled level, the array has three entries, at indexes 2, 1 and 0.
        switch (numberOfLevels) {
        case 3:
            keyUsage[3] = new KeyUsage(l3KeyAlgCombo.getSelectedAlgorithm(),
                    l3KeyUsageCombo.getSelectedUsage());
        case 2:
            keyUsage[2] = new KeyUsage(l2KeyAlgCombo.getSelectedAlgorithm(),
                    l2KeyUsageCombo.getSelectedUsage());
        case 1:
            keyUsage[1] = new KeyUsage(l1KeyAlgCombo.getSelectedAlgorithm(),
                    l1KeyUsageCombo.getSelectedUsage());
        case 0:
            keyUsage[0] = new KeyUsage(l0KeyAlgCombo.getSelectedAlgorithm(),
                    ((UsageSelector) l0KeyUsageCombo).getSelectedUsage());
            break;
        default:
            break;
        }

        return keyUsage;
    }

    /**
     * Only the L0 algorithm is consulted here.
     */
    public boolean isSingleLength() {
        return l0KeyAlgCombo.getSelectedAlgorithm().isSingleDES();
    }

    public boolean isPublicKey() {
        return l0KeyAlgCombo.isPublicKey();
    }

    public String getKeyName() {
        return kmsKeyIdentPanel1.getValidKeyIdentifier();
    }

    public void addLevel0AlgorithmListener(Level0AlgorithmListener l0AlgList) {
        level0Listeners.add(l0AlgList);
    }

    public String getL0Algorithm() {
        return l0KeyAlgCombo.getSelectedAlgorithmStr();
    }

    /**
     * These setters change only the selection and do not enable the level, so getKeyUsage()
     * ignores the value until that level is enabled.
     */
    public void setL1Usage(Usage usage) {
        l1KeyUsageCombo.setSelectedUsage(usage);
    }

    public void setL2Usage(Usage usage) {
        l2KeyUsageCombo.setSelectedUsage(usage);
    }

    public void setL3Usage(Usage usage) {
        l3KeyUsageCombo.setSelectedUsage(usage);
    }

    private void usageComboSelected(ActionEvent e) {

        // The event source is cast to UsageSelector, so only usage combos may be registered with
        // this handler.
        Usage selected = ((UsageSelector) e.getSource()).getSelectedUsage();

        // KDK or TRK enables only the next level, even when deeper combos already show KDK or TRK.
        if ((selected == Usage.KDK) || (selected == Usage.TRK)) {

            if (e.getSource() == l0KeyUsageCombo) {
                l1KeyAlgCombo.setEnabled(true);
                l1KeyUsageCombo.setEnabled(true);
            } else if (e.getSource() == l1KeyUsageCombo) {
                l2KeyAlgCombo.setEnabled(true);
                l2KeyUsageCombo.setEnabled(true);
            } else if (e.getSource() == l2KeyUsageCombo) {
                l3KeyAlgCombo.setEnabled(true);
                l3KeyUsageCombo.setEnabled(true);
            }
        } else {
            // The source's level chooses where the switch starts, and each case falls through: a
            // level-0 change disables L1, L2 and L3, and a level-2 change disables only L3. A
            // disabled level whose list has more than two items is reset to its third entry.
            int usageLevel = 0;

            if (e.getSource() == l1KeyUsageCombo)
                usageLevel = 1;
            else if (e.getSource() == l2KeyUsageCombo)
                usageLevel = 2;

            switch (usageLevel) {
            case 0:
                l1KeyAlgCombo.setEnabled(false);
                l1KeyUsageCombo.setEnabled(false);
                if (l1KeyUsageCombo.getItemCount() > 2)
                    l1KeyUsageCombo.setSelectedIndex(2);
            case 1:
                l2KeyAlgCombo.setEnabled(false);
                l2KeyUsageCombo.setEnabled(false);
                if (l2KeyUsageCombo.getItemCount() > 2)
                    l2KeyUsageCombo.setSelectedIndex(2);
            case 2:
                l3KeyAlgCombo.setEnabled(false);
                l3KeyUsageCombo.setEnabled(false);
                if (l3KeyUsageCombo.getItemCount() > 2)
                    l3KeyUsageCombo.setSelectedIndex(2);
            default:
                // do nothing
            }
        }
    }

    private void algComboSelected() {
        Algorithm selectedAlg = l0KeyAlgCombo.getSelectedAlgorithm();
        // TRK is offered as an L0 usage only when the L0 algorithm is neither DES1E nor DES1D.
        boolean showTrk = ((selectedAlg != Algorithm.DES1E && (selectedAlg != Algorithm.DES1D)));
        ((UsageSelector) l0KeyUsageCombo).showTRK(showTrk);
        
        // tell any interested people
        fireLevel0AlgorithmEvent();
    }

    /**
     * Calls each registered listener in the order it was added, passing nothing about the new
     * algorithm.
     */
    private void fireLevel0AlgorithmEvent() {
        for (Level0AlgorithmListener level0Listener : level0Listeners) {
            level0Listener.algorithmChanged();
        }
    }
}
