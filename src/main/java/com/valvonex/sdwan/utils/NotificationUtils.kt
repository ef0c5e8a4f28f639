/*
 * Manages the app's notification channel, the foreground-service notification, and links to
 * notification settings. A NotificationManager is fetched lazily and cached in the companion.
 * getOrCreateChannel is shared by areNotificationsEnabled and openChannelSettings. On Android O
 * and above it creates the channel, or renames it to the package name, before checking whether the
 * user set it to IMPORTANCE_NONE. showForegroundNotification only builds against a channel id and
 * never creates the channel itself.
 */
package com.valvonex.sdwan.utils

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationUtils {
    companion object{
        /**
         * Filled on first use from whichever Context is passed. Later calls reuse it regardless of
         * the context they pass.
         */
        private var notificationManager: NotificationManager? = null
        private fun obtainNotificationManager(context: Context): NotificationManager {
            if (null == notificationManager) {
                notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            return notificationManager!!
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun getOrCreateChannel(
            context: Context,
            channelId: String
        ): NotificationChannel? {
            // Below O there are no channels, so null is returned and callers skip the channel
            // checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.packageName

                var channel = obtainNotificationManager(context).getNotificationChannel(channelId)

                if (null == channel) {
                    // New channels use the package name as their display name and IMPORTANCE_HIGH.
                    channel = NotificationChannel(
                        channelId,
                        name,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    obtainNotificationManager(context).createNotificationChannel(channel)
                } else if (channel.name != name) {
                    channel.name = name
                    obtainNotificationManager(context).createNotificationChannel(channel)
                }

                return channel
            }

            return null
        }

        /**
         * 取消通知
         */
        fun cancelNotification(context: Context, notificationId: Int) {
            obtainNotificationManager(context).cancel(notificationId)
        }

        /**
         * Checks if notifications are enabled or not on a given android channel.
         * By default, channels are enabled when an app is installed.
         *
         * @param context    the calling context
         * @param channel_id the provided channel id.
         * @return true if notifications are enabled or false otherwise.
         */
        fun areNotificationsEnabled(
            context: Context,
            channel_id: String = context.packageName
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This call can create the channel as a side effect, so checking the status also
                // registers the channel.
                val channel = getOrCreateChannel(context, channel_id)

                // A channel the user turned off reports false, even if app-wide notifications are
                // on.
                if (null != channel && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    return false
                }
            }
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        /**
         * 显示前台通知
         */
        fun showForegroundNotification(
            context: Service,
            title: String = context.packageName,
            content: String,
            notificationId: Int,
            intent: PendingIntent? = null,
            @DrawableRes smallIcon: Int,
            channel_id: String = context.packageName,
            serviceTypeFlags: Int = Notification.FLAG_FOREGROUND_SERVICE
        ) {

            // On O and above, channel_id must name an existing channel. It is created only when
            // areNotificationsEnabled or openChannelSettings has run for that id.
            val b = NotificationCompat.Builder(context, channel_id)

            // An empty title or content is left unset, so no blank text line is shown.
            if (!TextUtils.isEmpty(title)) {
                b.setContentTitle(title)
            }

            if (!TextUtils.isEmpty(content)) {
                b.setContentText(content)
            }

            b.setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent)

            val notify = b.build()

            // Adds the given flags on top of those the builder set. The default marks the
            // notification as belonging to a foreground service.
            notify.flags = notify.flags or serviceTypeFlags
            // The service must call this soon after being started in the foreground, or the system
            // may stop it.
            context.startForeground(notificationId, notify)
        }

        /**
         * 打开通知设置页面（Android O 及以上仅在渠道被关闭时打开）
         *
         * @param context    the calling context
         * @param channel_id the provided channel id.
         */
        fun openChannelSettings(context: Context, channel_id: String = context.packageName) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = getOrCreateChannel(context, channel_id)
                // On O and above, the settings page opens only when the channel is blocked.
                // Otherwise nothing happens.
                if (null != channel && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // A failure to start the settings screen is swallowed, so the call never
                    // throws to the caller.
                    try {
                        context.startActivity(intent)
                    } catch (t: Throwable) {

                    }
                }
            } else {
                val intent = Intent()
                // Below O, the raw action string and "app_package"/"app_uid" extras open the app's
                // notification page. These extras are read by some system versions and ignored by
                // others.
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context.packageName)
                intent.putExtra("app_uid", context.applicationInfo.uid)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {

                }
            }
        }

    }
}
