/*
 * Installs or reinstalls an APK at a stored path by running the package manager shell command, and
 * interprets its text output. install builds the "pm install -r <path>" command, and exec starts
 * it through proc with stderr merged into stdout, waits for it, and appends its output. isSuccess
 * and getFailure then parse that returned string.
 */
package com.elleno.onetalk.util;

import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

public class AppInstaller {
    public static final String TAG = "AppInstaller";
    private String path;

    public AppInstaller(String path){
        this.path = path;
    }

    public String install(){
        StringBuilder out = new StringBuilder();
        String[] args = {"pm","install","-r",path};
        exec(out,args);
        return out.toString();
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Success only means the text "Success" appears somewhere in the output.
     */
    public static boolean isSuccess(String out){
        return out.contains("Success");
    }
    /**
     * Takes the text between the first '[' and the last ']', or up to the end if there is no ']'.
     * For example, "Failure [INSTALL_FAILED_X]" gives "INSTALL_FAILED_X". Returns "UNKNOWN" when
     * there is no '['.
     */
    public static String getFailure(String out){
        int idx = out.indexOf('[');
        if(idx != -1){
            int end = out.lastIndexOf(']');
            if(end == -1) end = out.length();
            return out.substring(idx+1, end);
        }
        return "UNKNOWN";
    }
    /**
     * Returns null when the process cannot be started; the error is only logged.
     */
    public static Process proc(String[] cmd){
        Process proc = null;
        try{
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            proc = builder.start();
        }catch (Exception e){
            Logger.t(TAG, "proc error", e);
        }
        return proc;
    }
    /**
     * Returns the exit code, or -1 if the process never started or the wait threw. Output is read
     * only after the process ends, and the process is destroyed in every case.
     */
    public static int exec(StringBuilder out, String[] cmd){
        Process p = proc(cmd);
        if(p == null) return -1;
        int wait = -1;
        try {
            wait = p.waitFor();
            if(out != null){
                String val = DataUtil.readText(p.getInputStream());
                if(val != null) out.append(val);
            }
        } catch (Exception e) {
            Logger.t(TAG, "exec error", e);
        } finally {
            p.destroy();
        }
        return wait;
    }
}
