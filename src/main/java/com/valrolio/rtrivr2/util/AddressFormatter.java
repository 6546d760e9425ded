/*
 * Turns a geocoder Address into a single comma-separated line, and splits ampersand-joined
 * key=value text into a map.
 */
package com.valrolio.rtrivr2.util;

import android.location.Address;

import java.util.HashMap;
import java.util.Map;

public class AddressFormatter {

    /**
     * The address lines joined with ", "; without lines, the known parts from the place name up
     * to the country.
     */
    public static String format(Address address) {
        StringBuilder builder = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop body never runs.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            append(builder, address.getAddressLine(i));
        }
        // The fallback runs only if every line was null or empty. For example, with no lines,
        // feature "12", thoroughfare "Main St" and locality "Springfield", the result is "12, Main
        // St, Springfield".
        if (builder.length() == 0) {
            append(builder, address.getFeatureName());
            append(builder, address.getThoroughfare());
            append(builder, address.getLocality());
            append(builder, address.getAdminArea());
            append(builder, address.getCountryName());
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String part) {
        // Skipping empty parts keeps separators from doubling up as ", , ".
        if (part == null || part.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(part);
    }

    /**
     * Reads "key=value" pairs separated by '&', e.g. "mac=AA:BB&newID=0"; a pair without '=' gets
     * the value "", and null gives an empty map.
     */
    public static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null) {
            return params;
        }
        // split drops trailing empty pieces, and empty pieces from "a&&b" are skipped below. Keys
        // seen twice keep the later value, and nothing is URL-decoded.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // The first '=' splits the pair, so "k=a=b" gives key "k" and value "a=b".
            int split = pair.indexOf('=');
            if (split < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, split), pair.substring(split + 1));
            }
        }
        return params;
    }
}
