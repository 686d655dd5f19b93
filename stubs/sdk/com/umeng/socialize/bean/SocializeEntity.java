// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the share entity passed to listeners (a type only).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
