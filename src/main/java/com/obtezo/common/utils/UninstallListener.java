/*
 * Loads the uninstall-jni native library on class load and exposes its listen entry point.
 */
package com.obtezo.common.utils;

public class UninstallListener
{
    static {
        System.loadLibrary("uninstall-jni");
    }

    public static native void listen();
}
