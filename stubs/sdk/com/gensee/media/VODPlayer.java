// Stand-in for the Gensee VOD player (vendor SDK, not served). With no media server, play()
// reports an init failure; the other controls report their state change.
package com.gensee.media;

import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.DocInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

import java.util.List;

public class VODPlayer {
    public interface OnVodPlayListener {
        void onInit(int result, boolean haveVideo, int duration, List<DocInfo> docs);
        void onPlayStop();
        void onPosition(int position);
        void onVideoSize(int position, int width, int height);
        void onPageSize(int position, int width, int height);
        void onAudioLevel(int level);
        void onError(int errCode);
        void onPlayPause();
        void onPlayResume();
        void onSeek(int position);
        void onCaching(boolean caching);
        void onVideoStart();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnVodPlayListener listener;

    public void setGSVideoView(GSVideoView view) {
    }

    public void setGSDocViewGx(GSDocViewGx view) {
    }

    public void play(String vodId, OnVodPlayListener listener, String pwd) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnVodPlayListener l = VODPlayer.this.listener;
                if (l != null) l.onInit(-1, false, 0, null);
            }
        });
    }

    public void pause() {
        if (listener != null) listener.onPlayPause();
    }

    public void resume() {
        if (listener != null) listener.onPlayResume();
    }

    public void stop() {
        if (listener != null) listener.onPlayStop();
    }

    public void release() {
        listener = null;
    }

    public void seekTo(int position) {
        if (listener != null) listener.onSeek(position);
    }
}
