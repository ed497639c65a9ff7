/*
 * Labels each dark-mode choice for display; FOLLOW_SYS and null both get the follow-system label.
 */
package settings;

/**
 * 外观设置：深色模式
 */
public class AppearanceSettings {
    public enum DarkMode {
        FOLLOW_SYS, DAYLIGHT, DARK
    }

    public static String getDayNightModeDesc(DarkMode mode) {
        if (mode == DarkMode.DARK) {
            return "深色模式";
        } else if (mode == DarkMode.DAYLIGHT) {
            return "浅色模式";
        }
        return "跟随系统";
    }
}
