/*
 * Reads providers.xml with JDOM into a list of ProviderData. There is one entry per provider
 * element directly under the root, in file order, and each entry's param children become a
 * name-to-value map. The parser is set not to load external entities or external DTDs. The list is
 * built once in the constructor and returned as-is.
 */
package com.evvalio.generickms;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The providers listed in providers.xml:
 * <code>&lt;providers&gt;&lt;provider name=".." class=".."&gt;&lt;param name=".." value=".."/&gt;&lt;/provider&gt;&lt;/providers&gt;</code>.
 */
public class ProvidersData {
    private static final Logger log = Logger.getLogger(ProvidersData.class);

    private final List<ProviderData> providers = new ArrayList<ProviderData>();

    /**
     * Any failure to read or parse the file propagates.
     */
    public ProvidersData(File file) throws Exception {
        // These features are set before build, so the file is parsed without fetching any external
        // entity or DTD.
        SAXBuilder builder = new SAXBuilder();
        //Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature is specific to the Apache Xerces parser and stops it from loading an
        // external DTD even when not validating.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = builder.build(file);
        // Only direct children named provider are read; any other element is ignored.
        for (Object p : document.getRootElement().getChildren("provider")) {
            Element provider = (Element) p;
            Map<String, String> params = new HashMap<String, String>();
            for (Object o : provider.getChildren("param")) {
                Element param = (Element) o;
                // A repeated param name keeps the last value. A missing attribute gives a null key
                // or value, which HashMap accepts.
                params.put(param.getAttributeValue("name"), param.getAttributeValue("value"));
            }
            providers.add(new ProviderData(provider.getAttributeValue("name"), provider.getAttributeValue("class"), params));
        }
        log.debug("Providers read from " + file + ": " + providers.size());
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by later callers.
     */
    public List<ProviderData> getProviders() {
        return providers;
    }
}
