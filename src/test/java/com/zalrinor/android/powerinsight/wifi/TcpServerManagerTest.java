/*
 * Checks that cancelling a TcpServerManager task that is blocked in accept frees the manager for
 * the next task. The first task is cancelled once its listener reports that accept has started. A
 * second task on a new port must then serve its bytes to a client.
 */
package com.zalrinor.android.powerinsight.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpServerManagerTest {

    /** A task cancelled while it waits in accept ends, so the next task gets the worker. */
    @Test
    public void aTaskCancelledWhileAcceptingMakesWayForTheNext() throws Exception {
        TcpServerManager manager = TcpServerManager.newInstance();
        CountDownLatch accepting = new CountDownLatch(1);
        TcpServerTask first = new TcpServerTask(freePort(), new byte[] {1});
        first.setOnTcpStatusListener(new TcpServerTask.OnTcpStatusListener() {
            public void onTcpResponseCompleted(TcpServerTask task, byte[] responseData) {}
            public void onTcpRequestCompleted(TcpServerTask task, byte[] requestData) {}
            public void onTcpResponseTimeout(TcpServerTask task, byte[] requestData) {}
            public void onTcpAcceptStarted(TcpServerTask task) { accepting.countDown(); }
            public void onTcpAccepted(TcpServerTask task, Socket socket) {}
        });
        manager.executeTcpServer(first);
        assertTrue(accepting.await(5, TimeUnit.SECONDS));
        // Gives the worker time to block in accept after the callback.
        Thread.sleep(200);
        manager.cancelTcpServer();

        int port = freePort();
        manager.executeTcpServer(new TcpServerTask(port, new byte[] {7, 8}));
        try (Socket socket = connect(port, 5000)) {
            // readAllBytes returns only when the server side closes, so getting the exact bytes
            // also shows the task finished its response.
            assertArrayEquals(new byte[] {7, 8}, socket.getInputStream().readAllBytes());
        } finally {
            manager.cancelTcpServer();
        }
    }

    /**
     * Binding port 0 lets the system choose a free port, which is released again for the task to
     * use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Socket connect(int port, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                // The task opens its server socket on its own thread, so refused connects are
                // retried every 50 ms until the deadline.
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(50);
            }
        }
    }
}
