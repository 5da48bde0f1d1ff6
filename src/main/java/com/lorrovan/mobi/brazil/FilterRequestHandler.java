/*
 * Handles each request the Brazil proxy receives. respond rebuilds the full url, taking the host
 * from the Host header when iptables redirected a bare path. It then tests the url against the
 * rule prefixes in sDisabledUrlMap, which ProxyService fills. A match is answered here with a
 * redirect or an empty page. When record mode is on, the block is charged to the app found through
 * the client's port, /proc/net/tcp and the package manager. Other requests are sent on with
 * HttpRequest, and their answer is copied back. Returning false leaves the request unanswered by
 * this handler.
 */
package com.lorrovan.mobi.brazil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;
import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.HttpRequest;

/**
 * Blocks or redirects the urls of the rules and forwards every other request to its server.
 */
public class FilterRequestHandler extends BaseRequestHandler {

    /** 拦截规则：url -> 重定向地址（空串表示直接拦截），由ProxyService载入 */
    public static final Map<String, String> sDisabledUrlMap = Collections.synchronizedMap(new HashMap<String, String>());

    /** 找不到发出请求的应用时记录在此名下 */
    public static final String UNKNOWN_PACKAGE = "unknown";
    public static final String UNKNOWN_NAME = "未知应用";

    private Context mContext;
    private LorroVanDatabaseHelper mDatabaseHelper;

    @Override
    public boolean init(Server server, String prefix) {
        // The context comes from the application object, which the proxy's process has set before
        // the server starts.
        mContext = LorroVanApplication.getApplication();
        mDatabaseHelper = new LorroVanDatabaseHelper(mContext);
        return super.init(server, prefix);
    }

    @Override
    public boolean respond(Request request) throws IOException {
        String url = request.url;
        String host = null;
        if (!url.startsWith("http:")) {
            // iptables转来的请求只带路径，主机取自Host头
            host = request.getRequestHeader("Host");
            if (host == null) {
                // Without a Host header the target is unknown, so the handler does not answer.
                return false;
            }
            url = "http://" + host + url;
        }
        // The query is kept apart from the url, so it is put back here. Rules can then match on
        // the query text, and forwarding keeps it.
        if (StringUtil.isNotEmpty(request.query)) {
            url = url + "?" + request.query;
        }

        String redirect = null;
        // Iterating a synchronizedMap requires holding its lock. The lock also keeps loadRules
        // from swapping the rules during the scan.
        synchronized (sDisabledUrlMap) {
            for (Map.Entry<String, String> entry : sDisabledUrlMap.entrySet()) {
                if (url.startsWith(entry.getKey())) {
                    redirect = entry.getValue();
                    break;
                }
            }
        }
        // A null redirect means no rule matched. An empty value is a rule that blocks outright.
        if (redirect != null) {
            LQLog.logD("lorrovan", "block: " + url);
            if (Settings.getInstance(mContext).isFilterMode()) {
                // sock.getPort is the client's port, which is the local port of the app's
                // connection, and getUid looks it up.
                addFilterRecord(request.sock.getPort());
            }
            if (StringUtil.isNotEmpty(redirect)) {
                request.redirect(redirect, null);
            } else {
                // An empty text/html page, so the app gets a normal reply with no content.
                request.sendResponse("", "text/html");
            }
            return true;
        }

        // 发给本机（如代理端口本身）的请求不再转发，免得转回自己
        if (host != null && Util.isLocalHost(host.split(":")[0])) {
            return false;
        }

        HttpRequest target = new HttpRequest(url);
        target.setMethod(request.method);
        request.headers.copyTo(target.requestHeaders);
        // Connection-level headers of the client's hop are dropped before sending the request on;
        // the response gets the same treatment below.
        HttpRequest.removePointToPointHeaders(target.requestHeaders, false);
        // proxyHost, proxyPort and auth come from BaseRequestHandler. When proxyHost is set, the
        // request goes out through that upstream proxy.
        if (proxyHost != null) {
            target.setProxy(proxyHost, proxyPort);
            if (auth != null) {
                target.requestHeaders.add("Proxy-Authorization", auth);
            }
        }
        try {
            // A body is written only for requests that carried one, such as a POST.
            if (request.postData != null) {
                OutputStream out = target.getOutputStream();
                out.write(request.postData);
                out.close();
            }
            target.connect();
            HttpRequest.removePointToPointHeaders(target.responseHeaders, true);
            target.responseHeaders.copyTo(request.responseHeaders);
            // The target's status, length and body are passed back to the client, with its headers
            // already copied.
            request.sendResponse(target.getInputStream(), target.getContentLength(), null, target.getResponseCode());
        } catch (IOException e) {
            LQLog.logW("lorrovan", url, e);
            // Any failure reaching the target, including writing the body, becomes a 502 for the
            // client.
            request.sendError(502, e.getMessage());
        } finally {
            // Closed on every path, so the connection to the target is released.
            target.close();
        }
        return true;
    }

    /**
     * 由客户端连接的端口查出发出请求的应用，计入拦截记录
     */
    private void addFilterRecord(int port) {
        // Starts as the unknown app with a count of 1. It is refined only when the uid maps to a
        // package.
        FilterRecord fr = new FilterRecord();
        fr.mPackageName = UNKNOWN_PACKAGE;
        fr.mName = UNKNOWN_NAME;
        fr.mTotalCount = 1;
        PackageManager pm = mContext.getPackageManager();
        // When no package is found for the uid, e.g. for -1, the record stays unknown.
        String[] packages = pm.getPackagesForUid(getUid(port));
        if (packages != null && packages.length > 0) {
            // A uid shared by several packages is charged to the first package listed.
            fr.mPackageName = packages[0];
            try {
                fr.mName = pm.getApplicationInfo(packages[0], 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                fr.mName = packages[0];
            }
        }
        mDatabaseHelper.addToFilterRecord(fr);
        // Each blocked request also adds one to today's count.
        Util.increaseTodayFilterNum(1);
    }

    /**
     * 在/proc/net/tcp和tcp6中找本地端口为port的连接，返回其uid，找不到返回-1
     */
    private static int getUid(int port) {
        // Searches IPv4 first, then IPv6. A connection made through an IPv6 socket, even to a
        // v4-mapped address, appears only in tcp6.
        for (String file : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // 第一行是表头
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
                    String[] fields = line.trim().split("\\s+");
                    String local = fields[1];
                    if (Integer.parseInt(local.substring(local.indexOf(':') + 1), 16) == port) {
                        return Integer.parseInt(fields[7]);
                    }
                }
            } catch (Exception e) {
                // A read or parse error in one file is logged, and the next file is still
                // searched.
                LQLog.logW("lorrovan", file, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return -1;
    }
}
