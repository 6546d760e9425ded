/*
 * Drives the phone's own alarm outputs for one tag: a looping MediaPlayer on the alarm stream,
 * pattern vibration through a Vibrator held in a static field, a notification ringtone for short
 * alerts, and a flashing torch on API 23+ phones with a front camera. startAlarm starts whichever
 * outputs are requested and records the result in sounding and alarming. Those flags then block
 * further starts until stopAlarm or playShortAlert clears alarming. stopAlarm tears down the
 * player, vibration and torch and reports to the ActionListener with the alarm id. applyRingAction
 * keeps a separate tagRinging flag, which restartAlarm, playShortAlert and stopAlarm reset to
 * false.
 */
package com.valrolio.rtrivr2.domain;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.valrolio.rtrivr2.util.Flashlight;

/**
 * Handles local alarm sounds, vibration and flashlight alerts.
 *
 */
public class AlarmNotifier {

    // Find phone: the tag's button asks the phone to ring. Separation: the alarm as the tag's
    // settings say, also once its delay has passed. Location alert: left a reminder's place
    // without the tag, sound and vibration whatever the settings say.
    public static int MODE_FIND_PHONE = 0;
    public static int MODE_SEPARATION = 1;
    public static int MODE_LOCATION_ALERT = 3;

    /**
     * These are the only codes applyRingAction acts on; any other value leaves tagRinging
     * unchanged.
     */
    public static int ACTION_OFF = 0;
    public static int ACTION_TOGGLE = 1;
    public static int ACTION_ON = 2;
    /**
     * Ringing the tag from the phone switches it on and off in turn.
     */
    public static int ALARM_RING = ACTION_TOGGLE;

    /**
     * Receives the alarm id given to the constructor whenever stopAlarm reports a change. With the
     * helpers shown that is every stopAlarm call, since stopVibrating returns true in both
     * branches.
     */
    public interface ActionListener{
        void onAction(int alarmId);
    }

    /**
     * Counts the cameras and compares each one's facing with the wanted one, reusing a single
     * CameraInfo. Below API 9 (Gingerbread) these Camera calls don't exist, so it answers false
     * without calling them.
     */
    private boolean hasCameraFacing(int facing) {
        if(getSdkVersion()< Build.VERSION_CODES.GINGERBREAD){
            return false;
        }
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i = 0; i<cameras;i++){
            Camera.getCameraInfo(i,info);
            if(facing==info.facing){
                return true;
            }
        }
        return false;
    }

    /**
     * The last looping choice passed to startAlarm or restartAlarm. startTorch reads it to decide
     * whether to flash.
     */
    private boolean loopAlarm;

    /**
     * startAlarm still returns early while alarming is set, so this only has an effect after
     * stopAlarm or playShortAlert.
     */
    public void restartAlarm(String soundURIString, boolean playSound, boolean playVibration, boolean maxVolume, boolean loopAlarm) {
        // Resets the tag-ring toggle, so the next ACTION_TOGGLE turns ringing on again.
        tagRinging = false;
        this.loopAlarm = loopAlarm;
        startAlarm(soundURIString, playSound, playVibration, maxVolume, this.loopAlarm);
    }

    /**
     * Clears alarming without stopping mediaPlayer. ring(false) leaves a playing ringtone alone,
     * while vibrateOnce cancels any vibration first.
     */
    public void playShortAlert(boolean playRing, boolean vibrate) {
        tagRinging = false;
        ring(playRing);
        vibrateOnce(vibrate);
        setAlarming(false);
    }

    public boolean stopAlarm() {
        // Taken before any flag is cleared. The return value tells whether the last start
        // requested sound, not whether sound is still audible.
        boolean wasSounding = isSounding();
        tagRinging = false;
        setAlarming(false);
        // The non-short-circuit | makes both stopPlayer and stopVibrating run even when the first
        // returns true. With || a playing player would leave the vibration running.
        boolean changed = stopPlayer() | stopVibrating();
        if(changed && listener != null){
            listener.onAction(alarmId);
        }
        setSounding(false);
        // The torch is handled last; releaseTorch acts only while the torch reports itself on.
        releaseTorch();
        return wasSounding;
    }

    /**
     * Runs the flash pattern on its own thread so the 50 ms sleeps don't block the caller.
     * startTorch starts it, and it ends once torch.isTorchOn() is false.
     */
    class FlashPatternThread extends Thread{
        @Override
        public void run() {
            while(torch.isTorchOn()){
                // '0' turns the torch off, '1' turns it on, one step every 50 ms
                String pattern = "010101000001010100000101010000010101000001010100000101010000";
                // One pass is 60 steps of 50 ms, about 3 seconds. The outer while repeats passes
                // while the torch stays on.
                for(int i = 0; i<pattern.length();i++){
                    if(pattern.charAt(i) =='0'){
                        torch.turnOff();
                    } else {
                        torch.turnOn();
                    }
                    // An interrupt from releaseTorch is caught and printed here, so it doesn't end
                    // the loop by itself. The isTorchOn check below does that within one step, and
                    // it leaves the torch off.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(!torch.isTorchOn()){
                        torch.turnOff();
                        return;
                    }
                }
            }

        }
    }

    public void setAlarming(boolean alarming) {
        this.alarming = alarming;
    }

    /**
     * Updates the tag-ring flag and returns it. Example: starting from false, ACTION_TOGGLE gives
     * true and a second ACTION_TOGGLE gives false. ACTION_ON then gives true whatever the flag was
     * before.
     */
    public boolean applyRingAction(int action){
        if(action== ACTION_OFF){
            tagRinging = false;
        } else if(action== ACTION_TOGGLE){
            if(tagRinging){
                tagRinging = false;
            } else {
                tagRinging = true;
            }
        } else if(action== ACTION_ON){
            tagRinging = true;
        }
        return tagRinging;
    }

    private Flashlight torch;
    /**
     * Vibrator patterns alternate off and on durations in ms, starting with a delay. Here that is
     * wait 10, buzz 100, wait 20, buzz 200, and vibrateOnce plays it once.
     */
    private long[] singleVibratePattern = new long[]{10,100,20,200};
    /**
     * Wait 100, buzz 10, wait 100, buzz 1000. vibrate repeats this from index 0 until it is
     * cancelled.
     */
    private long[] vibratePattern = new long[]{100,10,100,1000};
    private FlashPatternThread flashThread;
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    private int alarmId;
    private boolean sounding;
    private boolean alarming;
    private boolean tagRinging;
    /**
     * Static, so all AlarmNotifier instances share one active vibration. Starting or stopping
     * vibration in any instance cancels the vibration another instance started.
     */
    private static Vibrator vibrator;
    /**
     * May be null; stopAlarm checks for that before calling it.
     */
    private ActionListener listener;
    Context context;

    public AlarmNotifier(Context context, int alarmId, ActionListener alarmListener){

        this.context = context;
        this.alarmId = alarmId;
        this.listener = alarmListener;
        sounding = false;
        alarming = false;
        tagRinging = false;
        loopAlarm = false;
        // Only API 23+ phones with a front-facing camera get a torch. Elsewhere torch stays null,
        // and startTorch and releaseTorch do nothing.
        if(getSdkVersion()>=Build.VERSION_CODES.M&&hasCamera()){
            torch = new Flashlight(context);
        }

    }

    /**
     * Cancels and drops any current vibration first, so a call with false simply stops it. With
     * true it fetches the system Vibrator and loops vibratePattern. The return value feeds
     * alarming in startAlarm.
     */
    private boolean vibrate(boolean repeat) {
        if(!(vibrator==null)){
            vibrator.cancel();
            vibrator = null;
        }
        if(repeat){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibratePattern, 0);
            return true;
        }
        return false;
    }

    /**
     * With play false this returns before touching an already playing ringtone.
     */
    private boolean ring(boolean play){
        if(!play){
            return false;
        }
        // A ringtone from an earlier call is stopped and replaced by a fresh one, so back-to-back
        // alerts never overlap.
        if(!(ringtone==null)){
            ringtone.stop();
            ringtone = null;
        }
        if(ringtone==null){
            configureRingtone(context);
        }
        if(ringtone==null){
            return false;
        }
        ringtone.play();
        return true;
    }

    /**
     * Returns true only if the player was playing; an idle player is still released and dropped.
     */
    private boolean stopPlayer() {
        if(!(mediaPlayer==null)){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                return true;
            } else if (!(mediaPlayer==null)) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if(mediaPlayer==null){
            mediaPlayer = null;
        }
        return false;
    }

    public boolean isAlarming() {
        return alarming;
    }

    public boolean isTagRinging() {
        return tagRinging;
    }

    /**
     * True while this notifier's alarm sound is playing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Returns true whether or not a vibration was running, unlike stopPlayer, which reports only a
     * real stop.
     */
    private boolean stopVibrating(){
        if(!(vibrator==null)){
            vibrator.cancel();
            vibrator = null;
        } else { return true;}
        return true;
    }

    private int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public void setSounding(boolean sounding) {
        this.sounding = sounding;
    }

    public boolean isSounding() {
        return sounding;
    }

    private Uri getDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    }

    private boolean hasCamera(){
        return hasFrontCamera();
    }

    private boolean hasFrontCamera(){
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Calls setTorchOn(false) before interrupting FlashPatternThread, whose loop runs only while
     * isTorchOn() is true. Dropping flashThread lets the next startTorch start a new thread. The
     * final turnOff leaves the light dark even if the thread stopped on a lit step.
     */
    private void releaseTorch() {
        if(torch != null){
            if(torch.isTorchOn()){
                torch.setTorchOn(false);
                if(flashThread!=null){
                    flashThread.interrupt();
                    flashThread = null;
                }
                torch.turnOff();
            }
        }

    }

    /**
     * alarming becomes true once sound or vibration starts, so repeated calls do nothing until a
     * stop method clears it.
     */
    public void startAlarm(String soundURIString, boolean playSound, boolean playVibration, boolean maxVolume, boolean loopAlarm) {
        if(alarming){
            return;
        }
        this.loopAlarm = loopAlarm;
        // sounding is true exactly when sound was requested, whether or not playback succeeds.
        setSounding(playIfEnabled(soundURIString, playSound, maxVolume));
        setAlarming(isSounding());
        // alarming starts from the sound result and is then ORed with the vibration result, so
        // either output alone marks the alarm active.
        boolean continuing = vibrate(playVibration);
        setAlarming(alarming | continuing);
        // The torch depends only on the loop flag, not on alarming, so it can flash even when
        // neither sound nor vibration was requested.
        startTorch(this.loopAlarm);
    }

    private boolean playIfEnabled(String soundURIString, boolean playSound, boolean maxVolume) {
        boolean sounding = false;
        if(playSound){
            playSound(soundURIString,maxVolume);
            sounding = true;
        }
        return sounding;
    }

    /**
     * Only looping alarms flash. An existing flashThread is kept, so repeated calls never start a
     * second thread.
     */
    private void startTorch(boolean loopAlarm) {
        if(torch != null){
            if(loopAlarm){
                torch.setTorchOn(true);
                if(flashThread == null){
                    flashThread = new FlashPatternThread();
                    flashThread.start();
                }
            }
        }
    }

    private void playSound(String soundURIString, boolean maxVolume) {
        // Releases any earlier player the same way stopPlayer does, so each call plays through a
        // brand-new MediaPlayer.
        if(!(mediaPlayer==null)){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } else if (!(mediaPlayer==null)) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if(mediaPlayer==null){
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        Uri ringtoneWanted = Uri.parse(soundURIString);

        // If the requested URI can't be set, the player is reset and the default ringtone URI is
        // tried. If that also fails, the error is dropped, and the prepare below then fails and is
        // caught.
        try {
            mediaPlayer.setDataSource(context,ringtoneWanted);
        } catch (Exception e){
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context,getDefaultRingtoneUri());
            } catch (Exception ignored) {}
        }

        boolean streamTypeSet = true;
        // With maxVolume, the alarm stream is set to its maximum when it is below it and is then
        // raised one more step, both times with the system's volume feedback sound. Errors from
        // either call are ignored, so playback goes on at whatever volume the stream has.
        if(maxVolume){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if(maxAlarmVolume!=audioManager.getStreamVolume(AudioManager.STREAM_ALARM)){
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarmVolume, AudioManager.FLAG_PLAY_SOUND);
                } catch (Exception e) {}
            }
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {}
        }
        // Stream type and looping are tried twice. streamTypeSet ends false only when both tries
        // throw, and then nothing is prepared or started. Looping keeps the sound going until
        // stopPlayer.
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                streamTypeSet = true;
            } catch (Exception retryError) {
                streamTypeSet = false;
            }
        }
        // prepare and start get one retry. If the retry also fails, the player is left unstarted
        // and isPlaying reports false.
        if(streamTypeSet){
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception retryError) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the notification sound, unlike the ringtone fallback in playSound. setAudioAttributes
     * exists from API 21, and the annotation only silences the lint check. Without a notification
     * sound ringtone stays null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureRingtone(Context context) {
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        if (ringtone != null) ringtone.setAudioAttributes(attributes);
    }

    /**
     * The repeat index -1 plays singleVibratePattern once, as the name says.
     */
    private boolean vibrateOnce(boolean vibrate) {
        // Cancels any running vibration first, which also ends a looping alarm vibration that
        // vibrate(true) started in any instance.
        if(!(vibrator==null)){
            vibrator.cancel();
            vibrator = null;
        }
        if(vibrate){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(singleVibratePattern, -1);
            return true;
        }
        return false;
    }

}
