// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base, not served here).
// Result, ResultCallback and Status come from the real play-services-basement.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /** The callback is called on the main thread once the result is there. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
