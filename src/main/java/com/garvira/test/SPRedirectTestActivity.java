/*
 * Initializes the secure portal and loads the spnet_redirector native library. It shows one button
 * that, on a background thread, turns on native socket redirection. It then sends a raw HTTP
 * request line to a host on the bridge's proxy port and logs the first reply bytes.
 */
package com.garvira.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garvira.PLog;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SPRedirectTestActivity extends Activity implements View.OnClickListener {
    // Loads the 'spnet_redirector' native library when the class is initialized.
    static {
        System.loadLibrary("spnet_redirector");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initSecurePortal runs before super.onCreate, so the portal is set up before any other
        // activity setup.
        SPLoginActivity.initSecurePortal(this);

        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        Button b = new Button(this);
        b.setText("Redirect");
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hookTest();
            }
        });
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
    }

    private void hookTest() {
        // Socket I/O blocks, so it runs on its own thread instead of the UI thread.
        new Thread() {
            public void run() {
                // Enable native socket redirection
                nativeSetEnable(1);

                try {
                    Socket sock = new Socket();
                    // The port comes from SPLibBridge's proxy instead of a fixed port.
                    sock.connect(new InetSocketAddress("www.vendor.example", SPLibBridge.getProxyPort()));
                    sock.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes());
                    byte []buffer = new byte[1024];
                    // A single read of up to 1024 bytes, and Math.min caps the length at the
                    // buffer size.
                    int readLen = sock.getInputStream().read(buffer);
                    PLog.i(new String(buffer, 0, Math.min(readLen, 1024), "UTF-8"));
                    sock.getInputStream().close();
                    sock.getOutputStream().close();
                    sock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A native method that is implemented by the 'spnet_redirector' native library,
     * which is packaged with this application.
     */
    public static native int nativeSetEnable(int enable);
}
