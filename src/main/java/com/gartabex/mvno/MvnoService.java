package com.gartabex.mvno;

import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;

public interface MvnoService extends GartaBexAPI.StateChangeListener, Destroyable {

    enum CodeStatus { UNKNOWN, ACTIVE, REDEEMED, INACTIVE }

    void setUserService(UserService userService);

    void registerMvnoListener(MvnoListener listener);

    void unRegisterMvnoListener(MvnoListener listener);

    void fetchDataBalance();

    void refreshUserDataBalance();

    String getDataBalance();

    long getTimeStampDataBalance();

    CodeStatus getCodeStatus(String status);

    /** Asks the server to send the SIM activation code again to the e-mail; the listener hears on the UI thread. */
    void resendCode(String email, ResendCodeListener listener);

    interface ResendCodeListener {
        /** sent: the server took the e-mail and sends the code to it. */
        void onResendCodeCompleted(boolean sent);
    }
}
