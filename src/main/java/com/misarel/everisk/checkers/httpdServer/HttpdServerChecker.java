package com.misarel.everisk.checkers.httpdServer;

import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.util.ResultCallback;
import com.misarel.everisk.util.CoreBridge;

import java.io.File;
import java.io.IOException;

public class HttpdServerChecker extends PeriodicChecker implements ResultCallback {
    public static boolean httpEnabled = false;
    /**
     * 是否传输http的数据
     */
    public static boolean httpDataEnabled = false;
    public StatusPageServer server = null;

    public HttpdServerChecker() {
        super("httpd", 60);
    }

    @Override
    public void deliver(Object result) {
        StringBuffer buffer = new StringBuffer();
        if (null != result) {
            if (result instanceof byte[]) {
                buffer.append(new String((byte[]) result));
            } else {
                buffer.append(result);
            }
        }
    }

    @Override
    public void run() {

    }



    @Override
    public void beforeRun() {
        super.beforeRun();
        if (CoreBridge.hasLoaderStub()) {
            httpEnabled = CoreBridge.evaluate("riskd_http");
            httpDataEnabled = CoreBridge.evaluate("riskd_httpdata");
        } else {
            httpEnabled = new File("riskd_http").exists();
            httpDataEnabled = new File("riskd_httpdata").exists();
        }
        if (httpEnabled) {
            new Thread() {
                int port = 10086;

                @Override
                public void run() {
                    try {
                        server = new StatusPageServer(port);
                        // Try successive ports until the server starts
                        for (int i = 1; i < 100; i++) {
                            try {
                                server.start();
                                break;
                            } catch (IOException e) {
                                server = new StatusPageServer(port + i);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }
}
