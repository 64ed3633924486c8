// Stand-in for com.google.android.gms.tasks.Task (Play services tasks; the vendor repository is not
// reachable here). The stand-ins only hand out tasks that are already complete (see Tasks); listeners
// run on the main thread, as Play services delivers them.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
