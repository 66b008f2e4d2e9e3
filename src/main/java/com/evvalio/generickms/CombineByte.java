/*
 * Joins byte arrays into one by slot index: addArray stores each array and adds its length to the
 * total, and getCombinedData copies the filled slots in index order.
 */
package com.evvalio.generickms;

class CombineByte {

    private final byte[][] container;
    private int combinedSize;

    CombineByte(int numArrays) {
        container = new byte[numArrays][];
    }

    void addArray(int idx, byte[] data) {
        container[idx] = data;
        this.combinedSize += data.length;
    }

    byte[] getCombinedData() {
        byte[] comData = new byte[combinedSize];
        int lengthSoFar = 0;
        // Empty slots are skipped, so slots 0 and 2 holding 3 and 2 bytes give a 5-byte result.
        for (byte[] aContainer : container)
        {
            if (aContainer != null) {
                System.arraycopy(aContainer, 0, comData, lengthSoFar,
                                aContainer.length);
                lengthSoFar += aContainer.length;
            }

        }
        return comData;
    }
}
