/* Stand-in for Google Places (see Places): the places found, to be released after use. */
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBufferResponse implements Iterable<PlaceLikelihood> {

    private final List<PlaceLikelihood> likelihoods = new ArrayList<>();

    PlaceLikelihoodBufferResponse(List<Place> places) {
        for (Place place : places) {
            likelihoods.add(new PlaceLikelihood(place));
        }
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    public void release() {
        likelihoods.clear();
    }
}
