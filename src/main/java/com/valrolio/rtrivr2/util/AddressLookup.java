/*
 * Runs forward and reverse geocoding off the main thread and posts results to the activity's UI
 * thread. Each lookup records the generation counter when it starts. deliver runs the result only
 * if that counter is unchanged and the activity is not finishing. cancelAll therefore voids
 * pending results without stopping the work already underway. Before API 33 all lookups share one
 * worker thread and run one after another. From API 33 on, forward lookups use the Geocoder's
 * callback form instead.
 */
package com.valrolio.rtrivr2.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Geocoder lookups on a worker thread; results reach the listener on the activity's main thread.
 * cancelAll drops the results of every lookup started before it.
 */
public class AddressLookup {

    /**
     * Each lookup calls back only the methods of its kind: geocode gives onResults, reverseGeocode
     * gives onAddressFound or onFailure.
     */
    public interface AddressListener {
        /**
         * Empty defaults let a listener implement only the callback its lookup uses.
         */
        default void onResults(List<Address> addresses) {
        }

        default void onAddressFound(String address) {
        }

        default void onFailure(String errorMessage) {
        }
    }

    private final FragmentActivity activity;
    private final Geocoder geocoder;
    /**
     * One worker thread means lookups run in the order they start, and a slow lookup delays the
     * ones behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by cancelAll and read on the UI thread in deliver. volatile makes the latest value
     * visible there.
     */
    private volatile int generation;

    public AddressLookup(FragmentActivity activity) {
        this.activity = activity;
        this.geocoder = new Geocoder(activity);
    }

    /**
     * Up to five places matching the query; a failed lookup reports nothing.
     */
    public void geocode(final String query, final AddressListener listener) {
        // Captured before any work starts. If generation is 3 here and cancelAll raises it to 4
        // while the geocoder runs, deliver compares 3 with 4 and drops the result.
        final int started = generation;
        if (Build.VERSION.SDK_INT >= 33) {
            // The synchronous call is deprecated from API 33 on; the listener form answers on a thread of its own.
            geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    deliver(started, new Runnable() {
                        @Override
                        public void run() {
                            listener.onResults(addresses);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    // No network or no geocoder service: the suggestions stay as they are.
                }
            });
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a blocking network call, which is why it runs on the executor. A
                    // null query raises IllegalArgumentException.
                    final List<Address> addresses = geocoder.getFromLocationName(query, 5);
                    deliver(started, new Runnable() {
                        @Override
                        public void run() {
                            // The list can be empty, or null from the synchronous call when
                            // nothing matched, and it reaches onResults unchecked.
                            listener.onResults(addresses);
                        }
                    });
                } catch (IOException | IllegalArgumentException e) {
                    // No network or no geocoder service: the suggestions stay as they are.
                }
            }
        });
    }

    /**
     * Uses the synchronous call on every API level. Unless cancelled, exactly one of
     * onAddressFound or onFailure runs.
     */
    public void reverseGeocode(final double latitude, final double longitude, final AddressListener listener) {
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // error starts as the no-match text and is replaced by the exception's message,
                // which may itself be null, when the lookup throws.
                String found = null;
                String error = "No address found";
                try {
                    // A latitude or longitude out of range throws IllegalArgumentException, which
                    // becomes an onFailure.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    // Only the first, and only requested, result is formatted.
                    if (addresses != null && !addresses.isEmpty()) {
                        found = AddressFormatter.format(addresses.get(0));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    error = e.getMessage();
                }
                // Copied into finals so the inner Runnable can capture them.
                final String address = found;
                final String message = error;
                deliver(started, new Runnable() {
                    @Override
                    public void run() {
                        if (address != null) {
                            listener.onAddressFound(address);
                        } else {
                            listener.onFailure(message);
                        }
                    }
                });
            }
        });
    }

    public void cancelAll() {
        // Affects only lookups started before this call. Their work still finishes, but its
        // results are dropped in deliver, while lookups started afterwards deliver normally.
        generation++;
    }

    private void deliver(final int started, final Runnable result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The comparison runs on the UI thread at delivery time. The finishing check keeps
                // listeners from touching an activity that is closing.
                if (started == generation && !activity.isFinishing()) {
                    result.run();
                }
            }
        });
    }
}
