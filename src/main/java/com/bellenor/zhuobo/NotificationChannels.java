/*
 * Wraps the platform NotificationChannel constructor, returning a new channel built from an id, a
 * display name and an importance level.
 */
package com.bellenor.zhuobo;

/**
 * NotificationChannel construction.
 */
public abstract class NotificationChannels {
    public static android.app.NotificationChannel createChannel(String id,
                                                         CharSequence name,
                                                         int importance) {
        return new android.app.NotificationChannel(id, name, importance);
    }
}
