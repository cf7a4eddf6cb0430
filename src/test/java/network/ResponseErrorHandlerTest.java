/*
 * Checks ResponseErrorHandler's digit converters: Latin digits become Extended Arabic-Indic
 * digits, and both that set and Arabic-Indic digits map back to Latin, while other characters are
 * kept.
 */
package network;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ResponseErrorHandlerTest {

    @Test
    public void convertsDigitsBothWays() {
        assertEquals("\u06F0\u06F1\u06F9 km", ResponseErrorHandler.toPersianDigits("019 km"));
        assertEquals("019-45", ResponseErrorHandler.toLatinDigits("\u06F0\u06F1\u06F9-\u0664\u0665"));
        assertEquals("pass19", ResponseErrorHandler.toLatinDigits("pass\u06F1\u06F9"));
        // Converting text that is already Latin a second time leaves it unchanged.
        assertEquals("pass19", ResponseErrorHandler.toLatinDigits(ResponseErrorHandler.toLatinDigits("pass19")));
    }
}
