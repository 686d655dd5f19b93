/*
 * Holds one audio clip's remote url, a local cache key and a duration, and loads the clip for
 * playback. loadAudio first asks AudioFileManager for a stored file under filePath. On a miss it
 * queues a ByteArrayRequest on NetworkManager, saves the downloaded bytes under the same key and
 * reports the stored path, or null if the request fails. The key is a FileHasher hash of the url,
 * or of a time-based string for the no-argument constructor. The object is Parcelable, so it can
 * be passed between Android components.
 */
package com.obtezo.zuoyeshenqi.afanti.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.VolleyError;

import unnamed.AppLog;
import unnamed.AudioFileManager;
import unnamed.ByteArrayRequest;
import unnamed.FileHasher;
import unnamed.NetworkManager;
import unnamed.StringResultListener;
import unnamed.VolleyCallbacks;

/**
 * 1. Audio url and file path
 * 2. Load audio
 * 3. Cache audio
 * **/
public class AudioManager implements Parcelable{

    public static final String TAG = "AudioManager";

    /**
     * Remote address fetched on a cache miss. The no-argument constructor sets it from
     * AudioFileManager.getAudioPath instead.
     */
    private String url; //http:xxxx

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Cache key passed to every AudioFileManager call. The url constructor derives it with
     * FileHasher, so a later instance built with the same url looks up the same stored file.
     */
    private String filePath;
    /**
     * Also derives whole seconds by integer division, e.g. 2500 ms gives 2 s. A zero or negative
     * value leaves durationSeconds unchanged, so resetting both needs a separate
     * setDurationSeconds call, as the constructor and clear do.
     */
    public void setDurationMillis(int durationMillis) {
        this.durationMillis = durationMillis;
        if(durationMillis>0){
            this.durationSeconds = durationMillis/1000;
        }
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public void setDurationSeconds(int duration) {
        this.durationSeconds = duration;
    }

    public int getDurationSeconds(){return durationSeconds;}

    private int durationSeconds;

    private int durationMillis;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Same lookup that loadAudio uses to decide whether to download, but with no network fallback.
     */
    public String getCachedContent(){
        return AudioFileManager.getStoredAudioPath(filePath);
    }

    /**
     * Load audio content and pass the local file path to the listener.
     * @param listener result
     * **/
    public void loadAudio(final StringResultListener listener){
        // With no listener the result has nowhere to go, so nothing is looked up or downloaded.
        if(listener==null){
            return;
        }

        String local = AudioFileManager.getStoredAudioPath(filePath);
        if(local==null){
            // Load from the server.
            ByteArrayRequest request = new ByteArrayRequest.Builder()
                    .setUrl(url)
                    .setListener(new VolleyCallbacks.ResponseListener<byte[]>() {
                        // The bytes are saved under filePath and then read back through
                        // getStoredAudioPath. The listener therefore gets the same kind of value as on a
                        // cache hit, and later calls find the cache.
                        @Override
                        public void onResponse(byte[] response) {
                            // Store in local file.
                            AudioFileManager.saveAudio(response, filePath);
                            listener.onStringResult(AudioFileManager.getStoredAudioPath(filePath));
                            AppLog.logDebug(TAG, "Get audio from server.");
                        }
                    })
                    .setErrorListener(new VolleyCallbacks.ErrorListener() {
                        // On a failed request the listener gets null, as for a missing snapshot.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLog.logDebug(TAG, "Get audio from server failed.");
                            listener.onStringResult(null);
                        }
                    })
                    .build();
            // The request runs asynchronously, so loadAudio returns before either callback runs.
            NetworkManager.getInstance().addRequest(request);
        }else{
            // On a cache hit the listener is called synchronously, before loadAudio returns.
            listener.onStringResult(local);
            AppLog.logDebug(TAG, "Get audio from cache : " + local);
        }

    }

    public AudioManager(){
        setFilePath(FileHasher.hash("file://" + String.valueOf(System.currentTimeMillis())));
        setUrl(AudioFileManager.getAudioPath(filePath));
        setDurationMillis(0);
        setDurationSeconds(0);
    }

    /**
     * durationSeconds keeps its default 0 when millis is not positive.
     */
    public AudioManager(String url, int millis) {
        this.url = url;
        this.filePath = FileHasher.hash(url);
        this.durationMillis = millis;
        if(millis>0){
            this.durationSeconds = millis/1000;
        }
    }



    public void clear(){
        this.url = null;
        this.filePath = null;
        setDurationMillis(0);
        setDurationSeconds(0);

        AppLog.logDebug(TAG, "audio clean.");
    }





    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the reads in CREATOR: url, filePath, durationMillis,
        // durationSeconds.
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeInt(durationMillis);
        dest.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioManager> CREATOR = new Parcelable.Creator<AudioManager>() {
        @Override
        public AudioManager createFromParcel(Parcel in) {
            // The no-argument constructor generates a key and url that the following setters
            // replace with the parceled values.
            AudioManager audioManager = new AudioManager();
            audioManager.setUrl(in.readString());
            audioManager.setFilePath(in.readString());
            audioManager.setDurationMillis(in.readInt());
            // Read after setDurationMillis, so the parceled seconds value replaces the one derived
            // from millis.
            audioManager.setDurationSeconds(in.readInt());
            return audioManager;
        }

        @Override
        public AudioManager[] newArray(int size) {
            return new AudioManager[size];
        }
    };
}
