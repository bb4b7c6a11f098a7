/* Stand-in for Google Places (see Places): a filter on the places found; the app passes none. */
package com.google.android.gms.location.places;

public class PlaceFilter {
}
