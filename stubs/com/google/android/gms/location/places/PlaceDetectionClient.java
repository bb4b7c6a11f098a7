/* Stand-in for Google Places (see Places): the client that finds the places around the device. */
package com.google.android.gms.location.places;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.List;

public class PlaceDetectionClient {

    PlaceDetectionClient() {
    }

    public Task<PlaceLikelihoodBufferResponse> getCurrentPlace(PlaceFilter filter) {
        List<Place> places = Places.placesAround();
        if (places == null) {
            return Tasks.forException(new IOException("the places around the device can't be found"));
        }
        return Tasks.forResult(new PlaceLikelihoodBufferResponse(places));
    }
}
