// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the share channels.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
