/*
 * Notification listener service with an empty body, keeping all base-class behaviour.
 */
package de.melrivia.kayhermes

import android.service.notification.NotificationListenerService

class MediaControlListener : NotificationListenerService()
