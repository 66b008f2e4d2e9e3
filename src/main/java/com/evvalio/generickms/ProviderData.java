package com.evvalio.generickms;

import java.util.Map;

/**
 * One provider entry of providers.xml: its menu name, its KmProvider class and its parameters.
 */
public class ProviderData {
    private final String name;
    private final String theClass;
    private final Map<String, String> params;

    public ProviderData(String name, String theClass, Map<String, String> params) {
        this.name = name;
        this.theClass = theClass;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getTheClass() {
        return theClass;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
