/*
 * Records microphone audio as AMR narrow-band into a given file through one shared MediaRecorder,
 * and tracks its phase in a small enum. startRecording replaces any earlier recorder, configures
 * and starts a new one, and falls back to Released if any step throws. stopRecording ends a
 * recording but keeps the recorder until release frees it. Callers read getState to learn whether
 * recording actually began.
 */
package com.obtezo.zuoyeshenqi.afanti.audio;

import android.media.MediaRecorder;

import unnamed.AppLog;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    public enum RecorderState {
        Initial,

        Prepared,

        Recording,

        Released
    }

    static class InstanceHolder{
        static AudioRecorder INSTANCE = new AudioRecorder();
    }

    public  static AudioRecorder getInstance(){
        return InstanceHolder.INSTANCE;
    }


    private MediaRecorder recorder = null;

    /**
     * Released means no usable recorder. Initial covers both a freshly created recorder and one
     * that stopRecording has stopped.
     */
    private volatile RecorderState state = RecorderState.Released;

    public RecorderState getState() {
        return state;
    }

    private AudioRecorder() {
    }

    /**
     * 开始录音.
     *
     * TODO 将录音时间储存到audio中.
     * **/
    public void startRecording(String filePath){


        // A leftover recorder is freed before a new one replaces it.
        if(recorder!=null && state!=RecorderState.Released){
            recorder.release();
        }
        AppLog.logDebug(TAG,"AudioManager record file path: " + filePath);

        recorder = new MediaRecorder();
        state = RecorderState.Initial;

        // The calls run in the order MediaRecorder requires: audio source, output format, output
        // file, encoder, prepare, start. state advances as each stage succeeds.
        try{
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            state = RecorderState.Prepared;
            recorder.start();
            state = RecorderState.Recording;

        }catch (Exception e){
            // A failure at any stage, for example no microphone access, leaves no recorder running
            // and state Released.
            recorder.reset();
            recorder.release();
            state = RecorderState.Released;
            AppLog.logVerbose(TAG, "Record prepare error : " + state + " Detail : " + e);
        }

    }

    public void release(){
        if(recorder!=null){
            // A recorder still in Initial is released without reset(). One already Released is
            // left as is. Any other state is reset first.
            if(recorder != null && state == RecorderState.Initial){
                recorder.release();
            }else if(state != RecorderState.Released){
                recorder.reset();
                recorder.release();
            }

            state = RecorderState.Released;
            recorder = null;
            AppLog.logDebug(TAG, "Recorder release.");
        }
    }

    public void stopRecording(){
        if(state==RecorderState.Recording){
            try {
                recorder.stop();
            }catch (Throwable e){
                // Do nothing.
            }

            // state moves on even if stop threw. Initial here makes a later release free the
            // recorder without calling reset.
            state = RecorderState.Initial;
            AppLog.logDebug(TAG, "Recorder stop.");
        }
    }
}
