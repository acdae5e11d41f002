/*
 * Stand-in for the Wi-Fi module of a power device. It listens for the app's UDP command
 * "set>server=IP:PORT;" on 127.0.0.1:58899 (with SO_REUSEADDR, since the app's sender binds the
 * same port), then connects to the app's TCP server at IP:PORT and answers every Modbus-TCP
 * wrapped request (7-byte header, function byte 04, then a whole RTU frame) at once, in one
 * write: the same wrapper around the RTU reply of its ModbusRegisterStore. Each new command drops
 * the old connection and connects again. The constructor starts it; close() stops it.
 */
package device;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiDeviceStandIn implements Closeable {

    public static final int UDP_PORT = 58899;
    private static final Pattern SET_SERVER = Pattern.compile("set>server=([^:;]+):(\\d+);");

    private final ModbusRegisterStore mStore;
    private final DatagramSocket mUdpSocket;
    private Socket mTcpSocket;

    public WifiDeviceStandIn(ModbusRegisterStore store) throws IOException {
        mStore = store;
        mUdpSocket = new DatagramSocket(null);
        mUdpSocket.setReuseAddress(true);
        mUdpSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
        startDaemon("wifi-device-udp", this::listen);
    }

    private static void startDaemon(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.setDaemon(true);
        t.start();
    }

    private void listen() {
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mUdpSocket.receive(packet);
            } catch (IOException e) {
                return; // closed
            }
            Matcher m = SET_SERVER.matcher(new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII));
            if (m.find()) {
                connect(m.group(1), Integer.parseInt(m.group(2)));
            }
        }
    }

    private synchronized void connect(String host, int port) {
        closeTcp();
        try {
            InetAddress address = InetAddress.getByName(host);
            // Runs talk to this machine only.
            if (!address.isLoopbackAddress() || mUdpSocket.isClosed()) {
                return;
            }
            Socket socket = new Socket(address, port);
            socket.setTcpNoDelay(true);
            mTcpSocket = socket;
            startDaemon("wifi-device-tcp", () -> serve(socket));
        } catch (IOException e) {
            // Nobody listens there: wait for the next command.
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                // The length field counts the RTU frame plus 2.
                byte[] request = new byte[((header[4] & 0xFF) << 8 | (header[5] & 0xFF)) - 2];
                in.readFully(request);
                byte[] reply = mStore.answer(request);
                if (reply == null) {
                    continue;
                }
                byte[] frame = Arrays.copyOf(header, header.length + reply.length);
                frame[4] = (byte) ((reply.length + 2) >> 8);
                frame[5] = (byte) (reply.length + 2);
                System.arraycopy(reply, 0, frame, header.length, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            // Closed by either side.
        }
    }

    private void closeTcp() {
        if (mTcpSocket != null) {
            try {
                mTcpSocket.close();
            } catch (IOException e) {
            }
            mTcpSocket = null;
        }
    }

    @Override
    public synchronized void close() {
        mUdpSocket.close();
        closeTcp();
    }
}
