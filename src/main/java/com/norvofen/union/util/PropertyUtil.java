/*
 * Reads string settings from a properties file in the app's assets. The file is loaded on the
 * first successful call and kept in a static field for later calls.
 */
package com.norvofen.union.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertyUtil {

    private static final String CONFIG_FILE = "norvofen_config.properties";

    private static Properties sConfig; // assets中的配置文件，读取一次

    // 从assets中的配置文件读取key对应的值，没有时返回def
    public static synchronized String getConfig(Context context, String key, String def) {
        // Synchronized, so only one thread loads the file. If opening or reading fails, nothing is
        // cached and def is returned, so the next call tries the file again.
        if (sConfig == null) {
            Properties config = new Properties();
            try {
                InputStream in = context.getAssets().open(CONFIG_FILE);
                try {
                    // Read through a UTF-8 Reader instead of Properties' ISO-8859-1 stream
                    // loading, so Chinese values come in as written.
                    config.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
                sConfig = config;
            } catch (IOException e) {
                Log.e("NorvofenAdapter", "读取配置文件失败: " + CONFIG_FILE, e);
                return def;
            }
        }
        return sConfig.getProperty(key, def);
    }
}
