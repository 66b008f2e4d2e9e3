/*
 * Combo box of Usage values whose entries can be shown or hidden one by one. Each boolean flag
 * records whether its Usage is in the list, so the show methods add or remove an item only when
 * the flag changes, and repeated calls do nothing. A Usage shown again is appended at the end, so
 * the order can differ from the one the constructors give.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Usage;

import javax.swing.JComboBox;

public class UsageCombo extends JComboBox implements UsageSelector
{
    /**
     * Initial values match the one-argument constructor, which always adds BDK, ECK and DCK; the
     * five-argument constructor overwrites all five flags.
     */
    private boolean BDKShowing = true;
    private boolean ECKShowing = true;
    private boolean DCKShowing = true;
    private boolean KDKShowing = false;
    private boolean TRKShowing = false;

    /**
     * Shows BDK, ECK, DCK and KDK, with DCK selected.
     */
    public UsageCombo()
    {
       this(true);
    }

    public UsageCombo(boolean showKDK)
    {
        addItem(Usage.BDK);
        addItem(Usage.ECK);
        addItem(Usage.DCK);
        if (showKDK)
        {
            addItem(Usage.KDK);
            KDKShowing = true;
        }
        // Index 2 is DCK, the third item added, whether or not KDK follows.
        setSelectedIndex(2);
    }

    /**
     * Adds only the chosen Usage values, in a fixed order, and sets the flags to match. DCK is
     * selected when shown. Otherwise the first item added stays selected, and with nothing shown
     * no item is selected.
     */
    public UsageCombo(boolean showBDK, boolean showECK, boolean showDCK, boolean showKDK, boolean showTRK)
    {
        if (showBDK)
        {
            addItem(Usage.BDK);
        }
        if (showECK)
        {
            addItem(Usage.ECK);
        }

        if (showDCK)
        {
            addItem(Usage.DCK);
            setSelectedItem(Usage.DCK);
        }

        if (showKDK)
        {
            addItem(Usage.KDK);
        }

        if (showTRK)
        {
            addItem(Usage.TRK);
        }

        this.BDKShowing = showBDK;
        this.ECKShowing = showECK;
        this.DCKShowing = showDCK;
        this.KDKShowing = showKDK;
        this.TRKShowing = showTRK;

    }

    public void showBDK(boolean show)
    {
        if (show && !BDKShowing)
        {
            addItem(Usage.BDK);
        }
        else if (!show && BDKShowing)
        {
            removeItem(Usage.BDK);
        }

        BDKShowing = show;
    }

    public void showECK(boolean show)
    {
        if (show && !ECKShowing)
        {
            addItem(Usage.ECK);
        }
        else if (!show && ECKShowing)
        {
            removeItem(Usage.ECK);
        }

        ECKShowing = show;
    }

    public void showDCK(boolean show)
    {
        if (show && !DCKShowing)
        {
            addItem(Usage.DCK);
        }
        else if (!show && DCKShowing)
        {
            removeItem(Usage.DCK);
        }

        DCKShowing = show;
    }

    public void showKDK(boolean show)
    {
        if (show && !KDKShowing)
        {
            addItem(Usage.KDK);
        }
        else if (!show && KDKShowing)
        {
            removeItem(Usage.KDK);
        }

        KDKShowing = show;
    }


    public void showTRK(boolean show)
    {
        if (show && !TRKShowing)
        {
            addItem(Usage.TRK);
        }
        else if (!show && TRKShowing)
        {
            removeItem(Usage.TRK);
        }

        TRKShowing = show;
    }

    /**
     * Null when nothing is selected.
     */
    public Usage getSelectedUsage()
    {
        return (Usage) getSelectedItem();
    }

    public void setSelectedUsage(Usage usage)
    {
        setSelectedItem(usage);
    }
}
