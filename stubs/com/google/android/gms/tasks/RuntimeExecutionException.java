// Stand-in for com.google.android.gms.tasks.RuntimeExecutionException (Play services tasks; the vendor repository is not reachable here).
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
