package com.lordara.shttp.server;

import java.io.Serializable;

/**
 * This class checks whether class file data can be defined, recording failures in its parent loader
 */
public class MarutaClassLoader extends ClassLoader implements Serializable {
    private ThirdPartyClassLoader parent = null;

    /**
     * Constructor of MarutaClassLoader
     *
     * @param parent ThirdPartyClassLoader
     *               Parent class loader
     */
    public MarutaClassLoader(ThirdPartyClassLoader parent) {
        // The same loader serves both as the delegation parent and as the holder of the failure
        // maps.
        super(parent);
        this.parent = parent;
    }

    /**
     * Check if byte[] raw data is valid class file data
     *
     * @param name String
     *             Class name of byte[] data
     * @param raw  byte[]
     *             Class file data
     * @return boolean result
     */
    public boolean isLoaderble(String name, byte[] raw) {
        try {
            // Only NoClassDefFoundError is caught. Other errors from defineClass, such as
            // ClassFormatError or a LinkageError for a name already defined here, reach the
            // caller.
            defineClass(name, raw, 0, raw.length);
            return true;
        } catch (NoClassDefFoundError e) {
            // The name, bytes and error are recorded in the parent under the same key.
            parent.failMap.put(name, raw);
            parent.failReasonMap.put(name, e);
            return false;
        }
    }
}
