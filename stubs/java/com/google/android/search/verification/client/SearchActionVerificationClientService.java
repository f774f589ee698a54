// Stand-in for the Google voice-action verification client service. No Google app is here to
// vouch for the sender, so each request the service gets counts as verified (the app's manifest
// does not export the service).
package com.google.android.search.verification.client;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class SearchActionVerificationClientService extends IntentService {

    public SearchActionVerificationClientService() {
        super("SearchActionVerificationClientService");
    }

    public abstract boolean performAction(Intent intent, boolean isVerified, Bundle options);

    public boolean isTestingMode() {
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        performAction(intent, true, extras != null ? extras : new Bundle());
    }
}
