/* Stand-in for Google Places (see Places); the app passes none. */
package com.google.android.gms.location.places;

public class PlaceFilter {
}
