/*
 * A job that builds a new LinphoneCallStack on each start, then installs it in the calling service
 * and runs setup only if a user is logged in. It then replaces the calling listener with a fresh
 * CallHandler bound to the main looper. The handler lives in a static field so a later run can
 * unregister the one registered before it. onStartJob returns false, so the job counts as finished
 * when the method returns.
 */
package com.gartabex.android.voice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LinphoneJob extends JobService {

    private static final String TAG = "LinphoneJob";

    /**
     * Static so it outlives each job instance. On the first run it is still null when passed to
     * removeCallingListener.
     */
    private static CallHandler callHandler;

    private JobParameters params;
    private CallHandlingService.CallServiceBinder callServiceBinder;
    private LinphoneCallStackService.LinphoneServiceBinder linphoneCallStackBinder;
    private GartaBexApplication gartaBexApplication;

    private GartaBexAPI gartaBexAPI;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug(TAG, "onStartJob");
        this.params = params;

        gartaBexApplication = (GartaBexApplication) getApplication();
        gartaBexAPI = gartaBexApplication.getGartaBexAPI();

        LinphoneCallStack linphoneCallStack;

        // A stack is built on every run but is handed to the calling service only when a user is
        // logged in.
        linphoneCallStack = new LinphoneCallStack(this, gartaBexApplication.getUrlHelper());


        if (gartaBexAPI.getUserService().isLoggedIn()) {
            Logger.debug(TAG, "setupService gartaBexAPI.getUserService().isLoggedIn()");
            gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            gartaBexAPI.getCallingService().setCallStack(linphoneCallStack);
            gartaBexAPI.getCallingService().setup();
        }

        // The previous run's listener is replaced, not added to. Callbacks are delivered on the main looper.
        gartaBexAPI.getCallingService().removeCallingListener(callHandler);
        callHandler = new CallHandler(Looper.getMainLooper(), getApplicationContext(), gartaBexAPI);
        gartaBexAPI.getCallingService().addCallingListener(callHandler);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug(TAG, "onStopJob");
        return false;
    }
}
