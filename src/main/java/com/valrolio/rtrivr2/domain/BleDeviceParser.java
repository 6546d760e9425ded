/*
 * Turns a scanned Bluetooth LE device and its raw advertisement bytes into a BleConnStateData
 * holding model, hardware code and MAC, or null when nothing is recognized. identify() hex-encodes
 * the advertisement with bytesToHex() and first asks matches(), which accepts a device only when a
 * marker in the hex is directly followed by that device's own MAC in reversed byte order. A hit
 * there returns at once. Otherwise identify() runs two substring-matching chains over the hex,
 * using markers from string resources and from literals, and a hit in the second chain replaces
 * any result of the first. hexToString() and parseDigits() are standalone helpers.
 */
package com.valrolio.rtrivr2.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrolio.rtrivr2.R;

public class BleDeviceParser {


    //解析设备广播数据，识别设备型号，设备号（mac地址）
    public static BleConnStateData identify(Context context, BluetoothDevice device, String deviceName, byte[] broadcastData, String myAddress) {
        // Null or empty broadcast data yields "", which matches no marker.
        String broadcastHex = bytesToHex(broadcastData);

        // Keeps the hex in the same case as the lowercased markers below, since contains()
        // compares characters exactly.
        broadcastHex = broadcastHex.toLowerCase();
        // matches() takes precedence: a device whose advertisement carries its own MAC after the
        // diamond or pro marker is identified from that alone, and neither chain below runs.
        BleConnStateData bcsd = matches(context, deviceName, device.getAddress(), broadcastHex, myAddress);
        if (bcsd != null)
            return bcsd;

        // Marker strings are lowercased because broadcastHex is lowercase hex and contains() is
        // case-sensitive.
        String hexCube = context.getResources().getString(R.string.model_cube).toLowerCase();
        String hexCubeShadow = context.getResources().getString(R.string.model_cube_shadow).toLowerCase();
        String hexDiamond = context.getResources().getString(R.string.model_cube_diamond).toLowerCase();
        String hexPro = context.getResources().getString(R.string.model_cube_pro).toLowerCase();


        // First chain: the resource cube marker, together with its diamond or pro submarker, picks
        // the hardware code. The shadow marker is tested only when the cube marker is absent, and
        // an exact, case-sensitive device name is the last fallback. Every branch sets isNetMac 0
        // and category Key.
        if (broadcastHex.contains(hexCube)) {
            if (broadcastHex.contains(hexDiamond)) {
                bcsd = new BleConnStateData(device.getAddress(), "CUBE");
                bcsd.setProductName("CUBE");
                bcsd.setHardware("Dia_001");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexPro)) {
                bcsd = new BleConnStateData(device.getAddress(), "CUBE Pro");
                bcsd.setProductName("CUBE Pro");
                bcsd.setHardware("Dia_002");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {
                bcsd = new BleConnStateData(device.getAddress(), "CUBE");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("CUBE");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains(hexCubeShadow)) {
            bcsd = new BleConnStateData(device.getAddress(), "CUBE Shadow");
            bcsd.setProductName("CUBE Shadow");
            bcsd.setHardware("Dia_003");
            bcsd.setIsNetMac(0);
            bcsd.setCategory("Key");
        } else if (deviceName != null && "CUBE".equals(deviceName)) {
            bcsd = new BleConnStateData(device.getAddress(), "CUBE");
            bcsd.setHardware("Nor_001");
            bcsd.setProductName("CUBE");
            bcsd.setIsNetMac(0);
            bcsd.setCategory("Key");
        }

        // This chain is a separate if, not an else, so any hit here overwrites a result from the
        // first chain. Its branches are else-if, so only the first listed marker found in the hex
        // is used.
        if (broadcastHex.contains("363333".toLowerCase())) {
            // Within each model, the shared secondary literal marker or the resource diamond
            // marker gives hardware Dia_001, and anything else gives Nor_001. The model name is
            // the same in all three branches.
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R633");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R633");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R633");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R633");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R633");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R633");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains("363231".toLowerCase())) {
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R621");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R621");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R621");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R621");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R621");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R621");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains("363331".toLowerCase())) {
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R631");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R631");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R631");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R631");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R631");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R631");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains("363431".toLowerCase())) {
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R641");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R641");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");

            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R641");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R641");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");

            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R641");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R641");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");

            }

        } else if (broadcastHex.contains("363433".toLowerCase())) {
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R643");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R643");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R643");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R643");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R643");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R643");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains("363434".toLowerCase())) {
            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R644");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R644");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R644");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R644");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R644");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R644");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            }

        } else if (broadcastHex.contains("52363838".toLowerCase())) {

            if (broadcastHex.contains("52572D424C45".toLowerCase())) {

                bcsd = new BleConnStateData(device.getAddress(), "R688");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R688");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else if (broadcastHex.contains(hexDiamond)) {

                bcsd = new BleConnStateData(device.getAddress(), "R688");
                bcsd.setHardware("Dia_001");
                bcsd.setProductName("R688");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");
            } else {

                bcsd = new BleConnStateData(device.getAddress(), "R688");
                bcsd.setHardware("Nor_001");
                bcsd.setProductName("R688");
                bcsd.setIsNetMac(0);
                bcsd.setCategory("Key");

            }

        } else if (broadcastHex.contains("52363531".toLowerCase())) {

            // The last two models have one fixed hardware code each and no submarker test.
            bcsd = new BleConnStateData(device.getAddress(), "R651");
            bcsd.setHardware("Da-R651-580");
            bcsd.setProductName("R651");
            bcsd.setIsNetMac(0);
            bcsd.setCategory("Key");

        } else if (broadcastHex.contains("52383031".toLowerCase())) {

            bcsd = new BleConnStateData(device.getAddress(), "R801");
            bcsd.setHardware("R8011-531");
            bcsd.setProductName("R801");
            bcsd.setIsNetMac(0);
            bcsd.setCategory("Key");

        }

        // Null when neither matches() nor either chain recognized the advertisement.
        return bcsd;
    }

    /**
     * Reads the string as pairs of lowercase hex digits, turns each pair into a byte and decodes
     * the bytes with the platform default charset. For example, "0a" gives 0*16+10 = 10. An odd
     * last character is dropped because hex.length()/2 truncates.
     */
    public static String hexToString(String hex){
        char[] hexChars=hex.toCharArray();
        byte[] byteBuff = new byte[hex.length()/2];

        for(int i =0;i<byteBuff.length;i++)
        {
            int pos = i*2;
            // indexOf maps each digit to 0–15. '+' binds tighter than '&', so the mask applies to
            // the whole sum before the byte cast.
            byteBuff[i] = (byte)("0123456789abcdef".indexOf(hexChars[pos]) *16 + "0123456789abcdef".indexOf(hexChars[pos+1]) & 0xff);
        }
        return new String(byteBuff);
    }

    /**
     * byte数组转换为hex字符串
     */
    public static String bytesToHex(byte[] src) {
        StringBuilder sb = new StringBuilder("");
        // Each byte becomes exactly two lowercase hex digits, so the result is twice the array
        // length. Null or empty input gives the empty string.
        if (src != null && src.length > 0) {

            for (int i = 0; i < src.length; i++) {

                // & 0xFF reads the signed byte as 0–255. For example, (byte)0xF3 = -13 becomes 243
                // and "f3", not the sign-extended "fffffff3".
                String hex = Integer.toHexString(src[i] & 0xFF);
                // Values below 16 give one digit, so a zero goes in front: 0x0A becomes "0a".
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
        } else {
            return "";
        }

        return sb.toString().toLowerCase();
    }

    /**
     * Identifies a device only when its own MAC follows a model marker in the advertisement. The
     * diamond marker is tried first. With it, an exact device name or the cube or shadow marker
     * selects the model; if neither is present the result is null, and the pro marker is not
     * tried. The pro marker followed by the MAC is enough on its own for the pro model. Results
     * from here get no category.
     */
    private static BleConnStateData matches(Context context, String deviceName, String mac, String hexStr, String myAddress) {
        BleConnStateData bcsd = null;
        String hexCube = context.getResources().getString(R.string.model_cube).toLowerCase();
        String hexCubeShadow = context.getResources().getString(R.string.model_cube_shadow).toLowerCase();
        String hexDiamond = context.getResources().getString(R.string.model_cube_diamond).toLowerCase();
        String hexPro = context.getResources().getString(R.string.model_cube_pro).toLowerCase();
        // Both sides are lowercased so the hex built in macFollowsMarker() can equal the MAC
        // whatever case the MAC string arrives in.
        if (macFollowsMarker(hexStr.toLowerCase(), mac.toLowerCase(), hexDiamond)) {
            if ("CUBE".equals(deviceName)|| hexStr.contains(hexCube)) {

                bcsd = new BleConnStateData(mac, "CUBE");
                bcsd.setProductName("CUBE");
                bcsd.setHardware("Dia_001");
                bcsd.setIsNetMac(0);


            } else if ("CUBE Shadow".equals(deviceName)|| hexStr.contains(hexCubeShadow)) {
                bcsd = new BleConnStateData(mac, "CUBE Shadow");
                bcsd.setProductName("CUBE Shadow");
                bcsd.setHardware("Dia_003");
                bcsd.setIsNetMac(0);

            }

        } else if (macFollowsMarker(hexStr.toLowerCase(), mac.toLowerCase(), hexPro)) {

            bcsd = new BleConnStateData(mac, "CUBE Pro");
            bcsd.setProductName("CUBE Pro");
            bcsd.setHardware("Dia_002");
            bcsd.setIsNetMac(0);

        }
        return bcsd;
    }

    //标识后的12位hex为倒序的mac地址，与设备mac比较
    private static boolean macFollowsMarker(String hexStr, String mac, String marker) {
        // Only the first occurrence of the marker is examined; a later occurrence followed by the
        // right MAC is not found.
        boolean found = false;
        int markerIndex;
        // A marker without six bytes after it holds no MAC and does not match.
        if ((markerIndex = hexStr.indexOf(marker)) >= 0 && hexStr.length() >= markerIndex + marker.length() + 12) {
            String reversedMac = hexStr.substring(markerIndex+marker.length(), markerIndex+marker.length() + 12);
            // The 12 hex digits are six bytes in reverse order, and reading the pairs from the end
            // rebuilds the colon form. For example, "665544332211" becomes "11:22:33:44:55:66",
            // which is then compared with the lowercased device MAC.
            String advertisedMac = "" + reversedMac.subSequence(10, 12) + ":" + reversedMac.subSequence(8, 10) + ":" + reversedMac.subSequence(6, 8) + ":"
                    + reversedMac.subSequence(4, 6) + ":" + reversedMac.subSequence(2, 4) + ":" + reversedMac.subSequence(0, 2);
            if (advertisedMac.equals(mac)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Keeps only the ASCII digits, in order, and parses them as one number: " v1.2.3 " gives "123"
     * and then 123, and a string with no digits gives -1. Leading zeros vanish in the parse ("007"
     * gives 7), and more digits than an int can hold make Integer.valueOf throw
     * NumberFormatException.
     */
    public static int parseDigits(String str){
        str = str.trim();
        String digits = "";
        if(str!=null && ! "".equals(str)){
            for(int i=0; i<str.length(); i++){
                if(str.charAt(i)>='0' && str.charAt(i)<='9'){
                    digits = digits + str.charAt(i);
                }
            }
        }
        if(digits.equals("")){
            return -1;
        }
        return Integer.valueOf(digits);
    }



}
