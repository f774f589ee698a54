// Stand-in for the Google voice-action verification client service. No Google app is here to
// vouch for the sender, so an action counts as verified only while the service is in testing mode.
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
        performAction(intent, isTestingMode(), extras != null ? extras : new Bundle());
    }
}
