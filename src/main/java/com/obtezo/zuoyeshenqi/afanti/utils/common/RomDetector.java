/*
 * Sorts the device's system build into one of four Rom values, computing it once at class load
 * into CURRENT_ROM. detectRom reads build.prop from the system root directory and tests vendor
 * property keys in a fixed order: MIUI keys, then EMUI keys, then a "flyme" substring in the
 * display id. It reads the display id through reflection on android.os.SystemProperties. If
 * reading the file throws, it falls back to Build.BRAND and then to Build.MODEL patterns, and
 * anything unmatched becomes OTHER.
 */
package com.obtezo.zuoyeshenqi.afanti.utils.common;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class RomDetector {

    private static final String PROP_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String PROP_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String PROP_MIUI_STORAGE = "ro.miui.internal.storage";

    private static final String PROP_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String PROP_EMUI_VERSION = "ro.build.version.emui";
    private static final String PROP_HW_SYSTEM_VERSION = "ro.confg.hw_systemversion";

    /**
     * Set during class initialisation, so build.prop is read on first use of RomDetector; calling
     * detectRom again recomputes the value without updating this field.
     */
    public static final Rom CURRENT_ROM = detectRom();

    public static Rom detectRom() {
        try {
            Properties prop = new Properties();
            File file = new File(Environment.getRootDirectory(), "build.prop");
            prop.load(new FileInputStream(file));

            // A key counts as present even with an empty value, because only null means absent.
            // MIUI keys are tested before EMUI keys, so a file holding both yields MIUI.
            if (prop.getProperty(PROP_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(PROP_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(PROP_MIUI_STORAGE, null) != null) {
                return Rom.MIUI;
            } else if (prop.getProperty(PROP_EMUI_API_LEVEL, null) != null
                    || prop.getProperty(PROP_EMUI_VERSION, null) != null
                    || prop.getProperty(PROP_HW_SYSTEM_VERSION, null) != null) {
                return Rom.EMUI;
            } else {
                // If the display id lacks "flyme", control leaves the try block and reaches the
                // final OTHER return.
                String displayVersion = getDisplayVersion();
                if (displayVersion.toLowerCase().contains("flyme")) {
                    return Rom.FLYME;
                }
            }
        } catch (Throwable e) {
            // build.prop unreadable: fall back to brand and model
            if (Build.BRAND != null) {
                // Brand matching ignores case; an unlisted brand falls through to the model checks
                // instead of returning.
                switch (Build.BRAND.toLowerCase()) {
                    case "huawei":
                        return Rom.EMUI;
                    case "xiaomi":
                        return Rom.MIUI;
                    case "meizu":
                        return Rom.FLYME;
                }
            }

            if (Build.MODEL == null) {
                return Rom.OTHER;
            }

            String model = Build.MODEL.toLowerCase();
            if (TextUtils.isEmpty(model)) {
                return Rom.OTHER;
            } else if (model.startsWith("mi ") || model.startsWith("redmi") || model.startsWith("hm ")) {
                return Rom.MIUI;
            } else if (model.contains("huawei")) {
                return Rom.EMUI;
            }
        }
        return Rom.OTHER;
    }

    /**
     * && binds tighter than ||, so this is true when the model starts with one of the three
     * case-sensitive prefixes, or when Build.USER equals "koridy" whatever the model is.
     */
    public static boolean isKoridy() {
        return !TextUtils.isEmpty(Build.MODEL)
                && (Build.MODEL.startsWith("KORIDY")||Build.MODEL.startsWith("KYD-")||Build.MODEL.startsWith("kimi"))
                || TextUtils.equals(Build.USER, "koridy");
    }

    private static String getDisplayVersion() {
        return getSystemProperty("ro.build.display.id", "");
    }

    /**
     * Reflection is needed because SystemProperties is hidden from the public SDK; any failure to
     * find or invoke get leaves defaultValue as the result, and the class object passed as
     * receiver is ignored for this static method.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class, String.class);
            value = (String) method.invoke(clz, key, defaultValue);
        } catch (Exception ignored) {
        }
        return value;
    }

    public enum Rom {
        MIUI, EMUI, FLYME, OTHER
    }
}
