/*
 * Keeps a process-wide record of shown notification ids and of notification items grouped by name,
 * reached through getInstance. Ids are added as notifications are created. cancelAll cancels every
 * recorded id through the system NotificationManager and then empties all groups. Single groups
 * can also be dropped with removeGroup.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.notification.NotificationItem;

public class NotificationCache {

    private static NotificationCache instance;

    // 创建的通知缓存
    private static List<Integer> notificationIds;

    /**
     * Maps a group name to its items, and is shared by all callers because the field is static.
     */
    private static final ConcurrentHashMap<String, List<NotificationItem>> groups = new ConcurrentHashMap<>();

    private NotificationCache() {
        // The id list is created here, so addNotificationId and cancelAll work only after
        // getInstance has been called once.
        notificationIds = new ArrayList<>();
    }

    public static NotificationCache getInstance() {
        if (instance == null) {
            instance = new NotificationCache();
        }
        return instance;
    }

    private void clearCache() {

        if (groups.isEmpty()) {
            return;
        }

        try {

            for (Map.Entry<String, List<NotificationItem>> entry : groups.entrySet()) {
                final List<NotificationItem> value = entry.getValue();
                if (null != value) {
                    value.clear();
                }
            }

            groups.clear();
        } catch (Exception e) {
        }
    }

    public void addNotificationId(int notificationId) {
        notificationIds.add(notificationId);
    }

    public void cancelAll(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (; ; ) {
            if (notificationIds.isEmpty()) {
                break;
            }
            // Ids are cancelled and removed from the end of the list, so the loop stops once every
            // recorded id is gone.
            nm.cancel(notificationIds.get(notificationIds.size() - 1));
            notificationIds.remove(notificationIds.size() - 1);
        }

        clearCache();
    }

    public void removeGroup(String group) {
        List<NotificationItem> items = groups.get(group);
        if (null != items) {
            items.clear();
            groups.remove(group);
        }
    }

    public void addToGroup(String group, NotificationItem item) {
        List<NotificationItem> items = groups.get(group);
        // An existing but empty list is replaced with a new one rather than reused.
        if (null == items || items.isEmpty()) {
            items = new ArrayList<>();
            items.add(item);
            groups.put(group, items);
        } else {
            items.add(item);
        }
    }
}
