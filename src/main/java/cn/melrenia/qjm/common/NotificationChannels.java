/*
 * Creates the app's notification channels and answers whether notifications may be shown for a
 * channel id. On API 26 and later, isChannelEnabled looks the channel up through the app-wide
 * context. If the channel is missing, it calls createNotificationChannels and reports enabled. A
 * channel set to importance NONE is reported as disabled. Below API 26 there are no channels, so
 * the app-level notification setting decides.
 */
package cn.melrenia.qjm.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import cn.melrenia.qjm.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class NotificationChannels {

    // 判断是否允许通知 有对应通道的
    public static boolean isChannelEnabled(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A blank id has no channel to check, so it counts as enabled.
            if (StringDateUtils.isBlankOrNull(channelId)) {
                return true;
            } else {
                // 兼容8.0+
                NotificationManager nmanager = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                if (nmanager != null) {
                    NotificationChannel channel = nmanager.getNotificationChannel(channelId);
                    if (channel == null) {
                        // Any unknown id triggers creation of the app's channels and is reported
                        // as enabled, even if it is not one of the ids created there.
                        createNotificationChannels();  // 重新创建
                        return true;
                    } else {
                        // Only IMPORTANCE_NONE, meaning the user blocked the channel, counts as
                        // disabled; the app-wide setting is not consulted on this path.
                        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                } else {
                    // Without a NotificationManager the check falls through and reports enabled.
                    LogUtil.e("判断通知通道channel：" + channelId + ",时，出错了");
                }
                return true;
            }
        } else {
            // 低于8.0
            return areNotificationsEnabled();
        }
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(AppContext.getInstance()).areNotificationsEnabled();
    }

    public static void createNotificationChannels() {
        List<NotificationChannel> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nmanager = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nmanager != null) {
                // Removes the channel with this id on each call.
                nmanager.deleteNotificationChannel("AppUpdateChannelID");
                // 创建通知频道
                if(nmanager.getNotificationChannel("xg-channle-id") == null) {
                    NotificationChannel nc = new NotificationChannel(
                            "xg-channle-id",
                            "要闻推送",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    nc.setDescription("接收最新重要新闻资讯");  // 频道描述
                    // Public visibility shows the full notification on the lock screen.
                    nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    list.add(nc);
                }
                // 创建音视频播放频道
                if (nmanager.getNotificationChannel("qjm_app_media_play") == null) {
                    NotificationChannel nc = new NotificationChannel(
                            "qjm_app_media_play",
                            "媒体播放",
                            NotificationManager.IMPORTANCE_LOW);
                    nc.setDescription("用于App的音视频后台播放通知");  // 频道描述
                    nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    list.add(nc);
                }
                nmanager.createNotificationChannels(list);
            }
        }
    }

}
