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
}
