/*
 * Checks line breaking at a character limit and the display of byte counts as megabytes with one
 * decimal.
 */
package au.net.jalrimex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {

    @Test
    public void aWordThatWouldPassTheLimitStartsTheNextLine() {
        // At limit 10, "aaaaaaaa bbbbbbbb" would take 17 characters, so the b's start a new line,
        // while "cc dd" takes 5 and stays whole.
        assertEquals("aaaaaaaa\nbbbbbbbb\ncc dd", StringBreaker.breakString("aaaaaaaa bbbbbbbb cc dd", 10));
    }

    @Test
    public void megabytesShowTheirDecimalFraction() {
        assertEquals("1.0MB", StringConverter.bytesToMBs(1024 * 1024 + 5 * 1024));
        assertEquals("1.5MB", StringConverter.bytesToMBs(1024 * 1024 * 3 / 2));
    }
}
