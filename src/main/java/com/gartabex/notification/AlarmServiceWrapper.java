/*
 * Declares creating and cancelling the fresh-install and logout alarms, with destroy from
 * Destroyable.
 */
package com.gartabex.notification;

import com.gartabex.npi.Destroyable;

public interface AlarmServiceWrapper extends Destroyable {

    void createFreshInstallAlarmNotification();

    void cancelFreshInstallAlarmNotification();

    void createLogoutAlarmNotification();

    void cancelLogoutAlarmNotification();
}
