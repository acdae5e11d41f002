/*
 * Checks the FC03 and FC16 frames byte for byte: the requests they build, compared with a CRC
 * computed here, and how identifyRecvData judges answers. The answers cover short input, echoes of
 * another address, exception replies and bad CRCs. Each answer is built with withCrc, so only the
 * bytes under test differ from a valid frame. Results are read through isSuccess, getErrorCode,
 * getFailureReason and getData.
 */
package com.zalrinor.android.powerinsight.device.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests built and answers taken apart by the app's Modbus RTU frames (slave 0xFE, CRC low byte first). */
@RunWith(RobolectricTestRunner.class)
public class ModbusFrameTest {
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (byte) v[i];
        return r;
    }

    /** The bitwise Modbus CRC-16 (poly 0xA001, init 0xFFFF) appended low byte first, as a device sends it. */
    private static byte[] withCrc(int... v) {
        int crc = 0xFFFF;
        for (int x : v) {
            // The byte is folded into the low end, then shifted out bit by bit, with the reflected
            // polynomial XORed in whenever a 1 drops off.
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        byte[] r = Arrays.copyOf(b(v), v.length + 2);
        r[v.length] = (byte) crc;
        r[v.length + 1] = (byte) (crc >>> 8);
        return r;
    }

    private static int take(ModbusFrame f, byte[] answer) {
        return f.identifyRecvData(answer, answer.length);
    }

    @Test
    public void fc03ReadsRegisters() {
        FC03ModbusFrame f = new FC03ModbusFrame(8000, 2, null, null, 2000, 3000);
        byte[] req = new byte[8];
        assertEquals(8, f.getSendData(req));
        // 8000 is 0x1F40 and the count 2 is 00 02, so slave, function, address, count and CRC make
        // 8 bytes.
        assertArrayEquals(withCrc(0xFE, 0x03, 0x1F, 0x40, 0x00, 0x02), req);
        // The CRC bytes D7 C7 are written out literally, so this check does not depend on withCrc.
        assertArrayEquals(b(0xFE, 0x03, 0x1F, 0x40, 0x00, 0x06, 0xD7, 0xC7),
                Arrays.copyOf(sent(new FC03ModbusFrame(8000, 6, null, null, 0, 0)), 8));

        byte[] answer = withCrc(0xFE, 0x03, 0x04, 0x50, 0x49, 0xFF, 0xCE);
        // With only 5 of the 9 answer bytes, the frame returns 0 rather than a success or failure
        // code.
        assertEquals(0, f.identifyRecvData(answer, 5));
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS, take(f, answer));
        assertTrue(f.isDone() && f.isSuccess());
        assertEquals(0, f.getErrorCode());
        assertEquals(0x5049, f.getData()[0]);
        // 0xFFCE comes back as -50, so each word is kept as a signed 16-bit value.
        assertEquals(-50, f.getData()[1]);
    }

    private static byte[] sent(ModbusFrame f) {
        byte[] buf = new byte[64];
        return Arrays.copyOf(buf, f.getSendData(buf));
    }

    @Test
    public void fc16WritesRegisters() {
        FC16ModbusFrame f = new FC16ModbusFrame(4000, new short[]{100, (short) 0xABCD}, null, "tag", 2000, 3000);
        // 4000 is 0x0FA0. The byte count 04 comes before the two words 00 64 and AB CD.
        assertArrayEquals(withCrc(0xFE, 0x10, 0x0F, 0xA0, 0x00, 0x02, 0x04, 0x00, 0x64, 0xAB, 0xCD), sent(f));

        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS, take(f, withCrc(0xFE, 0x10, 0x0F, 0xA0, 0x00, 0x02)));
        assertTrue(f.isSuccess());
        assertEquals(0, f.getErrorCode());

        // An echo of another address is refused.
        f.reset();
        // reset makes the frame usable again. An echo naming 0x0FA1, which is 4001, is OK_FAILED.
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_FAILED, take(f, withCrc(0xFE, 0x10, 0x0F, 0xA1, 0x00, 0x02)));
        assertFalse(f.isSuccess());

        // An address of 0x8000 or more echoes as sent.
        FC16ModbusFrame high = new FC16ModbusFrame(40000, new short[]{1}, null, "tag", 2000, 3000);
        // 40000 is 0x9C40, with the top bit set, and the echo still matches.
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS, take(high, withCrc(0xFE, 0x10, 0x9C, 0x40, 0x00, 0x01)));
        assertTrue(high.isSuccess());
    }

    @Test
    public void exceptionAnswersCarryTheDeviceCode() {
        FC03ModbusFrame read = new FC03ModbusFrame(65000, 20, null, null, 0, 0);
        // An exception reply, function 0x83 with code 02, counts as a finished success at frame
        // level. The device's refusal shows only as ERROR_ID.
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS, take(read, withCrc(0xFE, 0x83, 0x02)));
        assertTrue(read.isSuccess());
        assertEquals(ModbusFrame.ERROR_ID, read.getErrorCode());

        FC16ModbusFrame write = new FC16ModbusFrame(5000, new short[]{1}, null, "cmd", 0, 0);
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS, take(write, withCrc(0xFE, 0x90, 0xFD)));
        assertEquals(ModbusFrame.ERROR_PERMISSION_DENIED, write.getErrorCode());
    }

    @Test
    public void badCrcIsRefused() {
        FC03ModbusFrame f = new FC03ModbusFrame(100, 1, null, null, 0, 0);
        byte[] answer = withCrc(0xFE, 0x03, 0x02, 0x12, 0x34);
        // Flipping the low bit of the CRC's high byte keeps the frame length valid, so only the
        // CRC check can refuse it.
        answer[answer.length - 1] ^= 0x01;
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_FAILED, take(f, answer));
        assertFalse(f.isSuccess());
        assertEquals(ModbusFrame.FAILURE_CRC_MISMATCH, f.getFailureReason());
        assertEquals(0, f.getData()[0]);

        FC16ModbusFrame w = new FC16ModbusFrame(100, new short[]{1}, null, null, 0, 0);
        byte[] echo = withCrc(0xFE, 0x10, 0x00, 0x64, 0x00, 0x01);
        // Index 6 is the CRC's low byte in this 8-byte echo.
        echo[6] ^= 0x10;
        assertEquals(ModbusFrame.IDENTIFY_RECVDATA_OK_FAILED, take(w, echo));
        assertEquals(ModbusFrame.FAILURE_CRC_MISMATCH, w.getFailureReason());
    }
}
