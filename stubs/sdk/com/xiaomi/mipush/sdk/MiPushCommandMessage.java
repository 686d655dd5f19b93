// Stand-in for the Xiaomi MiPush command result com.xiaomi.mipush.sdk.MiPushCommandMessage (vendor
// SDK, not served): the result code (0 = success) and the command arguments (register: the reg id).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private long resultCode;
    private List<String> commandArguments;

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public void setCommandArguments(List<String> commandArguments) {
        this.commandArguments = commandArguments;
    }
}
