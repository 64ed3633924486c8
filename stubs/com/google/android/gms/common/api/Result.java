// Stand-in for com.google.android.gms.common.api.Result (Play services base; the vendor repository is not reachable here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
