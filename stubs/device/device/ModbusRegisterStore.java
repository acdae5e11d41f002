/*
 * Stand-in for the memory of a power device as the app's Modbus frames (device/comm) see it:
 * slave id 0xFE, RTU frames with the standard Modbus CRC-16 (low byte first on the wire).
 * - FC03 reads holding registers (0 unless set), FC16 writes them; other functions answer
 *   exception 01.
 * - The common-data read command (FC16 of 5 registers to the common-data address: 0xABCD,
 *   storage, address high, address low, count <= 64) answers FE 03 80 and 64 words of structured
 *   data from that storage (0 = e2, 1 = ram).
 * - The energy-data read command (FC16 of 3 registers to the energy-data address: 0x0707, year,
 *   month or 0x0808, year, 1) answers FE 03 3E and 31 daily words, or FE 03 18 and 12 monthly
 *   words.
 * - The device password (ASCII, 2 characters per register) is written by FC16 to the password
 *   address: a wrong one answers exception 03, the right one is accepted. Writes that touch a
 *   command register answer exception 0xFD until the right password was written.
 * The BLE stand-in (StandInBluetoothGatt) and the Wi-Fi stand-in (WifiDeviceStandIn) answer from
 * one of these. Values and the password are set by the test; methods are thread-safe.
 */
package device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModbusRegisterStore {

    public static final int SLAVE_ID = 0xFE;

    private final int mPasswordAddr;
    private final int mCommonDataReadCmdAddr;
    private final int mEnergyDataReadCmdAddr;

    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final Map<Long, Integer> mStructuredData = new HashMap<>();
    private final Map<Integer, int[]> mMonthEnergy = new HashMap<>();
    private final Map<Integer, int[]> mYearEnergy = new HashMap<>();
    private final Set<Integer> mCommandAddrs = new HashSet<>();
    private String mPassword;
    private boolean mUnlocked;

    /** The app's default addresses (CommSupportInfo), also those of the shipped device config. */
    public ModbusRegisterStore() {
        mPasswordAddr = 8100;
        mCommonDataReadCmdAddr = 5020;
        mEnergyDataReadCmdAddr = 5015;
    }

    /** Registers from addr on; each value is kept as a 16-bit word (-1 and 0xFFFF are alike). */
    public synchronized ModbusRegisterStore set(int addr, int... values) {
        for (int i = 0; i < values.length; i++) {
            mRegisters.put(addr + i, values[i] & 0xFFFF);
        }
        return this;
    }

    /** regCount registers from addr: 2 characters per register, the first in the high byte, 0 after the text. */
    public ModbusRegisterStore setAscii(int addr, int regCount, String text) {
        int[] words = new int[regCount];
        for (int i = 0; i < text.length() && i < regCount * 2; i++) {
            words[i / 2] |= (text.charAt(i) & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        return set(addr, words);
    }

    /** regCount registers from addr: one UTF-16 unit per register, 0 after the text. */
    public ModbusRegisterStore setUnicode(int addr, int regCount, String text) {
        int[] words = new int[regCount];
        for (int i = 0; i < text.length() && i < regCount; i++) {
            words[i] = text.charAt(i);
        }
        return set(addr, words);
    }

    /** The register at addr as an unsigned word. */
    public synchronized int get(int addr) {
        return mRegisters.getOrDefault(addr, 0);
    }

    /** The text of regCount registers from addr, read as setAscii writes it. */
    public synchronized String getAscii(int addr, int regCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < regCount * 2; i++) {
            int c = (get(addr + i / 2) >> (i % 2 == 0 ? 8 : 0)) & 0xFF;
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** The device password, checked on FC16 writes to the password address. */
    public synchronized ModbusRegisterStore setPassword(String password) {
        mPassword = password;
        mUnlocked = false;
        return this;
    }

    /** Registers whose writes need the password first (e.g. the const command params). */
    public synchronized ModbusRegisterStore setCommandAddrs(int... addrs) {
        for (int addr : addrs) {
            mCommandAddrs.add(addr);
        }
        return this;
    }

    /** Structured data words in storage (0 = e2, 1 = ram) from addr on, read by the common-data command. */
    public synchronized ModbusRegisterStore setStructuredData(int storage, long addr, int... words) {
        for (int i = 0; i < words.length; i++) {
            mStructuredData.put(structuredKey(storage, addr + i), words[i] & 0xFFFF);
        }
        return this;
    }

    /** Daily energy words (up to 31) of one month, read by the energy-data command. */
    public synchronized ModbusRegisterStore setMonthEnergy(int year, int month, int... days) {
        mMonthEnergy.put(year * 100 + month, Arrays.copyOf(days, 31));
        return this;
    }

    /** Monthly energy words (up to 12) of one year, read by the energy-data command. */
    public synchronized ModbusRegisterStore setYearEnergy(int year, int... months) {
        mYearEnergy.put(year, Arrays.copyOf(months, 12));
        return this;
    }

    /**
     * The RTU reply to one whole RTU request, or null (no reply) when the request is not for
     * slave 0xFE or its CRC is wrong.
     */
    public synchronized byte[] answer(byte[] request) {
        int len = request.length;
        if (len < 4 || (request[0] & 0xFF) != SLAVE_ID
                || crc16(request, len - 2) != ((request[len - 2] & 0xFF) | (request[len - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = request[1] & 0xFF;
        if (function != 0x03 && function != 0x10) {
            return exception(function, 0x01);
        }
        int start = word(request, 2);
        int count = word(request, 4);
        if (function == 0x03) {
            if (count < 1 || count > 125) {
                return exception(function, 0x03);
            }
            int[] words = new int[count];
            for (int i = 0; i < count; i++) {
                words[i] = get(start + i);
            }
            return readReply(words);
        }

        if (count < 1 || len != 9 + count * 2 || (request[6] & 0xFF) != count * 2) {
            return exception(function, 0x03);
        }
        int[] data = new int[count];
        for (int i = 0; i < count; i++) {
            data[i] = word(request, 7 + i * 2);
        }
        if (start == mCommonDataReadCmdAddr) {
            return commonDataRead(data);
        }
        if (start == mEnergyDataReadCmdAddr) {
            return energyDataRead(data);
        }
        if (start <= mPasswordAddr && mPasswordAddr < start + count) {
            mUnlocked = mPassword != null && mPassword.equals(ascii(data, mPasswordAddr - start));
            return mUnlocked ? writeReply(request) : exception(function, 0x03);
        }
        for (int addr = start; addr < start + count; addr++) {
            if (mCommandAddrs.contains(addr) && !mUnlocked) {
                return exception(function, 0xFD);
            }
        }
        set(start, data);
        return writeReply(request);
    }

    private byte[] commonDataRead(int[] cmd) {
        if (cmd.length != 5 || cmd[0] != 0xABCD || cmd[4] < 1 || cmd[4] > 64) {
            return exception(0x10, 0x03);
        }
        long addr = (long) cmd[2] << 16 | cmd[3];
        int[] words = new int[64];
        for (int i = 0; i < 64; i++) {
            words[i] = mStructuredData.getOrDefault(structuredKey(cmd[1], addr + i), 0);
        }
        return readReply(words);
    }

    private byte[] energyDataRead(int[] cmd) {
        if (cmd.length == 3 && cmd[0] == 0x0707) {
            return readReply(mMonthEnergy.getOrDefault(cmd[1] * 100 + cmd[2], new int[31]));
        }
        if (cmd.length == 3 && cmd[0] == 0x0808) {
            return readReply(mYearEnergy.getOrDefault(cmd[1], new int[12]));
        }
        return exception(0x10, 0x03);
    }

    private static long structuredKey(int storage, long addr) {
        return (long) storage << 32 | (addr & 0xFFFFFFFFL);
    }

    /** The text of the words from offset on, 2 characters per word, up to the first 0. */
    private static String ascii(int[] words, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset * 2; i < words.length * 2; i++) {
            int c = (words[i / 2] >> (i % 2 == 0 ? 8 : 0)) & 0xFF;
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    /** FE 03, byte count, the words big-endian, CRC. */
    private static byte[] readReply(int[] words) {
        byte[] reply = new byte[5 + words.length * 2];
        reply[0] = (byte) SLAVE_ID;
        reply[1] = 0x03;
        reply[2] = (byte) (words.length * 2);
        for (int i = 0; i < words.length; i++) {
            reply[3 + i * 2] = (byte) (words[i] >> 8);
            reply[4 + i * 2] = (byte) words[i];
        }
        return withCrc(reply);
    }

    /** FE 10, start address and register count of the request, CRC. */
    private static byte[] writeReply(byte[] request) {
        return withCrc(Arrays.copyOf(Arrays.copyOf(request, 6), 8));
    }

    /** FE, function | 0x80, code, CRC. */
    private static byte[] exception(int function, int code) {
        return withCrc(new byte[] {(byte) SLAVE_ID, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    /** Fills the last two bytes with the CRC of the others, low byte first. */
    private static byte[] withCrc(byte[] frame) {
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Modbus CRC-16 (initial 0xFFFF, reflected polynomial 0xA001) of the first len bytes. */
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
