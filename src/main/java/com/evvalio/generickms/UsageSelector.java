/*
 * Minimal view of a Usage picker, implemented by UsageCombo, for reading or setting the choice and
 * toggling TRK.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Usage;

public interface UsageSelector
{
    void showTRK(boolean show);

    Usage getSelectedUsage();

    void setSelectedIndex(int indx);
}
