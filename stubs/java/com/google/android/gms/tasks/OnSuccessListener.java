// Stand-in for the play services success listener; it is not the SDK.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
