// Stand-in for the Gensee video callback (vendor SDK, not served).
package com.gensee.callback;

import com.gensee.routine.UserInfo;

public interface IVideoCallBack {
    void onVideoJoinConfirm(boolean ret);
    void onVideoCameraAvailiable(boolean available);
    void onVideoCameraOpened();
    void onVideoCameraClosed();
    void onVideoJoin(UserInfo info);
    void onVideoLeave(long userId);
    void onVideoActived(UserInfo info, boolean active);
    void onVideoDisplay(UserInfo info);
    void onVideoUndisplay(long userId);
    void onVideoDataRender(long userId, int width, int height, int format, float aspect, byte[] data);
}
