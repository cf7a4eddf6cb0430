// Stand-in for Google Play services Tasks (not available on this host): a finished task; its listeners run on the
// main looper, and those tied to an activity are dropped once it is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        // A failed task gives null here, where the Play services Task throws a
        // RuntimeExecutionException that wraps the failure.
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(null, listener);
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return post(activity, () -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return post(activity, () -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(null, listener);
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return post(activity, () -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    private Task<TResult> post(Activity activity, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A listener tied to an activity is skipped here only once that activity is destroyed,
            // where Play services removes it when the activity stops.
            if (activity == null || !activity.isDestroyed()) call.run();
        });
        return this;
    }
}
