/*
 * Stand-in for the class misc.Net of the outside "misc" library the app was built with (no jar of
 * it is in the tree). Only the members the app calls are here: big-endian short/byte conversions
 * for Modbus-TCP headers, byte-array concatenation, a hex dump for logs and IPv4 int formatting.
 */
package misc;

public class Net {

    /** Big-endian short at b[off], b[off + 1]. */
    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    public static byte short2ByteHi(short s) {
        return (byte) (s >> 8);
    }

    public static byte short2ByteLo(short s) {
        return (byte) s;
    }

    /** A new array holding a, then b. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Hex bytes separated by spaces, e.g. "01 03 00 0A". */
    public static String byte2HexStrSpace(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** "a.b.c.d" from an address whose low byte is the first octet (WifiInfo / DhcpInfo order). */
    public static String ip2StrReverseOrder(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >>> 24);
    }

}
