/* Stand-in for Google Places (see Places): the client that finds the places around the device. */
package com.google.android.gms.location.places;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlaceDetectionClient {

    PlaceDetectionClient() {
    }

    public Task<PlaceLikelihoodBufferResponse> getCurrentPlace(PlaceFilter filter) {
        return Tasks.forResult(new PlaceLikelihoodBufferResponse(Places.placesAround()));
    }
}
