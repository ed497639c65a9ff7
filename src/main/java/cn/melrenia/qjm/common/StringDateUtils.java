/*
 * Static helpers for Chinese-locale dates and for string checks: blank tests, email and mainland
 * mobile number patterns, and regex match positions. Dates go through the shared formatters.
 * parseDateTime reads the yyyy-MM-dd HH:mm:ss form and returns null for blank or unreadable text,
 * and both isDateAfter and formatRelativeTime depend on it. formatRelativeTime compares the parsed
 * instant with the current clock to choose a relative label.
 */
package cn.melrenia.qjm.common;

import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xutils.common.util.LogUtil;

public class StringDateUtils {

    private static final Pattern emailPattern = Pattern
            .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    public static final SimpleDateFormat dateTimeFormat = newDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateFormat = newDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat timeFormat = newDateFormat("HH:mm:ss");
    public static final SimpleDateFormat monthDayFormat = newDateFormat("MM-dd");
    public static final SimpleDateFormat hourMinuteFormat = newDateFormat("HH:mm");
    private static final Pattern urlPattern = Pattern.compile("^(https|http)://.*?$(net|com|.com.cn|org|me|)");

    /**
     * Compares two yyyy-MM-dd HH:mm:ss strings and is true only when the first is strictly later,
     * so equal instants give false.
     */
    public static boolean isDateAfter(String nowStr, String expireStr) {
        Date now = parseDateTime(nowStr);
        Date expire = parseDateTime(expireStr);
        return now.getTime() > expire.getTime();
    }

    @NonNull
    public static String[] splitDuration(long duration) {
        String[] result = new String[3];
        int hour = (int) (duration / ((long) 60 * 60));
        int min = (int) ((duration % ((long) 60 * 60)) / (60));
        int sec = (int) (duration % (60));
        result[0] = hour < 10 ? "0" + hour : String.valueOf(hour);
        result[1] = min < 10 ? "0" + min : String.valueOf(min);
        result[2] = sec < 10 ? "0" + sec : String.valueOf(sec);
        return result;
    }

    public static String formatRelativeTime(String sendDate) {
        if (isBlankOrNull(sendDate)) return "";
        Date timeDate;
        // A value without a colon is read as epoch seconds and scaled to milliseconds; any other
        // value must match dateTimeFormat.
        if (!sendDate.contains(":")) {
            timeDate = new Date(Long.parseLong(sendDate) * 1000);
        } else {
            timeDate = parseDateTime(sendDate);
        }
        if (timeDate == null) return "未知";
        Calendar sendCalendar = Calendar.getInstance(Locale.CHINESE);
        SimpleDateFormat dateFormat = StringDateUtils.dateFormat;
        String nowDateStr = dateFormat.format(sendCalendar.getTime());
        String msgSendDateStr = dateFormat.format(timeDate);
        String result;
        // On the same calendar date the label is whole hours elapsed, or whole minutes under an
        // hour and never below 1, so 20 seconds ago gives 1 minute and 90 minutes ago gives 1
        // hour.
        if (nowDateStr.equals(msgSendDateStr)) {
            int hours = (int) ((sendCalendar.getTimeInMillis() - timeDate.getTime()) / (60 * 60 * 1000));
            if (hours == 0) {
                result = Math.max((sendCalendar.getTimeInMillis() - timeDate.getTime()) / (60 * 1000), 1) + "分钟前";
            } else {
                result = hours + "小时前";
            }
        } else {
            // Otherwise the gap is the difference of whole 24-hour periods counted from the epoch,
            // not of calendar dates: 1 and 2 get their own words, 3 to 7 give a day count, and
            // anything else shows the full date-time.
            long nowDay = sendCalendar.getTimeInMillis() / (60 * 60 * 1000 * (long) 24);
            long sendDay = timeDate.getTime() / (60 * 60 * 1000 * (long) 24);
            int days = (int) (nowDay - sendDay);
            if (days == 0) {
                int hours = (int) ((sendCalendar.getTimeInMillis() - timeDate.getTime()) / (60 * 60 * 1000));
                if (hours == 0) {
                    result = Math.max((sendCalendar.getTimeInMillis() - timeDate.getTime()) / (60 * 1000), 1) + "分钟前";
                } else {
                    result = hours + "小时前";
                }
            } else if (days == 1) {
                result = "昨天";
            } else if (days == 2) {
                result = "前天";
            } else if (days > 2 && days <= 7) {
                result = days + "天前";
            } else {
                result = dateTimeFormat.format(timeDate);
            }
        }
        return result;
    }

    public static SimpleDateFormat newDateFormat(String format) {
        return new SimpleDateFormat(format, Locale.CHINA);
    }

    public static String formatNow(SimpleDateFormat fmt) {
        try {
            return fmt.format(new Date());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps the start of every non-overlapping match to its exclusive end. Starts are distinct, so
     * no entry is overwritten, and the HashMap keeps no order.
     */
    public static Map<Integer, Integer> findMatches(String text, String regex) throws PatternSyntaxException {
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        // 匹配的起始位置 -> 结束位置
        Map<Integer, Integer> result = new HashMap<>();
        while (matcher.find()) {
            result.put(matcher.start(), matcher.end());
        }
        return result;
    }

    public static boolean isEmail(String email) {
        // Whitespace-only input is rejected here, but the pattern then runs on the untrimmed
        // string, so surrounding spaces make the match fail.
        if ((email == null) || (email.trim().length() == 0))
            return false;
        return emailPattern.matcher(email).matches();
    }

    public static boolean isBlank(CharSequence str) {
        // Null, empty and the exact text "null" count as blank, and only space, tab, CR and LF
        // count as whitespace; unlike isBlankOrNull, "NULL" is not blank here.
        if (str == null || "".contentEquals(str) || "null".contentEquals(str))
            return true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    public static boolean isBlankOrNull(String str) {
        // Same rule as isBlank, except that "null" is matched ignoring case.
        if (str == null || "".equals(str) || str.equalsIgnoreCase("null"))
            return true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(Collection list) {
        return list == null || list.isEmpty();
    }

    public static boolean isPhoneNumber(String number) {
        if (isBlankOrNull(number))
            return false;
        // Spaces are stripped first, so "138 0013 8000" becomes 11 digits and is then checked for
        // a leading 1 followed by 3 to 9.
        String num = number.replaceAll(" ", "");
        if (num.length() == 11) {
            for (int i = 0; i < 11; i++) {
                if (!PhoneNumberUtils.isISODigit(num.charAt(i)))
                    return false;
            }
            Pattern p = Pattern
                    .compile("^1[3|4|5|6|7|8|9]\\d{9}$");
            Matcher m = p.matcher(num);
            return m.matches();
        }
        return false;
    }


    public static Date parseDateTime(String value) {
        // Blank or unreadable text gives null, and a parse error is logged, so callers must handle
        // null.
        if (isBlankOrNull(value)) return null;
        try {
            return dateTimeFormat.parse(value);
        } catch (ParseException e) {
            LogUtil.e("出错了:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
