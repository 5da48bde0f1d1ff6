/*
 * Runs the filtering proxy as a service that can be both started and bound. onStartCommand runs
 * startProxy on a new thread. startProxy loads the rules, opens the loopback socket and tries the
 * iptables redirect, and only then publishes mServer. A broadcast receiver stops the service on
 * PROXY_FAILED and reloads the rules on RULE_CHANGE. startProxy and stopProxy are synchronized on
 * the service and share mServer, mIptables and mStopped. Once stopProxy has run, mStopped makes
 * every later start do nothing, so one service instance serves at most once.
 */
package com.lorrovan.mobi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqucn.util.LQLog;
import android.os.Binder;
import android.os.IBinder;

import com.lorrovan.mobi.brazil.FilterRequestHandler;
import com.lorrovan.mobi.business.RuleLoadBusiness;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import sunlabs.brazil.server.Server;

/**
 * The filtering proxy: a Brazil server on a loopback port. With root access port 80 is redirected
 * to it through iptables; otherwise it serves in manual mode and the proxy must be set by hand.
 */
public class ProxyService extends Service {

    /** 本地代理端口 */
    public static final int PORT = 2080;

    private static final String ACTION_PROXY_FAILED = "lorrovan.android.intent.action.PROXY_FAILED";
    private static final String ACTION_RULE_CHANGE = "lorrovan.android.intent.action.RULE_CHANGE";

    private final IBinder mBinder = new LocalBinder();

    /**
     * These fields are volatile because isAlive and isManual are read on other threads, e.g.
     * through the binder, while startProxy writes them on its own thread.
     */
    private volatile Server mServer;
    private volatile boolean mManual;
    /** 设置了转发时的iptables路径，用于停止时删除 */
    private String mIptables;
    /**
     * Set by stopProxy and never cleared, so after that startProxy returns at once.
     */
    private boolean mStopped;

    public class LocalBinder extends Binder {
        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    /**
     * onReceive runs on the main thread, so a RULE_CHANGE reload reads the rules there.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PROXY_FAILED.equals(intent.getAction())) {
                stopSelf();
            } else if (ACTION_RULE_CHANGE.equals(intent.getAction())) {
                loadRules();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PROXY_FAILED);
        filter.addAction(ACTION_RULE_CHANGE);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command gets a new thread. startProxy is synchronized and checks mServer, so
        // repeated starts do nothing while a server exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startProxy();
            }
        }).start();
        // START_STICKY: if the process is killed, the system recreates the service and calls
        // onStartCommand again with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed before the server stops, so a late RULE_CHANGE no longer reaches
        // this instance.
        unregisterReceiver(mReceiver);
        stopProxy();
    }

    /**
     * 代理服务器是否在运行
     */
    public boolean isAlive() {
        return mServer != null && mServer.isAlive();
    }

    /**
     * 没能设置转发，代理需手动设置
     */
    public boolean isManual() {
        return mManual;
    }

    private synchronized void startProxy() {
        if (mStopped || mServer != null) {
            return;
        }
        loadRules();
        Server server;
        try {
            ServerSocket socket = new ServerSocket(PORT, 0, InetAddress.getByName("127.0.0.1"));
            // The handler is named by class, so the Brazil server creates and initializes the
            // FilterRequestHandler itself.
            server = new Server(socket, FilterRequestHandler.class.getName(), new Properties());
        } catch (IOException e) {
            LQLog.logE("lorrovan", "Proxy server failed", e);
            // For example, if the port is already in use, the service stops itself and mServer
            // stays null, so isAlive is false.
            stopSelf();
            return;
        }

        try {
            // If initIptables or the shell call throws, e.g. without root, the proxy falls into
            // manual mode. The server runs either way.
            String iptables = Util.initIptables(this);
            // 本应用自己的请求不转发，免得转回代理
            RootTools.sendShell(iptables + " -t nat -A " + getRedirectRule(), 4000);
            // Saved only after the rule was sent, so stopProxy deletes only a rule that this
            // instance added.
            mIptables = iptables;
            mManual = false;
        } catch (Exception e) {
            LQLog.logW("lorrovan", "No redirect, manual mode: " + e.getMessage());
            mManual = true;
        }
        // 模式定下后才算启动，isAlive()为真时isManual()已可读
        server.start();
        mServer = server;
    }

    /**
     * 规则换成RuleLoadBusiness此刻读到的；全部读入后再替换，过滤中的请求不会遇到空规则
     */
    private void loadRules() {
        Map<String, String> rules = new HashMap<String, String>();
        new RuleLoadBusiness().loadRule(rules);
        // Locking the synchronized map's own monitor matches the lock respond holds while
        // iterating. So a request never sees the map between clear and putAll.
        synchronized (FilterRequestHandler.sDisabledUrlMap) {
            FilterRequestHandler.sDisabledUrlMap.clear();
            FilterRequestHandler.sDisabledUrlMap.putAll(rules);
        }
    }

    private synchronized void stopProxy() {
        // Set first, so a startProxy waiting for the lock finds it and returns instead of starting
        // after the stop.
        mStopped = true;
        if (mIptables != null) {
            try {
                // -D with the same rule text removes the rule that -A added. The uid and port are
                // computed again, so they must still match.
                RootTools.sendShell(mIptables + " -t nat -D " + getRedirectRule(), 4000);
            } catch (Exception e) {
                LQLog.logW("lorrovan", e.getMessage(), e);
            }
            mIptables = null;
        }
        if (mServer != null) {
            // 关闭监听端口，服务器线程随即结束（Server.close()等不到阻塞中的accept返回）
            try {
                mServer.listen.close();
            } catch (IOException e) {
                LQLog.logW("lorrovan", e.getMessage(), e);
            }
            mServer = null;
        }
    }

    private String getRedirectRule() {
        // Example: with uid 10057 the rule reads "OUTPUT -p tcp --dport 80 -m owner ! --uid-owner
        // 10057 -j REDIRECT --to-ports 2080".
        return "OUTPUT -p tcp --dport 80 -m owner ! --uid-owner " + getApplicationInfo().uid
                + " -j REDIRECT --to-ports " + PORT;
    }
}
