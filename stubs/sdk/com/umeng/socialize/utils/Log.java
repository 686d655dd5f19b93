// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the SDK's log switch.
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = false;
}
