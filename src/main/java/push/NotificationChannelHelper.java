/*
 * Creates the app's default notification channel on Android O and later. initChannels hands the
 * work to a background thread and skips it when PushManager already records the channel as
 * initialized. It then stores whether createChannel succeeded back into PushManager. A failed
 * attempt therefore leaves the flag false, and a later call can try again.
 */
package push;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.melrenia.qjm.R;

import push.sdk.PushManager;
import push.sdk.ThreadUtils;

public class NotificationChannelHelper {

    @TargetApi(Build.VERSION_CODES.O)
    private boolean createChannel(Context context, String channelId, String channelName, int importance) {
        if (context == null) {
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        return true;
    }

    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (PushManager.getInstance().isChannelInitialized()) {
                    return;
                }
                boolean channelState = false;
                String defaultChannelName = context.getString(R.string.system_default_channel);
                // Falls back to a fixed English name when the string resource resolves to empty.
                if (TextUtils.isEmpty(defaultChannelName)) {
                    defaultChannelName = "System Default Channel";
                }
                // Importance 3 is the value of NotificationManager.IMPORTANCE_DEFAULT.
                if (createChannel(context, "Heytap PUSH", defaultChannelName, 3)) {
                    channelState = true;
                }
                PushManager.getInstance().setChannelInitialized(channelState);
            }
        });
    }
}
