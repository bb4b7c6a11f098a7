/* Stand-in for Google Places (see Places): options for its clients; the app passes none. */
package com.google.android.gms.location.places;

public class PlacesOptions {
}
