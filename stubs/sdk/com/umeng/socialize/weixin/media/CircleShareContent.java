// Stand-in for the Umeng social share SDK 4.x/5.x (not served): share content for one channel.
package com.umeng.socialize.weixin.media;

public class CircleShareContent extends com.umeng.socialize.media.BaseShareContent {
}
