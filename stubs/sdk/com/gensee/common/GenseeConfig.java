// Stand-in for the Gensee SDK global settings (vendor SDK, not served).
package com.gensee.common;

public class GenseeConfig {
    public static boolean thirdCertificationAuth = false;
}
