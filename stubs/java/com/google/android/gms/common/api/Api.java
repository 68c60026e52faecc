// Stand-in for com.google.android.gms.common.api.Api (Google Play services base, not served here): only a
// named token that GoogleApiClient.Builder.addApi accepts together with its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
