// Stand-in for a Flurry marketing push message.
package com.flurry.android.marketing.messaging.notification;

public class FlurryMessage {
}
