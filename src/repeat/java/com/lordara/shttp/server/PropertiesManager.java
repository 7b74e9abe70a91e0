package com.lordara.shttp.server;

import com.lordara.shttp.server.util.INIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Loads Properties files and caches them until the file changes.
 */
public class PropertiesManager implements Serializable {

    /**
     * Both maps are keyed by the path string exactly as given, so the same file reached through
     * two different path strings is cached twice.
     */
    private static HashMap propertiesTime = new HashMap();
    private static HashMap propertiesStore = new HashMap();

    /**
     * Clear all loaded Properties objects
     */
    public static void clear() {
        propertiesTime.clear();

        // Each cached Properties is emptied before the cache is dropped, so callers still holding
        // a reference see it empty.
        String[] fileList = (String[]) propertiesStore.keySet().toArray(new String[0]);
        if (fileList != null)
            for (int i = 0; i < fileList.length; i++) {
                Object obj = propertiesStore.get(fileList[i]);
                if (obj instanceof Properties) {
                    ((Properties) obj).clear();
                }
            }
        propertiesStore.clear();
    }

    /**
     * Check if properties file is change or not
     *
     * @param filePath java.lang.String
     * @return boolean
     */
    public static boolean isChange(String filePath) {
        // Any missing cache entry, timestamp or file forces a reread. A missing file then yields
        // null from readProperties.
        if (propertiesStore.get(filePath) == null)
            return true;

        Long time = (Long) propertiesTime.get(filePath);
        if (time == null)
            return true;

        File f = new File(filePath);
        if (!f.exists() || !f.isFile())
            return true;

        // With AutoApply off, a cached file is never reloaded until clear() runs. With it on, any
        // differing timestamp triggers a reload, including an older one.
        if (EnvSetup.AutoApply && f.lastModified() != time.longValue())
            return true;

        return false;
    }

    /**
     * Check if properties file exist or not
     *
     * @param filePath java.lang.String
     * @return boolean
     */
    public static boolean isExist(String filePath) {
        File f = new File(filePath);
        if (!f.exists() && !f.isFile()) {
            return false;
        }
        return true;
    }

    /**
     * Load properties file, if there is previous object that was loaded through this method, then that object is returned
     *
     * @param filePath java.lang.String
     * @return Properties
     */
    public static Properties loadProperties(String filePath) {
        // May return null when the reread fails, even if an older copy is still cached.
        if (isChange(filePath))
            return readProperties(filePath);
        else
            return (Properties) propertiesStore.get(filePath);
    }

    /**
     * Load properties file. Return Properties loaded. In case of occurrence of error, returns null
     *
     * @param filePath java.lang.String
     * @return Properties
     */
    private static Properties readProperties(String filePath) {
        try {
            File f = new File(filePath);
            if (!f.exists() || !f.isFile()) {
                Logger.error("", "", "property",
                        new StringBuffer("환경설정 파일이 존재하지 않습니다. 파일명 : ").append(filePath).toString());
                return null;
            }

            FileInputStream fi = new FileInputStream(f);
            Properties pro = new INIProperties();
            pro.load(fi);
            fi.close();

            // The cache entry and its timestamp are written only after a successful load, so a
            // failed read leaves the previous entry in place.
            propertiesTime.put(filePath, new Long(f.lastModified()));
            propertiesStore.put(filePath, pro);

            return pro;
        } catch (Exception ex) {
            Logger.error("", "", "property",
                    new StringBuffer("환경설정 파일을 로드하는 도중 오류가 발생했습니다. 파일명 : ").append(filePath).append(", 상세정보 : ").append(Util.getTraceString(ex)).toString());
        }

        return null;
    }
}
