/*
 * Declares a destroyable remote configuration service. syncConfig starts a sync, and listeners
 * registered here hear whether loading succeeded. Typed getters expose named settings such as MVNO
 * links and price, web links, feature switches, notification timeouts, limits, banner and
 * promotion texts, maintenance mode and update prompts. Generic getters read any key as an int,
 * long, float, double, boolean or string.
 */
package com.gartabex.configuration;

import com.gartabex.npi.Destroyable;

public interface FirebaseConfigService extends Destroyable {

    void syncConfig();

    void registerFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener);

    void unregisterFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener);

    String getMvnoCurrentMonthlyPrice();

    boolean isWalkThroughInviteEnabled();

    int getMaxConvoRecepients();

    String getUpdateStringUrl();

    /**
     * Unlike the other getters this returns Object, so each caller must know the concrete type it
     * expects.
     */
    Object getUpdateType();

    String getUpdateString();

    boolean isForceRecaptcha();

    /**
     * The Nptn change limit is looked up per locale rather than held as one global value.
     */
    int getMaxNptnChangeForLocale(String locale);

    boolean shouldAutoPost();

    String getMvnoProspectiveUserLearnMoreUrl();

    String getMvnoProspectiveUserGetNpGoUrl();

    String getMvnoSimActivationInstallGuideUrl();

    String getMvnoSimActivationGetSimUrl();

    String getMvnoAccountSupportUrl();

    String getMvnoManageAccountAddLineUrl();

    String getMvnoManageAccountAddDataUrl();

    String getMvnoManageAccountManageAccountUrl();

    String getMvnoManageAccountGetHelpUrl();

    String getMvnoManageAccountLearnMoreUrl();

    String getMvnoManageAccountRestartUrl();

    /**
     * Resolves a sku id from a sku title together with a variant string.
     */
    String getSkuID(String skuTitle, String variant);

    int getLoginNotificationTimeout();

    boolean getRewardedVideoEnabled();

    int getLogoutNotificationTimeout();

    String getInviteBannerTitle();

    String getInviteBannerBody();

    boolean isNPGoActivationEnabled();

    boolean isIapConsumablesEnabled();

    String getWebLinkTerms();

    String getWebLinkForgotPassword();

    String getWebLinkFaq();

    String getWebLinkAbout();

    String getWebLinkLicenses();

    String getWebLinkSupport();

    String getWebLinkRecaptcha();

    String getWebLinkRecaptchaValidate();

    String getWebLinkInvite();

    int getBlockingMaxContactMethods();

    /**
     * These key-based getters reach settings that have no dedicated method;
     * getFirebaseRemoteConfigValueSource reports, as an int, where a key's value came from.
     */
    int getIntegerValue(String key);

    long getLongValue(String key);

    float getFloatValue(String key);

    double getDoubleValue(String key);

    boolean getBooleanValue(String key);

    String getStringValue(String key);

    boolean isCutOutsShelfEnabled();

    boolean isMaintenanceModeEnabled();

    String getMaintenanceModeText();

    boolean isEarningLedgerEnabled();

    String getMoreMenuPromotionTitle();

    String getMoreMenuPromotionBody();

    String getMoreMenuPromotionLink();

    boolean isFeaturedTopUpEnabled();

    int getFirebaseRemoteConfigValueSource(String key);

    boolean isMigrationOptInEnabled();

    boolean isGameDemoEnabled();

    int getXmppConnectionMaxBackoff();

    boolean isSignUpForceRecaptcha();

    boolean isSmartReplyEnabled();

    boolean isEmailCodeEnabled();

    boolean isTptnRequiresVerifiedMatchable();
}
