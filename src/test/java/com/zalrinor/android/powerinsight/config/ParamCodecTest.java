/*
 * Builds params from a small device config written inline and drives both directions of each
 * codec. setData feeds raw 16-bit registers, and getDisplayStr or the typed getters read the
 * decoded value. getWriteData turns typed text back into registers, or into null when it cannot.
 * load wraps the param tags in a deviceconfig root; ValidationRuleTest reuses it to build its own
 * params.
 */
package com.zalrinor.android.powerinsight.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each param type, declared through the device-config grammar, decodes registers and encodes typed values. */
@RunWith(RobolectricTestRunner.class)
public class ParamCodecTest {
    private static final String P = " permission=\"general\"";

    /**
     * Fails the calling test at once if the config does not load, so later lookups never meet a
     * null config; the 1 is the permission the config is loaded for.
     */
    static Map<String, Param> load(String params) {
        String xml = "<deviceconfig>" + params + "</deviceconfig>";
        Config config = Config.loadConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), 1);
        assertNotNull(config);
        return config.getParamConfig();
    }

    /**
     * Narrows each int to a short, so values above 0x7FFF, such as 0xFFCE, become the negative
     * shorts a register array holds.
     */
    private static short[] s(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (short) v[i];
        return r;
    }

    private static String show(Param p, int... regs) {
        p.setData(s(regs), 0);
        return p.getDisplayStr();
    }

    @Test
    public void decodesRegisters() {
        Map<String, Param> ps = load(
                "<param id=\"dec\" type=\"decimal\" startaddr=\"1\" isunsigned=\"false\" mufactor=\"0.1\" digits=\"1\"/>"
                + "<param id=\"udec\" type=\"decimal\" startaddr=\"2\" isunsigned=\"true\" mufactor=\"0.01\" digits=\"1\"/>"
                + "<param id=\"ldec\" type=\"longdecimal\" startaddr=\"3\" isunsigned=\"true\" mufactor=\"0.001\" digits=\"3\"/>"
                + "<param id=\"flt\" type=\"float\" startaddr=\"5\" digits=\"2\"/>"
                + "<param id=\"hex\" type=\"hex\" startaddr=\"7\"/>"
                + "<param id=\"lhex\" type=\"longhex\" startaddr=\"8\"/>"
                + "<param id=\"time\" type=\"time\" startaddr=\"10\"/>"
                + "<param id=\"date\" type=\"date\" startaddr=\"13\"/>"
                + "<param id=\"dt\" type=\"datetime\" startaddr=\"16\"/>"
                + "<param id=\"dwdt\" type=\"doubleworddatetime\" startaddr=\"22\"/>"
                + "<param id=\"wdate\" type=\"worddate\" startaddr=\"24\"/>"
                + "<param id=\"cst\" type=\"const\" startaddr=\"25\" value=\"0x00A5\"/>"
                + "<param id=\"corr\" type=\"correction\" startaddr=\"26\" targetparamid=\"dec\"/>"
                + "<param id=\"dmap\" type=\"decimalmap\" startaddr=\"27\" map=\"(0,param_runstatus_option_1),(1,param_runstatus_option_2)\"/>"
                + "<param id=\"bmap\" type=\"bitmap\" startaddr=\"28\" startbitindex=\"4\" bitlen=\"2\" map=\"(0,a),(1,b),(2,c)\"/>"
                + "<param id=\"ascii\" type=\"asciistring\" startaddr=\"29\" addrlen=\"3\"/>"
                + "<param id=\"uni\" type=\"unicodestring\" startaddr=\"32\" addrlen=\"3\"/>"
                + "<param id=\"run\" type=\"runstatus\" startaddr=\"35\" addrlen=\"2\" onmask=\"0x0001,0\" warnmask=\"0x0002,0\" faultmask=\"0,0x0100\"/>"
                + "<param id=\"rec1\" type=\"record\" startaddr=\"40\" addrlen=\"8\"/>"
                + "<param id=\"rec2\" type=\"record_v2\" startaddr=\"50\" addrlen=\"8\"/>"
                + "<param id=\"curve\" type=\"powercurve\" startaddr=\"60\" addrlen=\"8\" isunsigned=\"true\" mufactor=\"0.001\"/>");

        // Signed: -52 times 0.1 is -5.2. Unsigned: 0xFFCE is 65486, and times 0.01 gives 654.86,
        // shown to one digit as 654.9.
        assertEquals("-5.2", show(ps.get("dec"), -52));
        assertEquals("0", show(ps.get("dec"), 0));
        assertEquals("654.9", show(ps.get("udec"), 0xFFCE));
        // A long decimal joins two registers, high word first: 0x0001 and 0x86A0 make 100000, and
        // times 0.001 that shows as 100.000 with three digits.
        assertEquals("100.000", show(ps.get("ldec"), 0x0001, 0x86A0));
        // The two registers are the high and low halves of an IEEE 754 single; 0x41480000 is 12.5,
        // shown with two digits.
        assertEquals("12.50", show(ps.get("flt"), 0x4148, 0x0000));
        // Hex shows four lower-case digits for one register and eight for the long form.
        assertEquals("00ab", show(ps.get("hex"), 0x00AB));
        assertEquals("0012abcd", show(ps.get("lhex"), 0x0012, 0xABCD));
        // Time, date and datetime take one register per field, in the order hour, minute, second
        // and year, month, day.
        assertEquals("06:05:04", show(ps.get("time"), 6, 5, 4));
        assertEquals("2025-12-17", show(ps.get("date"), 2025, 12, 17));
        assertEquals("2025-12-17 06:05:04", show(ps.get("dt"), 2025, 12, 17, 6, 5, 4));
        // The doubleword datetime holds the same kind of moment in two registers; the power curve
        // below reuses this pair.
        assertEquals("2025-12-17 06:00:00", show(ps.get("dwdt"), 0x6722, 0x6000));
        assertEquals("2025-12-17", show(ps.get("wdate"), 0x8E19));
        // A const param shows its configured value without any setData.
        assertEquals("00a5", ps.get("cst").getDisplayStr());
        // The correction param shows the raw 7 as it is, not scaled by the 0.1 factor of its
        // target dec.
        assertEquals("7", show(ps.get("corr"), 7));
        // Register value 1 picks the second map entry, and the display is that entry's name.
        assertEquals("param_runstatus_option_2", show(ps.get("dmap"), 1));
        // The bitmap reads bitlen 2 bits from bit 4: 0x0020 >> 4 is 2, which selects the third
        // option, c.
        assertEquals("c", show(ps.get("bmap"), 0x0020));
        assertEquals("PIB", show(ps.get("ascii"), 0x5049, 0x4200, 0x4344));
        // The unicode form holds one character per register, 0x48 then 0x69, ended by 0.
        assertEquals("Hi", show(ps.get("uni"), 0x48, 0x69, 0));

        Param run = ps.get("run");
        // The on mask 0x0001 and the warn mask 0x0002 test the first register, and the fault mask
        // 0x0100 tests the second. Fault outranks warn, warn outranks running, and no bit set
        // means not running.
        run.setData(s(0x0001, 0), 0);
        assertEquals(RunStatusParam.RUN_STATUS_NORMAL_RUNNING, run.getDisplayValue().intValue());
        run.setData(s(0x0003, 0), 0);
        assertEquals(RunStatusParam.RUN_STATUS_WARN, run.getDisplayValue().intValue());
        run.setData(s(0x0003, 0x0100), 0);
        assertEquals(RunStatusParam.RUN_STATUS_FAULT, run.getDisplayValue().intValue());
        run.setData(s(0, 0), 0);
        assertEquals(RunStatusParam.RUN_STATUS_NOT_RUN, run.getDisplayValue().intValue());

        // v1: r0 = year-2000 << 9 | direction << 8 | id; r1 = month << 12. v2: r0 = id; r1 = month << 8 | year-2000.
        // Both: r2 = minute << 10 | hour << 5 | day, r3 = second. An id of 0 ends the list.
        RecordParam rec1 = (RecordParam) ps.get("rec1");
        // 0x3002 >> 9 is 24, giving year 2024, direction bit 0 and id 2; 0x3000 >> 12 gives month
        // 3. 0x7917 gives minute 30, hour 8 and day 23, and 5 is the second. The next four
        // registers start with id 0, so only one record is listed.
        rec1.setData(s(0x3002, 0x3000, 0x7917, 5, 0, 0, 0, 0), 0);
        assertRecord(rec1.getRecords(), 2, 2024, 3);
        RecordParam rec2 = (RecordParam) ps.get("rec2");
        // In v2, r0 holds id 1, and 0x0C19 gives month 12 and year 0x19 = 25, so 2025.
        rec2.setData(s(1, 0x0C19, 0x7917, 5, 0, 0, 0, 0), 0);
        assertRecord(rec2.getRecords(), 1, 2025, 12);
        assertEquals("1", rec2.getDisplayStr());

        PowerCurveParam curve = (PowerCurveParam) ps.get("curve");
        // The registers hold interval 5 minutes, a 3 not checked here, current count 2, the first
        // sample time as the doubleword pair used for dwdt, and then the samples. 1000 and 2500
        // times 0.001 give 1.0 and 2.5.
        curve.setData(s(5, 3, 2, 0x6722, 0x6000, 1000, 2500, 0), 0);
        assertEquals(5, curve.getSampleIntervalMinutes());
        assertEquals(2, curve.getSamplePointCurCount());
        assertEquals(1.0f, curve.getSampleDatas()[0], 1e-6f);
        assertEquals(2.5f, curve.getSampleDatas()[1], 1e-6f);
        Calendar first = curve.getFirstSamplePointDateTime();
        // Only the day and hour of the first sample time are checked, 17 and 6, which agree with
        // the dwdt display above.
        assertEquals(17, first.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, first.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Both record tests use r2 0x7917 and r3 5, so day, hour, minute and second are fixed here and
     * only id, year and month vary.
     */
    private static void assertRecord(List<Record> records, int id, int year, int month) {
        assertEquals(1, records.size());
        Record r = records.get(0);
        assertEquals(id, r.getId());
        assertEquals(year, r.getYear());
        assertEquals(month, r.getMonth());
        assertEquals(23, r.getDay());
        assertEquals(8, r.getHour());
        assertEquals(30, r.getMinute());
        assertEquals(5, r.getSecond());
    }

    @Test
    public void encodesTypedValues() {
        Map<String, Param> ps = load(
                "<param id=\"dec\" type=\"decimal\" startaddr=\"1\" isunsigned=\"false\" mufactor=\"0.1\" digits=\"1\"/>"
                + "<param id=\"ldec\" type=\"longdecimal\" startaddr=\"3\" isunsigned=\"true\" mufactor=\"0.5\" digits=\"1\"/>"
                + "<param id=\"flt\" type=\"float\" startaddr=\"5\" digits=\"2\"/>"
                + "<param id=\"hex\" type=\"hex\" startaddr=\"7\"/>"
                + "<param id=\"lhex\" type=\"longhex\" startaddr=\"8\"/>"
                + "<param id=\"cst\" type=\"const\" startaddr=\"25\" value=\"0x00A5\"/>"
                + "<param id=\"dmap\" type=\"decimalmap\" startaddr=\"27\" map=\"(0,param_runstatus_option_1),(1,param_runstatus_option_2)\"/>"
                + "<param id=\"bmap\" type=\"bitmap\" startaddr=\"28\" startbitindex=\"4\" bitlen=\"2\" map=\"(0,a),(1,b),(2,c)\"/>"
                + "<param id=\"ascii\" type=\"asciistring\" startaddr=\"29\" addrlen=\"3\"/>"
                + "<param id=\"uni\" type=\"unicodestring\" startaddr=\"32\" addrlen=\"3\"/>"
                + "<param id=\"time\" type=\"time\" startaddr=\"10\"/>");

        // Encoding divides by the factor: 12.5 / 0.1 is 125, and text that is not a number gives
        // null.
        assertArrayEquals(s(125), ps.get("dec").getWriteData("12.5"));
        assertArrayEquals(s(-125), ps.get("dec").getWriteData("-12.5"));
        assertNull(ps.get("dec").getWriteData("abc"));
        // 32768 / 0.5 is 65536, which splits into high word 1 and low word 0.
        assertArrayEquals(s(0x0001, 0x0000), ps.get("ldec").getWriteData("32768"));
        // -1.5 as an IEEE 754 single is 0xBFC00000, written high half first.
        assertArrayEquals(s(0xBFC0, 0x0000), ps.get("flt").getWriteData("-1.5"));
        assertArrayEquals(s(0x001F), ps.get("hex").getWriteData("1F"));
        assertArrayEquals(s(0xDEAD, 0xBEEF), ps.get("lhex").getWriteData("DEADBEEF"));
        // A const writes its configured value and ignores the text, even null.
        assertArrayEquals(s(0x00A5), ps.get("cst").getWriteData(null));
        // A name that is not in the map gives null.
        assertArrayEquals(s(0), ps.get("dmap").getWriteData("param_runstatus_option_1"));
        assertNull(ps.get("dmap").getWriteData("param_runstatus_option_9"));
        // Option b is 1, shifted to bit 4, which gives 0x0010.
        assertArrayEquals(s(0x0010), ps.get("bmap").getWriteData("b"));
        // ABC packs as 0x4142, then 0x43 in the high byte of the next register, with zero padding
        // after it. Characters outside ASCII make the whole write null.
        assertArrayEquals(s(0x4142, 0x4300, 0), ps.get("ascii").getWriteData("ABC"));
        assertNull(ps.get("ascii").getWriteData("\u00e9\u4e2d"));
        // Ok is written one character per register and padded with 0.
        assertArrayEquals(s(0x4F, 0x6B, 0), ps.get("uni").getWriteData("Ok"));
        // A time param writes the phone's clock, whatever is typed.
        assertEquals(3, ps.get("time").getWriteData("x").length);
    }

    @Test
    public void writesTheValueTypedOrNothing() {
        Map<String, Param> ps = load(
                "<param id=\"dec\" type=\"decimal\" startaddr=\"1\" isunsigned=\"false\" mufactor=\"0.01\" digits=\"2\"/>"
                + "<param id=\"ldec\" type=\"longdecimal\" startaddr=\"3\" isunsigned=\"true\" mufactor=\"1\" digits=\"0\"/>"
                + "<param id=\"hex\" type=\"hex\" startaddr=\"7\"/>"
                + "<param id=\"lhex\" type=\"longhex\" startaddr=\"8\"/>");
        // 2.3 / 0.01 is 229.99999999999997 in doubles
        assertArrayEquals(s(230), ps.get("dec").getWriteData("2.3"));
        // 3000000000 is 0xB2D05E00, above the signed 32-bit range but inside the unsigned one, so
        // the unsigned long decimal accepts it.
        assertArrayEquals(s(0xB2D0, 0x5E00), ps.get("ldec").getWriteData("3000000000"));
        // Hex gives null for a value that needs more than 16 bits or is negative; the long form
        // refuses 0x100000000, one past 32 bits.
        assertNull(ps.get("hex").getWriteData("1FFFF"));
        assertNull(ps.get("hex").getWriteData("-1"));
        assertNull(ps.get("lhex").getWriteData("100000000"));
    }
}
