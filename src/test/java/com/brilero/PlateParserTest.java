/*
 * Pins PlateParser's static helpers with plain JUnit checks: extracting plates from recognized
 * text, validating, formatting with the dot, listing misread-character variants, and normalising
 * typed input.
 */
package com.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlateParserTest {

    @Test
    public void extractFindsPlatesLineByLineThenAcrossLines() {
        // Plates come out in text order. The dot and the space inside a line are ignored.
        assertEquals(Arrays.asList("京A88888", "苏E9X7Y2"),
                PlateParser.extract("停车场\n京A·88888\n苏 E9X7Y2"));
        // Neither line holds a plate alone, so the plate is only found by joining them.
        assertEquals(Collections.singletonList("沪C66666"), PlateParser.extract("沪C\n66666"));
        // The longest plate at an anchor wins.
        assertEquals(Collections.singletonList("京AD12345"), PlateParser.extract("京AD12345"));
        assertTrue(PlateParser.extract("无车牌 12345").isEmpty());
        assertTrue(PlateParser.extract(null).isEmpty());
    }

    @Test
    public void isValidTakesAProvinceALetterAndFiveOrSixMore() {
        // Valid means a province character, one letter, and five or six more letters or digits. A
        // lowercase letter and the dot are accepted.
        assertTrue(PlateParser.isValid("京A12345"));
        assertTrue(PlateParser.isValid("京AD12345"));
        assertTrue(PlateParser.isValid("京a·12345"));
        assertFalse(PlateParser.isValid("京A1234"));
        assertFalse(PlateParser.isValid("京A1234567"));
        assertFalse(PlateParser.isValid("京112345"));
        assertFalse(PlateParser.isValid("XA12345"));
        assertFalse(PlateParser.isValid(null));
    }

    @Test
    public void formatPutsTheDotAfterProvinceAndLetter() {
        assertEquals("京A·12345", PlateParser.format("京A12345"));
        assertEquals("京A", PlateParser.format("京A"));
    }

    @Test
    public void variantsKeepTheProvinceAndStopAtTheCap() {
        // The first variant is the input itself. Others swap look-alikes, for example 0 to D, or A
        // to 4 together with 0 to O, and all keep the province character.
        List<String> variants = PlateParser.variants("京A01234");
        assertEquals("京A01234", variants.get(0));
        assertTrue(variants.contains("京AD1234"));
        assertTrue(variants.contains("京4O1234"));
        for (String v : variants) assertTrue(v, v.startsWith("京"));
        // Six 8s with B as their twin make 64 spellings: the cap keeps 40.
        assertEquals(40, PlateParser.variants("京B88888").size());
        // Input with no plate characters gives no variants at all.
        assertTrue(PlateParser.variants("·").isEmpty());
    }

    @Test
    public void fromUserInputFoldsCaseWidthAndSeparators() {
        // Width, case, spaces and the dot are all folded: the full-width ａ and ３ become A and 3.
        assertEquals("京A12345", PlateParser.fromUserInput(" 京ａ·12３45 "));
    }
}
