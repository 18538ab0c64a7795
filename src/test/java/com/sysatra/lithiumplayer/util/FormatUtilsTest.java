/*
 * Checks duration formatting and the letter-group sort key on fixed inputs. 3725000 ms is 1 h 2
 * min 5 s, and 3725042 adds 42 ms, shown as three digits. 125000 ms is 2 min 5 s, with no hour
 * field.
 */
package com.sysatra.lithiumplayer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void durationsKeepHoursApartFromMinutes() {
        assertEquals("01:02:05", FormatUtils.formatDuration(3725000));
        assertEquals("02:05", FormatUtils.formatDuration(125000));
        assertEquals("1:05", FormatUtils.formatDurationShort(65000));
        assertEquals("1:02:05:042", FormatUtils.formatDurationMillis(3725042));
    }

    @Test
    public void sortKeyDropsArticlesAndGroupsDigitsAndSymbols() {
        assertEquals("B", FormatUtils.getSortKey("The Beatles"));
        assertEquals("0-9", FormatUtils.getSortKey("2Pac"));
        // An empty name and a name of blanks give different keys.
        assertEquals("-", FormatUtils.getSortKey(""));
        assertEquals("*", FormatUtils.getSortKey("   "));
    }
}
