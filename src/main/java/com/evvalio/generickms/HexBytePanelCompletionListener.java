/*
 * Receives HexBytePanel's completion state after every insert, removal or change in any of its
 * byte fields.
 */
package com.evvalio.generickms;

public interface HexBytePanelCompletionListener {
    /**
     * True only when every field holds more than one character; a panel with zero fields always
     * reports true.
     */
    public void dataCompleted(boolean isComplete);
}
