// Stand-in for Google Play services' Tasks API: the listener a Task calls on the main thread.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
