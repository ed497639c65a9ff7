/*
 * Checks two StringDateUtils helpers: the phone-number check, which passes an eleven-digit number
 * written with spaces, and the split of a count of seconds into zero-padded hours, minutes and
 * seconds.
 */
package cn.melrenia.qjm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input checks the login and profile sheets rest on. */
@RunWith(RobolectricTestRunner.class)
public class StringDateUtilsTest {
    @Test
    public void phoneNumbersAreElevenDigitsStartingWith13To19() {
        // Spaces are ignored; the cases below fail on the prefix 12, on ten digits, on a letter,
        // and on the literal text null.
        assertTrue(StringDateUtils.isPhoneNumber("138 0013 8000"));
        assertFalse(StringDateUtils.isPhoneNumber("12800138000"));
        assertFalse(StringDateUtils.isPhoneNumber("1380013800"));
        assertFalse(StringDateUtils.isPhoneNumber("1380013800a"));
        assertFalse(StringDateUtils.isPhoneNumber("null"));
    }

    @Test
    public void durationsSplitIntoPaddedHoursMinutesSeconds() {
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s.
        assertArrayEquals(new String[]{"01", "02", "05"}, StringDateUtils.splitDuration(3725));
        // 90000 s is exactly 25 h; hours do not wrap at 24.
        assertArrayEquals(new String[]{"25", "00", "00"}, StringDateUtils.splitDuration(90000));
    }
}
