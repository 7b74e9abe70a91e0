/*
 * Stand-in for the maker's com.lordara.inibase.logger.PropertyConfigurator. The maker's library is
 * not available and was never fetched or decompiled. Hands on to reload4j's
 * org.apache.log4j.PropertyConfigurator after two rewrites of the property set:
 * - a key prefix "inilog4j." becomes "log4j.";
 * - in a level setting (root logger/category, logger.X, category.X, threshold, appender Threshold)
 *   a level token NOTICE becomes "NOTICE#com.lordara.inibase.logger.Level", which reload4j resolves
 *   through Level.toLevel. The other level names are log4j's own.
 * The appender and layout names com.lordara.inibase.logger.X are subclasses of the reload4j classes.
 */
package com.lordara.inibase.logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.helpers.LogLog;

public class PropertyConfigurator {

    private static final String VENDOR_PREFIX = "inilog4j.";
    private static final String LOG4J_PREFIX = "log4j.";

    private PropertyConfigurator() {
    }

    public static void configure(Properties props) {
        Properties out = new Properties();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            String newKey = key.startsWith(VENDOR_PREFIX)
                    ? LOG4J_PREFIX + key.substring(VENDOR_PREFIX.length()) : key;
            out.setProperty(newKey, isLevelKey(newKey) ? mapLevelToken(value) : value);
        }
        org.apache.log4j.PropertyConfigurator.configure(out);
    }

    /** Reads the file as a property set and configures from it; a read error is reported, not thrown. */
    public static void configure(String configFile) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            LogLog.error("Could not read configuration file [" + configFile + "].", e);
            return;
        }
        configure(props);
    }

    private static boolean isLevelKey(String key) {
        return key.equals("log4j.rootLogger") || key.equals("log4j.rootCategory")
                || key.startsWith("log4j.logger.") || key.startsWith("log4j.category.")
                || key.equals("log4j.threshold")
                || (key.startsWith("log4j.appender.") && key.endsWith(".Threshold"));
    }

    /** "NOTICE, A1" becomes "NOTICE#com.lordara.inibase.logger.Level, A1"; anything else is kept. */
    private static String mapLevelToken(String value) {
        int comma = value.indexOf(',');
        String level = (comma < 0 ? value : value.substring(0, comma)).trim();
        if (!level.equalsIgnoreCase(Level.NOTICE.toString())) {
            return value;
        }
        String rest = comma < 0 ? "" : value.substring(comma);
        return level + "#" + Level.class.getName() + rest;
    }
}
