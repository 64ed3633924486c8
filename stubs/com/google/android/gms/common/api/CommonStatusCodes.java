// Stand-in for com.google.android.gms.common.api.CommonStatusCodes (Play services base; the vendor repository is not reachable here).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int TIMEOUT = 15;

    protected CommonStatusCodes() {
    }
}
