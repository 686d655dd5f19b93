// Stand-in for the Gensee live/VOD SDK task callback (vendor SDK, not served).
package com.gensee.taskret;

public interface OnTaskRet {
    void onTaskRet(boolean success, int code, String msg);
}
