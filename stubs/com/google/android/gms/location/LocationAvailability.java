// Stand-in for com.google.android.gms.location.LocationAvailability (Play services location; the vendor repository is not reachable here).
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
