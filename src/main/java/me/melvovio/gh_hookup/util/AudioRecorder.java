package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioRecorder {

    private String lastRecording;
    private MediaRecorder recorder;
    private final String path;

    private boolean isRecording = false;
    private MediaPlayer mp;

    private long startHTime = 0L;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;


    private Handler mHandler = new Handler();

    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Elapsed time since startTimer(), plus any time already carried in timeSwapBuff.
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            mHandler.postDelayed(this, 100);
        }
    };

    public AudioRecorder(Context context) {
        path = FileUtil.getAudioRecordingLocation(context).getAbsolutePath();
    }

    public void start() throws IOException {
        String file = new File(path, getFilename()).getAbsolutePath();
        // Set before prepare(), so cancel() can still delete the file when start() throws.
        lastRecording = file;
        // A released recorder cannot be set up again, so each recording gets a new one.
        // MediaRecorder needs the audio source before the output format, and the format before the
        // encoder and file; prepare() must come before start().
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file);
        recorder.prepare();
        recorder.start();
        isRecording = true;
        startTimer();
    }

    private void startTimer(){
        startHTime = SystemClock.uptimeMillis();
        timeInMilliseconds = 0L;
        timeSwapBuff = 0L;
        updatedTime = 0L;
        mHandler.postDelayed(updateTimerThread, 0);
    }

    private void stopTimer(){
        // updatedTime keeps its last value after the callback is removed, so hasMinimumLength()
        // still works after stop().
        timeSwapBuff += timeInMilliseconds;
        mHandler.removeCallbacks(updateTimerThread);
    }

    public void cancel() {
        stop();
        stopTimer();
        if (lastRecording != null) {
            File file = new File(lastRecording);
            if (!file.exists() || !file.delete()) {
                Log.e("onRecordingStop", "Could not delete " + file.getAbsolutePath());
            }
        }
        lastRecording = null;
    }

    public boolean hasMinimumLength() {
        File file = getLastRecording();
        if (file == null) return false;
        // Integer division: 999 ms gives 0 and fails, 1000 ms gives 1 and passes. It is false
        // after cancel() because lastRecording is cleared.
        return ((updatedTime / 1000L) >= 1);
    }

    public void stop() {
        // stop() throws when no audio was recorded yet (stopped right after start()); the file it
        // leaves is not playable and is deleted. The recorder is still released and the flag and
        // timer are still reset.
        if (!isRecording()) return;
        try {
            recorder.stop();
        } catch (Exception e) {
            new File(lastRecording).delete();
        }
        recorder.release();
        isRecording = false;
        stopTimer();
    }

    private boolean isRecording() {
        return isRecording;
    }

    private String getFilename() {
        // Whole seconds since the epoch, so two recordings started in the same second share a
        // name.
        return (new Date().getTime() / 1000) + ".3gp";
    }

    public File getLastRecording() {
        if (lastRecording == null) return null;
        return new File(lastRecording);
    }
}
