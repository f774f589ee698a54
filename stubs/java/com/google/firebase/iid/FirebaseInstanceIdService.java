// Stand-in for FirebaseInstanceIdService, which the served firebase-iid 20.0.1 no longer has.
// A service whose onTokenRefresh() the app overrides; the served FirebaseMessagingService's
// onNewToken now delivers new tokens.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
