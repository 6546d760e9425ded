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

    public static int MODE_NONE = 0;
    public static int MODE_SINGLE = 1;
    public static int MODE_TRIPLE = 3;
    /**
     * Left a reminder's place without the tag: sound and vibration, whatever the settings say.
     */
    public static int LOCATION_ALERT = MODE_TRIPLE;
    /**
     * The separation alarm once its delay has passed, the same as without a delay.
     */
    public static int DEFAULT_MODE = MODE_SINGLE;

    /**
     * These are the only codes applyFlashAction acts on; any other value leaves flashing
     * unchanged.
     */
    public static int ACTION_OFF = 0;
    public static int ACTION_TOGGLE = 1;
    public static int ACTION_ON = 2;
    /**
     * Ringing the tag from the phone switches it on and off in turn.
     */
    public static int ALARM_RING = ACTION_TOGGLE;

    public interface ActionListener{
        void onAction(int alarmId);
    }

    /**
     * Camera.getNumberOfCameras and getCameraInfo need API 9, so older releases report no camera.
     */
    private boolean hasCameraFacing(int facing) {
        if(getSdkVersion()< 9){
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

    private boolean loopAlarm;

    /**
     * startAlarm still returns early while disabled is set, so this only has an effect after
     * stopAlarm or stopAlarmOutputs.
     */
    public void restartAlarm(String soundPath, boolean useSound, boolean useVibrate, boolean useMaxVolume, boolean loopAlarm) {
        flashing = false;
        this.loopAlarm = loopAlarm;
        startAlarm(soundPath, useSound, useVibrate, useMaxVolume, this.loopAlarm);
    }

    /**
     * Clears disabled without stopping mediaPlayer. ring(false) leaves a playing ringtone alone,
     * while vibrateRepeating cancels any vibration first.
     */
    public void stopAlarmOutputs(boolean playRing, boolean playAlarm) {
        flashing = false;
        ring(playRing);
        vibrateRepeating(playAlarm);
        setDisabled(false);
    }

    public boolean stopAlarm() {
        boolean wasSilent = isSilent();
        flashing = false;
        setDisabled(false);
        // The non-short-circuit | makes both the player and the vibrator stop. stopVibrating
        // always returns true, so the listener fires whenever one is set.
        boolean changed = stopPlayer() | stopVibrating();
        if(changed && listener != null){
            listener.onAction(alarmId);
        }
        setSilent(false);
        releaseTorch();
        return wasSilent;
    }

    class FlashPatternThread extends Thread{
        @Override
        public void run() {
            // Each pass over the 60-step pattern takes 60 × 50 ms = 3 s. Checking the torch after
            // every step ends the thread within one step once it is switched off.
            while(torch.isTorchOn()){
                // '0' turns the torch off, '1' turns it on, one step every 50 ms
                String pattern = "010101000001010100000101010000010101000001010100000101010000";
                for(int i = 0; i<pattern.length();i++){
                    if(pattern.charAt(i) =='0'){
                        torch.turnOff();
                    } else {
                        torch.turnOn();
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // The interrupt sent by releaseTorch lands here. The loop exits through
                        // the isTorchOn check, because setTorchOn(false) runs before the
                        // interrupt.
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

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Only changes the flag and returns its new value; the torch itself is not touched.
     */
    public boolean applyFlashAction(int action){
        if(action== ACTION_OFF){
            flashing = false;
        } else if(action== ACTION_TOGGLE){
            if(flashing){
                flashing = false;
            } else {
                flashing = true;
            }
        } else if(action== ACTION_ON){
            flashing = true;
        }
        return flashing;
    }

    private Flashlight torch;
    /**
     * Android reads these as alternating wait/vibrate times in ms. The single pattern lasts
     * 10+100+20+200 = 330 ms; the repeating one loops every 100+10+100+1000 = 1210 ms.
     */
    private long[] singleVibratePattern = new long[]{10,100,20,200};
    private long[] vibratePattern = new long[]{100,10,100,1000};
    private FlashPatternThread ringThread;
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    private int alarmId;
    private boolean silent;
    private boolean disabled;
    private boolean flashing;
    /**
     * Static, so every AlarmNotifier shares one vibrator, and cancelling from one instance stops
     * another's vibration.
     */
    private static Vibrator vibrator;
    private ActionListener listener;
    Context context;

    public AlarmNotifier(Context context, int alarmId, ActionListener alarmListener){

        this.context = context;
        this.alarmId = alarmId;
        this.listener = alarmListener;
        silent = false;
        disabled = false;
        flashing = false;
        loopAlarm = false;
        // torch stays null below API 23 or without a front camera, and every torch step is then
        // skipped.
        if(getSdkVersion()>=23&&hasCamera()){
            torch = new Flashlight(context);
        }

    }

    /**
     * Cancels any running vibration first. The repeat index 0 loops the pattern until cancel; the
     * return value tells whether it started.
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
     * With repeat false this returns before touching an already playing ringtone.
     */
    private boolean ring(boolean repeat){
        if(!repeat){
            return false;
        }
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

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isFlashing() {
        return flashing;
    }

    /**
     * True while this notifier's alarm sound is playing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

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

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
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

    private void releaseTorch() {
        if(torch != null){
            if(torch.isTorchOn()){
                torch.setTorchOn(false);
                if(ringThread!=null){
                    ringThread.interrupt();
                    ringThread = null;
                }
                torch.turnOff();
            }
        }

    }

    /**
     * disabled becomes true once sound or vibration starts, so repeated calls do nothing until a
     * stop method clears it.
     */
    public void startAlarm(String soundURIString, boolean playSound, boolean playVibration, boolean maxVolume, boolean loopAlarm) {
        if(disabled){
            return;
        }
        this.loopAlarm = loopAlarm;
        // silent is true exactly when sound was requested, whether or not playback succeeds.
        setSilent(playIfEnabled(soundURIString, playSound, maxVolume));
        setDisabled(isSilent());
        boolean continuing = vibrate(playVibration);
        setDisabled(disabled | continuing);
        startTorch(this.loopAlarm);
    }

    private boolean playIfEnabled(String soundURIString, boolean playSound, boolean maxVolume) {
        boolean isSilent = false;
        if(playSound){
            playSound(soundURIString,maxVolume);
            isSilent = true;
        }
        return isSilent;
    }

    /**
     * Flashes only for looping alarms, and never starts a second pattern thread while one is held.
     */
    private void startTorch(boolean loopAlarm) {
        if(torch != null){
            if(loopAlarm){
                torch.setTorchOn(true);
                if(ringThread == null){
                    ringThread = new FlashPatternThread();
                    ringThread.start();
                }
            }
        }
    }

    /**
     * Any earlier player is released first. A data source that can't be set falls back to the
     * default ringtone.
     */
    private void playSound(String soundURIString, boolean maxVolume) {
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

        try {
            mediaPlayer.setDataSource(context,ringtoneWanted);
        } catch (Exception e){
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context,getDefaultRingtoneUri());
            } catch (Exception e1) {}
        }

        boolean setStreamVolume = true;
        // Volume failures are swallowed so the alarm still plays at the current volume.
        if(maxVolume){
            AudioManager audMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxalarmCurrent = audMan.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if(maxalarmCurrent!=audMan.getStreamVolume(AudioManager.STREAM_ALARM)){
                try {
                    audMan.setStreamVolume(AudioManager.STREAM_ALARM, maxalarmCurrent, AudioManager.FLAG_PLAY_SOUND);
                } catch (Exception e) {}
            }
            try {
                audMan.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {}
        }
        try {
            // The stream type only applies if set before prepare, which is why it comes first.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                setStreamVolume = true;
            } catch (Exception e1) {
                setStreamVolume = false;
            }
        }
        // Skips playback when the stream type could not be set, and retries prepare/start once.
        if(setStreamVolume){
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e1) {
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
        AudioAttributes audAttriBut = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        if (ringtone != null) ringtone.setAudioAttributes(audAttriBut);
    }

    /**
     * The repeat index -1 plays singleVibratePattern once, whatever the name says.
     */
    private boolean vibrateRepeating(boolean playAlarm) {
        if(!(vibrator==null)){
            vibrator.cancel();
            vibrator = null;
        }
        if(playAlarm){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(singleVibratePattern, -1);
            return true;
        }
        return false;
    }

}
