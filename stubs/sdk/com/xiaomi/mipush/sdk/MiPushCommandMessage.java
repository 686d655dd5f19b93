// Stand-in for a Xiaomi push command result (vendor SDK, not served).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private List<String> commandArguments;
    private long resultCode;

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
