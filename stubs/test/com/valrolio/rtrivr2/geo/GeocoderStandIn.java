// Stand-in for the platform's geocoding service behind android.location.Geocoder (reverse lookups and
// name searches), as a Robolectric shadow: a test puts places on its map with addPlace; getFromLocation
// answers the places within 200 m of the point asked for, nearest first; getFromLocationName the places
// whose address contains the name, ignoring case. Use it with @Config(shadows = GeocoderStandIn.class).
package com.valrolio.rtrivr2.geo;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    private static final float RANGE_METERS = 200f;
    private static final List<Address> places = new ArrayList<>();

    /** A place the service knows: its coordinates and its address lines. */
    public static void addPlace(Address place) {
        synchronized (places) {
            places.add(place);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (places) {
            places.clear();
        }
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true here; on a device the platform answers whether a geocoding service is
        // installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // No range checks here: the platform's Geocoder throws IllegalArgumentException for a
        // latitude outside -90 to 90 or a longitude outside -180 to 180.
        List<Address> found = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        synchronized (places) {
            for (Address place : places) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
                if (distance[0] <= RANGE_METERS) {
                    int at = 0;
                    while (at < distances.size() && distances.get(at) <= distance[0]) {
                        at++;
                    }
                    found.add(at, place);
                    distances.add(at, distance[0]);
                }
            }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    /** The listener form the app calls from API 33 on; the places come in the order they were added. */
    @Implementation(minSdk = 33)
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        String query = locationName.toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        synchronized (places) {
            for (Address place : places) {
                List<String> lines = new ArrayList<>();
                for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                    lines.add(place.getAddressLine(i));
                }
                if (found.size() < maxResults && String.join(", ", lines).toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(place);
                }
            }
        }
        listener.onGeocode(found);
    }
}
