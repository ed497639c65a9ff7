package app.notification;

/**
 * 通知分组中的一条通知
 */
public class NotificationItem {
}
