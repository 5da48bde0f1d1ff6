/*
 * Static helpers shared by the app's screens and services. They set up a bundled iptables binary
 * through a root shell, and build a system hosts file from the loaded rules. They also check for a
 * running ProxyService, keep a per-day counter of filtered items in shared preferences, and show a
 * handful of dialogs. The hosts, download and counter helpers read the application singleton from
 * LorroVanApplication, so it must exist before they run. Root work goes through
 * RootTools.sendShell with a 4000 ms timeout each time, and replaceHosts writes its file with
 * writeData before copying it into /system.
 */
package com.lorrovan.mobi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.liqucn.util.DateUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrovan.mobi.business.RuleLoadBusiness;
import com.lorrovan.mobi.module.Update;
import com.lorrovan.mobi.ui.UnRootActivity;
import com.lorrovan.mobi.ui.WebActivity;
import com.ralreria.android.MarketConstants;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class Util {

    /**
     * Returns the absolute path of the iptables binary in the app's private files folder, after
     * making it executable and probing it. Any failed check throws instead of returning. The
     * method is synchronized, so concurrent callers run the chmod and probe one at a time.
     */
    public static synchronized String initIptables(Context context)
            throws IOException, RootToolsException,
            TimeoutException, FileNotFoundException {

        // Checked first because every later step runs through the root shell.
        if (!RootTools.isAccessGiven())
            throw new FileNotFoundException("No root access");

        File file = context.getFileStreamPath("iptables");
        if (!file.exists()) {
            Log.e("lorrovan", "No iptables excutable found");
            throw new FileNotFoundException("No iptables executable");
        }
        String iptablesCmd = file.getAbsolutePath();

        // chmod 700 leaves the binary readable, writable and runnable by its owner only.
        RootTools.sendShell("chmod 700 " + iptablesCmd, 4000);
        boolean mountHasNat = false;
        boolean mountHasOutput = false;
        // Both commands go in one shell call and all their output lines are scanned together, so
        // either command's output can set either flag.
        List<String> results = RootTools.sendShell(iptablesCmd + " --version\n"
                + iptablesCmd + " -L -t nat -n\n", 4000);
        // The probe passes only if some line contains OUTPUT and some line contains "v1.4.". For
        // example, a version line "iptables v1.4.11" plus a nat listing with "Chain OUTPUT"
        // passes, but a version line without "v1.4." fails even when OUTPUT is listed.
        for (String result : results) {
            if (result.contains("OUTPUT"))
                mountHasOutput = true;
            if (result.contains("v1.4."))
                mountHasNat = true;
        }

        // A failed probe also throws FileNotFoundException, so callers see a missing binary and an
        // unusable one the same way.
        if (!mountHasOutput || !mountHasNat) {
            Log.e("lorrovan", "Incompatible iptables excutable");
            throw new FileNotFoundException("Incompatible iptables excutable");
        }

        return iptablesCmd;
    }

    /**
     * Scans every running service, with Integer.MAX_VALUE as the limit, for ProxyService by class
     * name. An entry counts only when its pid is above 0, and the scan stops at the first match.
     */
    public static boolean isServiceRunning(Context context) {
        boolean isServiceRunning = false;
        String serviceName = ProxyService.class.getName();
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> service = myManager.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo info : service) {
            if (serviceName.equals(info.service.getClassName()) && info.pid > 0) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    /**
     * Returns true for "localhost" in any letter case, or for a host that the hidden
     * numericToInetAddress turns into a loopback InetAddress. Empty or null input gives false
     * before any lookup.
     */
    public static final boolean isLocalHost(String host) {
        boolean result = false;
        if(StringUtil.isEmpty(host)){
            return result;
        }

        try {
            if (host.equalsIgnoreCase("localhost")) {
                return true;
            }
            // NetworkUtils is a hidden API, so it is reached through reflection
            String pkgName = "android.net.NetworkUtils";
            Class<?> clazz = Class.forName(pkgName);
            Method method = clazz.getMethod("numericToInetAddress", String.class);
            InetAddress a = (InetAddress) method.invoke(null, host);
            result = a.isLoopbackAddress();

        } catch (Exception e) {
            // If the class or method is absent, or the call throws, the error is logged and the
            // result stays false.
            Log.w("lorrovan", null, e);
        }

        return result;
    }

    /**
     * Restricts delivery to receivers in this app's own package by setting the package on the
     * passed intent, which the caller sees changed.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(LorroVanConstants.PACKAGE_NAME);
        context.sendBroadcast(intent);
    }

    /**
     * Writes the hosts file of the current rules (each rule url's host to 127.0.0.1) into the
     * private files folder and, with root access, installs it as the system hosts file.
     */
    public static void replaceHosts() {
        // LinkedHashMap and LinkedHashSet keep the rules' load order and drop repeated hosts, so
        // each host is written once, in first-seen order.
        Map<String, String> rules = new LinkedHashMap<String, String>();
        new RuleLoadBusiness().loadRule(rules);
        Set<String> hosts = new LinkedHashSet<String>();
        for (String url : rules.keySet()) {
            // Only the host part of each rule url is kept; a url without a host, such as a bare
            // path, is skipped.
            String host = Uri.parse(url).getHost();
            if (!StringUtil.isEmpty(host)) {
                hosts.add(host);
            }
        }
        // The localhost line always comes first, so that name still maps to loopback after the
        // system file is replaced. For example, rule urls with hosts a.com, a.com and b.com give
        // three lines: localhost, a.com, b.com.
        StringBuilder content = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts) {
            content.append("127.0.0.1 ").append(host).append("\n");
        }

        // The private copy is rewritten on every call, even when root is not available.
        File file = LorroVanApplication.getApplication().getFileStreamPath("hosts");
        try {
            writeData(content.toString(), file);
            if (RootTools.isAccessGiven()) {
                // The four commands run in one root shell call: remount /system writable, copy the
                // file, make it world-readable with chmod 644, then remount read-only.
                RootTools.sendShell("mount -o remount,rw /system\n"
                        + "cp " + file.getAbsolutePath() + " /system/etc/hosts\n"
                        + "chmod 644 /system/etc/hosts\n"
                        + "mount -o remount,ro /system\n", 4000);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers can't tell whether the system hosts
            // file changed.
            LQLog.logW("lorrovan", "replace hosts error", e);
        }
    }

    public static void startDownload(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LorroVanApplication.getApplication().startActivity(intent);
        } catch (Exception e) {
            // A failure, such as no activity that can view the url, is only logged.
            LQLog.logW("lorrovan", e.getMessage(), e);
        }
    }

    /**
     * Adds num to today's count, stored under today_total_num, with today_text holding the
     * yyyy-MM-dd date the count belongs to. If no date is stored, or the stored date is not today,
     * the count restarts at num and the date becomes today. For example, a stored 2 with an older
     * date and num 3 gives 3, while a stored 2 with today's date gives 5. The method is
     * synchronized, so concurrent increments can't lose an update.
     */
    public static synchronized void increaseTodayFilterNum(long num) {
        PreferenceManager pm = PreferenceManager.getInstance(LorroVanApplication.getApplication());
        String todayText = pm.getSharedString("today_text", null);
        if (StringUtil.isEmptyOrWhitespace(todayText)) {
            pm.putSharedLong("today_total_num", num);
            pm.putSharedString("today_text", DateUtil.format(new Date(), "yyyy-MM-dd"));
        } else {
            try {
                Date date = DateUtil.parseDate(todayText, "yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Calendar today = Calendar.getInstance();
                // Only year, month and day of month are compared, in the default time zone, so any
                // time on the current day matches.
                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                    pm.putSharedLong("today_total_num", pm.getSharedLong("today_total_num", 0) + num);
                } else {
                    pm.putSharedLong("today_total_num", num);
                    pm.putSharedString("today_text", DateUtil.format(new Date(), "yyyy-MM-dd"));
                }
            } catch (Exception e) {
                // A stored date that fails to parse is only printed, and both stored values stay
                // unchanged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the count kept by increaseTodayFilterNum, returning it only while today_text names the
     * current day. A missing, blank, unparsable or older date gives 0 and leaves the stored values
     * alone.
     */
    public static long getTodayFilterNum() {
        long num = 0;
        PreferenceManager pm = PreferenceManager.getInstance(LorroVanApplication.getApplication());
        String todayText = pm.getSharedString("today_text", null);
        if (!StringUtil.isEmptyOrWhitespace(todayText)) {
            try {
                Date date = DateUtil.parseDate(todayText, "yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Calendar today = Calendar.getInstance();
                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                    num = pm.getSharedLong("today_total_num", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return num;
    }

    /**
     * Deletes any existing file, recreates it, and writes the content's bytes in the platform
     * default charset. Errors from creating or writing the file reach the caller.
     */
    public static void writeData(String content, File ouFile) throws Exception {
        if (ouFile.exists())
            ouFile.delete();
        ouFile.createNewFile();
        OutputStream ou = new FileOutputStream(ouFile);
        ou.write(content.getBytes());
        ou.flush();
        ou.close();
    }

    /**
     * Shows the root prompt at most once every two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms, so a
     * dialog shown at time T can reappear only once the clock reaches T + 7,200,000. A stored 0
     * means the dialog was never shown.
     */
    public static void showUnRootDialog(final Activity activity) {
        long alertTime = PreferenceManager.getInstance(activity).getSharedLong("unroot_alert_time", 0);
        if (alertTime == 0 || alertTime + 2 * 60 * 60 * 1000l <= System.currentTimeMillis()) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.dialog_unroot_message).setPositiveButton(R.string.btn_root, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(activity, UnRootActivity.class);
                    activity.startActivity(intent);
                }
            }).setNegativeButton(R.string.btn_cancel, null).create();
            dialog.show();
            // The time is saved right after the dialog is shown, so the two-hour wait counts from
            // its appearance, whichever button the user picks.
            PreferenceManager.getInstance(activity).putSharedLongAsyn("unroot_alert_time", System.currentTimeMillis());
        }
    }

    /**
     * The positive button passes update.mDownloadUrl to startDownload; the negative button only
     * dismisses.
     */
    public static void showClientUpdateDialog(final Activity activity, final Update update) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.client_update_message).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Util.startDownload(update.mDownloadUrl);
            }
        }).setNegativeButton(R.string.btn_no, null).create();
        dialog.show();
    }

    /**
     * Returns the dialog without showing it. It can't be cancelled by the user, so the caller must
     * dismiss it when the rule update ends.
     */
    public static ProgressDialog createRuleUpdateDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.rule_dialog_update_message));
        return dialog;
    }

    /**
     * Shows three contact rows from ReportAdapter in a dialog. Only the first row reacts to taps,
     * opening WebActivity with the report_sina_weibo_url string as its url extra.
     */
    public static void showReportDialog(final Activity activity) {
        ListView listView = new ListView(activity);
        listView.setAdapter(new ReportAdapter(activity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    String url = activity.getString(R.string.report_sina_weibo_url);
                    intent.putExtra(MarketConstants.EXTRA_URL, url);
                    activity.startActivity(intent);
                }
            }
        });
        new AlertDialog.Builder(activity).setTitle("联系我们").setView(listView).setPositiveButton(activity.getString(R.string.btn_ok), null).create().show();
    }

    /**
     * A fixed three-row adapter with no backing items. getCount always reports 3, and getView
     * builds each row from its position alone: positions 0 and 1 match exactly, and every other
     * position takes the last branch.
     */
    private static class ReportAdapter extends ArrayAdapter {

        public ReportAdapter(Context context){
            // The layout id 0 is never used, because getView inflates report_item itself.
            super(context, 0);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.report_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
            TextView textView = (TextView) view.findViewById(R.id.item_tv);
            if(position == 0){
                imageView.setImageResource(R.drawable.ic_sina);
                textView.setText(R.string.report_sina_weibo);
            } else if(position == 1){
                imageView.setImageResource(R.drawable.ic_qq);
                textView.setText(R.string.report_qqqun);
            } else {
                imageView.setImageResource(R.drawable.ic_weixin);
                textView.setText(R.string.report_qq_weibo);
            }

            return view;
        }
    }

}
