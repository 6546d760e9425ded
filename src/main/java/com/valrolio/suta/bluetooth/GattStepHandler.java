/*
 * Runs the transfer as a state machine in which the state names the write or status being awaited.
 * begin() writes the memory type; the tag's ready status leads to the GPIO write; that write's
 * confirmation leads to a block-size write (only when the size changed) and then to the chunks of
 * the block. Write confirmations move from chunk to chunk, block statuses from block to block,
 * then to the end command and the restart. Every step is started by a broadcast passed to
 * handleStep, so only one write is in flight at a time, and every error goes through fail(), which
 * ends the session.
 */
package com.valrolio.suta.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.ota.core.util.UuidConstants;

import com.valrolio.rtrivr2.activity.DeviceListActivity;
import com.valrolio.rtrivr2.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The firmware update of a Dialog tag (SUOTA): step 0 hands the discovered services to the
 * screen, step 1 sends the image from the firmware folder block by block. The tag answers on the
 * control characteristic: 0x10 when it is ready for the image, 0x02 for each block it took and
 * for the end of the transfer, any other value is an error. Progress goes out as
 * "ProgressUpdate" ("progess" in percent, "address"), the end as "ProgressComplete" ("address"),
 * a failure as "ProgressError" ("title", "msg", "device").
 */
public class GattStepHandler extends GattHandler {

    /** SPI flash, image bank 0; then the end-of-transfer and restart commands. */
    private static final int MEMORY_SPI_FLASH = 0x13000000;
    /**
     * Written to the setup characteristic like the memory type, four bytes lowest first through
     * intBytes.
     */
    private static final int END_OF_TRANSFER = 0xFE000000;
    private static final int REBOOT = 0xFD000000;
    /** SPI pins MISO 5, MOSI 6, CS 3, SCK 0. */
    private static final int GPIO_MAP = 0x05060300;

    private static final int STATUS_BLOCK_OK = 0x02;
    private static final int STATUS_IMAGE_STARTED = 0x10;
    /**
     * Accepted in every state without any step following it.
     */
    private static final int STATUS_SERVICE_STARTED = 0x01;

    /**
     * A full block of 240 bytes goes out as twelve 20-byte payload writes, and the tag confirms
     * only once per block.
     */
    private static final int BLOCK_SIZE = 240;
    private static final int CHUNK_SIZE = 20;

    /**
     * Events that do not match the current state are ignored, so late confirmations of an earlier
     * step do nothing.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_MEMORY = 1;
    private static final int STATE_GPIO = 2;
    private static final int STATE_SIZE = 3;
    private static final int STATE_BLOCK = 4;
    private static final int STATE_END = 5;
    private static final int STATE_REBOOT = 6;

    private final DeviceListActivity activity;
    private int state = STATE_IDLE;
    /** The image followed by its check byte (the XOR of all its bytes). */
    private byte[] image;
    /**
     * Bytes of the image the tag has confirmed; this is also the offset where the current block
     * starts.
     */
    private int confirmed;
    private int blockLength;
    /**
     * Block length last written to the size characteristic; 0 forces the size write for the first
     * block.
     */
    private int patchLength;
    /**
     * Bytes of the current block already handed to the payload characteristic.
     */
    private int chunkOffset;

    public GattStepHandler(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleStep(Intent intent) {
        // Defaults to -1 when absent, so event broadcasts fall through to the event branch.
        int step = intent.getIntExtra("step", -1);
        if (step == 0) {
            activity.discoverCharacteristics();
            return;
        }
        if (step == 1) {
            begin();
            return;
        }
        String event = intent.getStringExtra("event");
        if ("characteristicChanged".equals(event)) {
            // A notification without memDevValue is ignored.
            if (intent.hasExtra("memDevValue")) {
                onStatus(intent.getIntExtra("memDevValue", -1));
            }
        } else if ("characteristicWrite".equals(event)) {
            // A write event without a status counts as success.
            int status = intent.getIntExtra("status", BluetoothGatt.GATT_SUCCESS);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The tag may drop the link before it answers the restart command.
                if (!isReconnecting()) {
                    fail("write failed: " + status);
                }
                return;
            }
            onWritten(UUID.fromString(intent.getStringExtra("characteristic")));
        }
    }

    private void begin() {
        // Cleared so that a session can be started again; the image is read afresh on every begin.
        finished = false;
        image = readImage();
        if (image == null) {
            fail("no firmware image: " + imageFile);
            return;
        }
        confirmed = 0;
        // Zero here makes nextBlock always write the size of the first block.
        patchLength = 0;
        state = STATE_MEMORY;
        write(UuidConstants.SETUP_UUID, intBytes(MEMORY_SPI_FLASH));
    }

    private void onStatus(int value) {
        if (value == STATUS_IMAGE_STARTED && state == STATE_MEMORY) {
            state = STATE_GPIO;
            write(UuidConstants.PARAMETER_UUID, intBytes(GPIO_MAP));
        } else if (value == STATUS_BLOCK_OK && state == STATE_BLOCK) {
            // Example: a 1000-byte image gives four 240-byte blocks; after the fourth, confirmed
            // is 960 and progress is 96. The 40-byte block that follows brings it to 1000, capped
            // at 99.
            confirmed += blockLength;
            // 100 is kept for the confirmed end of the transfer.
            sendProgress(Math.min(99, confirmed * 100 / image.length));
            if (confirmed < image.length) {
                nextBlock();
            } else {
                state = STATE_END;
                write(UuidConstants.SETUP_UUID, intBytes(END_OF_TRANSFER));
            }
        } else if (value == STATUS_BLOCK_OK && state == STATE_END) {
            sendProgress(100);
            state = STATE_REBOOT;
            // Both flags are set before the restart write, so the link drop it causes is not
            // reported as a failure.
            finished = true;
            setReconnecting(true);
            write(UuidConstants.SETUP_UUID, intBytes(REBOOT));
            Intent complete = new Intent("ProgressComplete");
            complete.putExtra("address", address());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(complete);
        } else if (value != STATUS_SERVICE_STARTED && value != STATUS_BLOCK_OK && value != STATUS_IMAGE_STARTED) {
            fail("tag status: " + value);
        }
    }

    private void onWritten(UUID uuid) {
        if (UuidConstants.PARAMETER_UUID.equals(uuid) && state == STATE_GPIO) {
            nextBlock();
        } else if (UuidConstants.SIZE_UUID.equals(uuid) && state == STATE_SIZE) {
            state = STATE_BLOCK;
            sendChunk();
        } else if (UuidConstants.PAYLOAD_UUID.equals(uuid) && state == STATE_BLOCK && chunkOffset < blockLength) {
            sendChunk();
        }
    }

    /**
     * The block length is written again only when it changes (the last block is shorter).
     */
    private void nextBlock() {
        // Example: with 960 of 1000 bytes confirmed, the block is 40 bytes; this differs from 240,
        // so the size is written first.
        blockLength = Math.min(BLOCK_SIZE, image.length - confirmed);
        chunkOffset = 0;
        if (blockLength != patchLength) {
            patchLength = blockLength;
            state = STATE_SIZE;
            // Two bytes, low byte first: 240 is sent as F0 00.
            write(UuidConstants.SIZE_UUID, new byte[]{(byte) blockLength, (byte) (blockLength >> 8)});
        } else {
            state = STATE_BLOCK;
            sendChunk();
        }
    }

    private void sendChunk() {
        int start = confirmed + chunkOffset;
        // A 40-byte block goes out as 20 and 20; a 50-byte block as 20, 20 and 10.
        int length = Math.min(CHUNK_SIZE, blockLength - chunkOffset);
        chunkOffset += length;
        write(UuidConstants.PAYLOAD_UUID, Arrays.copyOfRange(image, start, start + length));
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGatt gatt = GattConnectionHolder.getGatt();
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (gatt == null || characteristic == null) {
            fail("no characteristic " + uuid);
            return;
        }
        characteristic.setValue(value);
        // False means the stack did not accept the request; during the restart this is expected
        // and passed over.
        if (!gatt.writeCharacteristic(characteristic) && !isReconnecting()) {
            fail("write not started: " + uuid);
        }
    }

    /**
     * Reads the image named by the parameters from the firmware folder and appends its check byte.
     */
    private byte[] readImage() {
        if (imageFile == null) {
            return null;
        }
        try {
            // Read from the app's assets, in the folder given by MyApplication.dialogImageDir.
            InputStream in = activity.getAssets().open(MyApplication.dialogImageDir + "/" + imageFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Example: bytes 01 02 04 give the check byte 07, so the array sent is 01 02 04 07.
            byte check = 0;
            for (byte b : out.toByteArray()) {
                check ^= b;
            }
            out.write(check);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private void sendProgress(int percent) {
        Intent progress = new Intent("ProgressUpdate");
        progress.putExtra("progess", percent);
        progress.putExtra("address", address());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(progress);
    }

    private void fail(String message) {
        // Idle state stops the handler from acting on further write confirmations and known
        // statuses.
        finished = true;
        state = STATE_IDLE;
        Intent error = new Intent("ProgressError");
        error.putExtra("title", name);
        error.putExtra("msg", message);
        error.putExtra("device", address());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
    }

    private String address() {
        return getDevice() != null ? getDevice().getAddress() : null;
    }

    private static byte[] intBytes(int value) {
        // Four bytes, lowest first: 0x05060300 becomes 00 03 06 05.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
