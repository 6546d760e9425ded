/*
 * At construction, picks the first camera that reports a flash and switches its torch through
 * CameraManager. torchOn is only a volatile flag that a flashing loop on another thread can read.
 * Setting it does not touch the light, and turnOn and turnOff do not change it.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The camera torch, switched through CameraManager (API 23 and up). torchOn is the wanted state
 * that a flashing pattern runs on; turnOn and turnOff switch the light itself. Without a camera
 * that has a flash, the switches do nothing.
 */
public class Flashlight {
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * volatile, so a change made on one thread is seen straight away by a loop running on another.
     */
    private volatile boolean torchOn;

    public Flashlight(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean hasFlash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(hasFlash)) {
                    cameraId = id;
                    // Stopping at the first match means later flash cameras are never used.
                    break;
                }
            }
        } catch (CameraAccessException e) {
            // With no flash camera, or a failed query, cameraId stays null and every switch
            // returns early.
            cameraId = null;
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    public void turnOn() {
        setTorchMode(true);
    }

    public void turnOff() {
        setTorchMode(false);
    }

    private void setTorchMode(boolean enabled) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, enabled);
        } catch (CameraAccessException e) {
            // The camera is in use by another app; this step of the pattern is skipped.
        }
    }
}
