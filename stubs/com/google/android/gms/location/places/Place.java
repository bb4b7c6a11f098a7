/* Stand-in for Google Places (see Places): a place with its name and address. */
package com.google.android.gms.location.places;

public class Place {

    private final String name;
    private final String address;

    public Place(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public Place freeze() {
        return this;
    }
}
