// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient (Play services auth-api-phone;
// the vendor repository is not reachable here). Starting succeeds; with no Play services no SMS is ever
// retrieved, so SMS_RETRIEVED_ACTION is never broadcast.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
