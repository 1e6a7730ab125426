// Stand-in for Google Play services' Task: always already finished, either with a result or with
// the exception it failed with (see Tasks.forResult / Tasks.forException).
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
