/*
 * Transport key given as component data: a keyCV from the base class plus one component string,
 * both fixed at construction.
 */
package com.evvalio.generickms;

public class TransportKeyComponentData extends TransportKeyData
{
    private String componentData;

    public TransportKeyComponentData(String keyCV, String componentData)
    {
        super(keyCV);
        this.componentData = componentData;
    }

    public String getComponentData()
    {
        return componentData;
    }
}
