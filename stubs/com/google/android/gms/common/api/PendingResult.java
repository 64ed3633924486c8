// Stand-in for com.google.android.gms.common.api.PendingResult (Play services base; the vendor
// repository is not reachable here). Holds a result that is already known and delivers it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected abstract R getResult();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(getResult());
            }
        });
    }
}
