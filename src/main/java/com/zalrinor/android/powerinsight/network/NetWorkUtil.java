package com.zalrinor.android.powerinsight.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP and HTTPS GET requests off the main thread. The reply reaches the caller's handler as a
 * Message with what = url.hashCode() and obj = the body; on failure obj is null and arg1 is an
 * index into R.array.request_error_desc (ERROR_NETWORK or ERROR_SERVER).
 */
public class NetWorkUtil {

    /** The request could not be sent or its reply not read. */
    public static final int ERROR_NETWORK = 0;
    /** The server answered with a status other than 200 OK. */
    public static final int ERROR_SERVER = 1;

    private static final int TIMEOUT_MILLS = 15000;

    private static final NetWorkUtil sInstance = new NetWorkUtil();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private NetWorkUtil() {
    }

    public static NetWorkUtil getInstance() {
        return sInstance;
    }

    /**
     * Called on the main thread. With showProgress, a progress dialog with message stays up until
     * the reply is handed to handler.
     */
    public void requestString(Context context, final String url, boolean showProgress, String message,
                              final Handler handler) {
        final ProgressDialog progressDialog = showProgress
                ? ProgressDialog.show(context, null, message, true, false) : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Message msg = Message.obtain(handler, url.hashCode());
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        conn.setConnectTimeout(TIMEOUT_MILLS);
                        conn.setReadTimeout(TIMEOUT_MILLS);
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                            msg.obj = readBody(conn.getInputStream());
                        else
                            msg.arg1 = ERROR_SERVER;
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    msg.arg1 = ERROR_NETWORK;
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        msg.sendToTarget();
                    }
                });
            }
        }).start();
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

}
