/*
 * Extends the notification callbacks with the foreground and background callbacks and with
 * destroy, so one object both raises notifications and follows app state. On top of these it adds
 * image-loader registration, a slot for a NotificationEarningInterface, removals by conversation
 * id or by kind, and a map from String keys to Integer values.
 */
package com.gartabex.notification;

import com.gartabex.ads.NotificationEarningInterface;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import java.util.HashMap;

public interface NotificationHandlerWrapper extends NotificationListener, GartaBexAPI.StateChangeListener, Destroyable {

    void registerImageLoader(ImageLoaderService imageLoaderService);

    void addNotificationEarningInterfaceListener(NotificationEarningInterface notificationEarningInterface);

    void removeNotificationEarningInterfaceListener();

    NotificationEarningInterface getNotificationEarningInterface();

    void removeNotification(String conversationId);

    void removeStaticCallNotification();

    void removeEarningNotification();

    void createLowConnectivityCallNotification(String contactName);

    void removeFailedCallingNotification();

    void clearAllNotifications();

    NotificationListener getNotificationListener();

    HashMap<String, Integer> getNotificationsMapping();
}
