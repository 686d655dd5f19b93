// Stand-in for a Xiaomi push message (vendor SDK, not served).
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public String getContent() {
        return content;
    }
}
