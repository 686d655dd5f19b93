// Stand-in for the Gensee screen-share callback (vendor SDK, not served).
package com.gensee.callback;

public interface IAsCallBack {
    void onAsJoinConfirm(boolean ret);
    void onAsBegin(long owner);
    void onAsEnd();
    void onAsData(byte[] data, int width, int height);
}
