/*
 * Wraps rules in a param's validtion element, loads them through ParamCodecTest.load, and checks
 * that getWriteData returns registers for allowed text and null for refused text. decimal builds a
 * signed one-digit decimal and ascii builds a four-register string, so rules are tried on both
 * numbers and characters. Rules can nest inside and and or.
 */
package com.zalrinor.android.powerinsight.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The validation rules a device config attaches to a param refuse bad values in getWriteData. */
@RunWith(RobolectricTestRunner.class)
public class ValidationRuleTest {
    private static String decimal(String id, String rules) {
        return "<param id=\"" + id + "\" type=\"decimal\" startaddr=\"1\" isunsigned=\"false\" mufactor=\"0.1\" digits=\"1\">"
                + "<validtion>" + rules + "</validtion></param>";
    }

    private static String ascii(String id, String rules) {
        return "<param id=\"" + id + "\" type=\"asciistring\" startaddr=\"10\" addrlen=\"4\">"
                + "<validtion>" + rules + "</validtion></param>";
    }

    private static void accepts(Param p, String... values) {
        for (String v : values)
            assertNotNull(p.getId() + " refused " + v, p.getWriteData(v));
    }

    private static void refuses(Param p, String... values) {
        for (String v : values)
            assertNull(p.getId() + " accepted " + v, p.getWriteData(v));
    }

    @Test
    public void rulesRefuseBadValues() {
        Map<String, Param> ps = ParamCodecTest.load(
                decimal("range", "<rule type=\"rangevalue\" from=\"-10\" to=\"100\"/>")
                + decimal("discrete", "<rule type=\"discretevalue\" value=\"1,2,5\"/>")
                + decimal("integer", "<rule type=\"intergervalue\"/>")
                + decimal("and", "<rule type=\"and\"><rule type=\"intergervalue\"/><rule type=\"rangevalue\" from=\"1\" to=\"247\"/></rule>")
                + decimal("or", "<rule type=\"or\"><rule type=\"rangevalue\" from=\"0\" to=\"10\"/><rule type=\"discretevalue\" value=\"50\"/></rule>")
                + ascii("charlen", "<rule type=\"charlenrange\" from=\"2\" to=\"6\"/>")
                + ascii("chars", "<rule type=\"discretecharvalue\" value=\"0123456789\"/>"));

        // Range bounds are inclusive: -10 and 100 pass, while -10.1 and 100.5 fail.
        accepts(ps.get("range"), "-10", "55.5", "100");
        refuses(ps.get("range"), "-10.1", "100.5");
        // A discrete value must equal one listed value; 1.5 is not one of 1, 2 and 5.
        accepts(ps.get("discrete"), "1", "5");
        refuses(ps.get("discrete"), "3", "1.5");
        accepts(ps.get("integer"), "7", "-3");
        refuses(ps.get("integer"), "7.5");
        // and needs an integer that is also in 1 to 247, so 12.5 fails although it is in range. or
        // passes 9.5 through the range and 50 through the list, while 49 meets neither.
        accepts(ps.get("and"), "1", "247");
        refuses(ps.get("and"), "0", "300", "12.5");
        accepts(ps.get("or"), "0", "9.5", "50");
        refuses(ps.get("or"), "11", "49");
        // The length range 2 to 6 is inclusive at both ends. The character rule allows only listed
        // characters, so one letter refuses the whole string.
        accepts(ps.get("charlen"), "ab", "abcdef");
        refuses(ps.get("charlen"), "a", "abcdefg");
        accepts(ps.get("chars"), "123456");
        refuses(ps.get("chars"), "12a4");
    }
}
