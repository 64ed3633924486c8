// Stand-in for com.google.android.gms.location.LocationCallback (Play services location; the vendor repository is not reachable here).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
