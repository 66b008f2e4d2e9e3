/*
 * Abstract base holding the keyCV string shared by the component and whole transport key forms.
 */
package com.evvalio.generickms;

public abstract class TransportKeyData
{
    private String keyCV;

    public TransportKeyData(String keyCV)
    {
        this.keyCV = keyCV;
    }

    public String getKeyCV()
    {
        return keyCV;
    }
}
