/*
 * Serializable reminder holding three public strings: a message, button text and a recharge URL.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class PackageRemind implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String message;
    
    public String button;
    
    public String recharge_url;
}
