/*
 * Reads the application version once, when the class loads, from the gkms.version entry of
 * /version.properties on the classpath. getVersion returns that value. It returns "Unavailable" if
 * the resource or the entry is missing or the read fails.
 */
package com.evvalio.generickms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Version
{
    private static final Logger log = Logger.getLogger(Version.class);

    /**
     * Declared after log because static fields initialise in order and the constructor logs. It is
     * built eagerly when the class loads.
     */
    private static final Version instance = new Version();
    private String version = "Unavailable";

    private Version()
    {
        InputStream is = Version.class.getResourceAsStream("/version.properties");

        if (is != null)
        {
            Properties props = new Properties();
            try
            {
                props.load(is);

                String versionProp = props.getProperty("gkms.version");

                if (versionProp != null)
                {
                    version = versionProp;
                }
            }
            catch (IOException e)
            {
                log.error("Error obtaining version number from properties file.");
            }
            finally
            {
                // Closing is attempted even after a failed read, and a close error is only logged.
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    log.error("Error closing properties file.");
                }
            }
        }
        else
        {
            log.info("Error obtaining version number from properties file.");
        }
    }

    public static String getVersion()
    {
        return instance.version;
    }

}
