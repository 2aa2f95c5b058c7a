/*
 * Runs external commands, either directly or by writing lines to a shell's standard input, and
 * returns the exit code. If a builder is given, it receives stdout when the exit code is zero and
 * stderr otherwise. proc starts each process with the shared environment and working-directory
 * fields. readBoth drains both output streams before waitFor is called.
 */
package com.elleno.util;

import java.io.File;
import java.io.PrintWriter;

public class ShellUtil {
	/**
	 * When this is null, Runtime.exec lets the child inherit the current working directory.
	 */
	public static String RUNTIME_PWD;
	public static final Logger log = new Logger(ShellUtil.class);
	/**
	 * The child gets only these variables instead of the parent's environment.
	 */
	public static String RUNTIME_ENV[] = new String[] { "PATH=/sbin:/bin:/system/bin:/system/xbin:/vendor/bin" };
	public static String SHELL_CMD = "sh";
	
	public static Process proc (String cmd) {
		Process proc = null;
		try { proc = Runtime.getRuntime().exec(cmd, RUNTIME_ENV, RUNTIME_PWD != null ? new File(RUNTIME_PWD) : null); }
		catch (Exception ex) { log.d("proc error", ex); }
		return proc;
	}
	
	public static int exec (StringBuilder out, String cmd) {
		// i stays -1 if the process cannot start or if reading or waiting throws.
		Process p; String s; int i = -1;
		if ((p = proc(cmd)) == null) return i;
		try {
			// Both streams are drained before waitFor, so a full pipe buffer cannot block the
			// command here.
			String[] r = readBoth(p);
			i = p.waitFor();
			if (out != null) {
				if (i == 0) s = r[0];
				else s = r[1];
				if (s != null) out.append(s);
			}
		}
		catch (Exception ex) { log.d("exec error", ex); }
		finally { p.destroy(); }
		return i;
	}
	
	public static int shell (StringBuilder out, String... cmd) {
		Process p; String s; PrintWriter pw = null; int i = 0;
		// Unlike exec, this returns 0 when the shell cannot be started.
		if ((p = proc(SHELL_CMD)) == null) return i;
		try {
			pw = new PrintWriter(p.getOutputStream());
			for (String line : cmd) pw.println(line);
			// Closing stdin marks the end of input, so the shell exits after the last line;
			// otherwise waitFor would keep waiting for more commands.
			pw.flush();pw.close();pw = null;
			String[] r = readBoth(p);
			i = p.waitFor();
			if (out != null) {
				if (i == 0) s = r[0];
				else s = r[1];
				if (s != null) out.append(s);
			}
		}
		catch (Exception ex) { log.d("shell error", ex); }
		finally { if (pw != null) pw.close();p.destroy(); }
		return i;
	}
	
	/**
	 * stderr is read on a helper thread while stdout is read on the caller's thread. join makes
	 * r[1] visible before returning, and r[1] stays null if the stderr read fails.
	 */
	private static String[] readBoth (final Process p) throws Exception {
		final String[] r = new String[2];
		Thread t = new Thread() {
			public void run () {
				try { r[1] = DataUtil.readText(p.getErrorStream()); }
				catch (Exception ex) { log.d("stderr read error", ex); }
			}
		};
		t.start();
		r[0] = DataUtil.readText(p.getInputStream());
		t.join();
		return r;
	}
}
