// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase IID; the vendor repository is not reachable here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
