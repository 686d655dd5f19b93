// Stand-in for the Xiaomi MiPush message com.xiaomi.mipush.sdk.MiPushMessage (vendor SDK, not
// served): the message body only.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
