// Stand-in for Google Play services tasks (com.google.android.gms.tasks.Tasks): makes tasks that
// have already completed.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
