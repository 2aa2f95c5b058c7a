/*
 * Lists the device's TCP connections by reading the kernel's /proc/net/tcp table and, on request,
 * /proc/net/tcp6, and tags each one with an owning package and process. loadNetConnList fills one
 * shared list through readTable, IPv4 rows first and then IPv6 rows, so the order follows the
 * tables. Addresses are kept as the raw text the kernel prints.
 */
package com.garvira.sportal.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** A TCP connection of the device (from /proc/net/tcp) with the app and process that own it. */
public class SPNetItemInfo {
    public int uid = 0;
    public int pid = 0;
    public String pkgname = "";
    public String local = "";
    public String remote = "";

    /**
     * The device's TCP connections, IPv4 and (withIPv6) IPv6, each with the package of its uid and
     * a running process of that uid; an empty list when the tables cannot be read.
     */
    public static List<SPNetItemInfo> loadNetConnList(Context context, boolean withIPv6) {
        List<SPNetItemInfo> list = new ArrayList<SPNetItemInfo>();
        readTable(context, "/proc/net/tcp", list);
        if (withIPv6) readTable(context, "/proc/net/tcp6", list);
        return list;
    }

    /**
     * Appends one item per data row of the table at path. Any exception, such as an unreadable
     * file or a non-numeric uid, ends this table silently and keeps the rows already added.
     */
    private static void readTable(Context context, String path, List<SPNetItemInfo> list) {
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Running processes are fetched once per table, not per row. With no ActivityManager,
        // every pid stays 0.
        List<ActivityManager.RunningAppProcessInfo> procs = am != null ? am.getRunningAppProcesses() : null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            // The first line holds column titles, not a connection.
            reader.readLine(); // header
            for (String line; (line = reader.readLine()) != null; ) {
                String[] cols = line.trim().split("\\s+");
                // Rows with fewer than eight columns are skipped, because uid is the eighth column
                // (index 7). It follows the slot, local, remote, state, queue, timer and
                // retransmit columns.
                if (cols.length < 8) continue;
                SPNetItemInfo item = new SPNetItemInfo();
                item.local = cols[1];
                item.remote = cols[2];
                item.uid = Integer.parseInt(cols[7]);
                String[] pkgs = pm.getPackagesForUid(item.uid);
                // A uid shared by several packages takes the first package. A uid with no package
                // leaves pkgname empty.
                item.pkgname = pkgs != null && pkgs.length > 0 ? pkgs[0] : "";
                // The first running process whose uid matches gives the pid. Without a match, pid
                // stays 0.
                for (int i = 0; procs != null && i < procs.size(); i++) {
                    if (procs.get(i).uid == item.uid) {
                        item.pid = procs.get(i).pid;
                        break;
                    }
                }
                list.add(item);
            }
            reader.close();
        } catch (Exception e) {
        }
    }
}
