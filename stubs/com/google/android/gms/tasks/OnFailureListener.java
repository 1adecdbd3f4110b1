// Stand-in for Google Play services' Tasks API: the listener a Task calls on the main thread.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
