package com.obtezo.zuoyeshenqi.afanti.utils;

public class Code {
    static {
        // Runs once when the class is first loaded; without this library every native method below
        // throws UnsatisfiedLinkError.
        System.loadLibrary("afantinative");
    }

    public native String DD(String s);
    public native String getA(long d, String str1, String str2,
            String str4);
    public native String getB(long d, String str1, String str2, String str3,
            String str4);
    public native String getC(long d, String str1, String str2, String str3,
            String str4, String str5);
    public native String getAllSign(String Version, int timestamp);
}
