/*
 * Stand-in for Google Places, a service of Google Play services on the device: it answers with
 * the places that a test's or run's own call has put around the device with putPlacesAround, or
 * fails, as with no network, when that call put null.
 */
package com.google.android.gms.location.places;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Places {

    private static List<Place> around = new ArrayList<>();

    /**
     * The test's or run's part: the places around the device, most likely first; null: none can
     * be found.
     */
    public static synchronized void putPlacesAround(List<Place> places) {
        around = places == null ? null : new ArrayList<>(places);
    }

    static synchronized List<Place> placesAround() {
        return around == null ? null : new ArrayList<>(around);
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, PlacesOptions options) {
        return new PlaceDetectionClient();
    }
}
