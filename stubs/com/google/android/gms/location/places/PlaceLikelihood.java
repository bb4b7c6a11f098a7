/* Stand-in for Google Places (see Places): one place found around the device. */
package com.google.android.gms.location.places;

public class PlaceLikelihood {

    private final Place place;

    PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
