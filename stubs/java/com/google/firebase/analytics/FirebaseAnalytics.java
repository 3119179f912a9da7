// Stand-in for the Firebase Analytics SDK (com.google.firebase.analytics.FirebaseAnalytics):
// only getInstance(Context), which HomeActivity calls. It records nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
