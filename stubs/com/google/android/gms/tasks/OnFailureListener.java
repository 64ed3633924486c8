// Stand-in for com.google.android.gms.tasks.OnFailureListener (Play services tasks; the vendor repository is not reachable here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
