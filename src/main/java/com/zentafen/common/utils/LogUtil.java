/*
 * Appends timestamped, tagged lines to one log file per day under a directory that setLogPath or
 * init supplies, and keeps lines in memory until that directory is known. Each logging call takes
 * LOCK, formats the line through formatLog, asks getFile for today's file and appends to it with a
 * FileWriter that is closed after the write. getFile returns null while no directory is set, which
 * sends the line into logList; init later flushes that list with an [old] marker. On the first
 * write of a new day, deleteOldFile removes the oldest .log file once seven or more are present.
 */
package com.zentafen.common.utils;

import android.app.Application;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogUtil {

	/**
	 * Log directory, ending in '/' whether set by setLogPath or by init; while it is empty,
	 * getFile returns null and lines are buffered.
	 */
	private static String LOG_FILE_PRINT_DIR;
	// 文件夹最多7个文件
	private final static int LOG_FILE_TOTAL = 7;
	/**
	 * Day file name in yyyy-MM-dd.log form, overwritten by createLogFile and hasLogFile each time
	 * they run.
	 */
	private static String currentFileName;
	// 在接入方给APP文件夹路径之前先保存log到list里面
	private static final List<String> logList = new ArrayList<>();
	// 文件大小限制50M
	private final static long LOG_SIZE_MAX = 50;
	private final static String TAG = "LogUtil";
	private static boolean showLogcat = true;
	/**
	 * Formats the current date into a file name and, in deleteOldFile, parses file names back into
	 * dates for sorting.
	 */
	private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Serialises the level methods, error and setLogPath so each line is formatted and appended as
	 * one unit.
	 */
	private final static Object LOCK = new Object();

	public static void setShowLogcat(boolean showLogcat) {
		LogUtil.showLogcat = showLogcat;
	}

	/**
	 * 根据调用位置生成TAG，获取失败时返回 randomTag
	 */
	public static String generateTag() {
		String rc = "randomTag";
		try {
			String callingClazz = null;
			// Index 4 of the current thread's stack trace is taken as the caller frame.
			final int stackIndex = 4;
			StackTraceElement ste = Thread.currentThread().getStackTrace()[stackIndex];
			String tag = ste.getFileName();
			if (!TextUtils.isEmpty(tag)) {
				// Drops the last five characters to strip ".java", e.g. "MainActivity.java"
				// becomes "MainActivity", giving a tag like "MainActivity--onCreate(42)".
				tag = tag.length() > 5 ? tag.substring(0, tag.length() - 5)
						: tag;
				callingClazz = tag + "--" + ste.getMethodName() + "("
						+ ste.getLineNumber() + ")";
				callingClazz = TextUtils.isEmpty(callingClazz) ? tag
						: callingClazz;
				tag = callingClazz;
			}
			rc = TextUtils.isEmpty(tag) ? rc : tag;

		} catch (Exception e) {
			// Any failure, such as a stack shorter than five frames, leaves the "randomTag"
			// default.
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * 设置log path
	 * 
	 * @param path
	 */
	public static void setLogPath(String path) {

		if (TextUtils.isEmpty(path)) {
			return;
		}
		synchronized (LOCK) {
			// Adds a trailing '/' so file names can be appended directly, e.g. "/data/logs"
			// becomes "/data/logs/".
			LOG_FILE_PRINT_DIR = path.endsWith("/") ? path : path + "/";
		}
	}

	/**
	 * 日志目录为应用外部文件目录 sdk 下的 log/，外部目录不可用时使用内部文件目录
	 * 
	 * @param context
	 */
	public static void init(Application context) {
		// Does nothing when a directory is already set, and in that case the buffer flush below
		// does not run either.
		if (TextUtils.isEmpty(LOG_FILE_PRINT_DIR)) {
			// getExternalFilesDir returns null when shared storage is unavailable, hence the
			// fallback to internal storage.
			File cachedir = context.getExternalFilesDir("sdk");
			if (cachedir == null) {
				cachedir = context.getFilesDir();
			}
			String dirName = cachedir.getAbsolutePath();
			LOG_FILE_PRINT_DIR = dirName + "/log/";

			StringBuilder sizeInfo = new StringBuilder().append("logList.size= ").append(logList.size());
			// Writes out lines that were logged before any directory existed.
			printOldLog(logList);
		}
	}

	/**
	 * Prints the trace to standard error and also appends it to the log file as an entry tagged
	 * System.err.
	 */
	public static void error(String tag, Exception e) {
		synchronized (LOCK) {
			e.printStackTrace();
			printStackTrace(e);
		}
	}

	/**
	 * 判断是否已经存在日志文件
	 */
	private static boolean hasLogFile() {
		// Reports whether today's file already exists, updating currentFileName on the way.
		boolean result = false;
		currentFileName = FILE_NAME_FORMAT.format(new Date(System
				.currentTimeMillis()))
				+ ".log";
		File f = new File(LOG_FILE_PRINT_DIR + currentFileName);
		if (f.exists()) {
			result = true;
		}
		return result;
	}

	/**
	 * Holds LOCK across format and append so concurrent callers never interleave inside a line.
	 */
	public static void d(String tag, String content) {
		synchronized (LOCK) {
			printLog("DEBUG", tag, content);

		}
	}

	public static void i(String tag, String content) {
		synchronized (LOCK) {
			printLog("INFO ", tag, content);

		}
	}

	public static void e(String tag, String content) {

		synchronized (LOCK) {
			printLog("ERROR", tag, content);

		}
	}

	public static void w(String tag, String content) {
		synchronized (LOCK) {
			printLog("WARN ", tag, content);

		}
	}

	private static void printOldLog(List<String> oldLogs) {
		if (oldLogs != null && !oldLogs.isEmpty()) {
			try {
				Writer fw = new FileWriter(getFile(), true);
				Iterator<String> iterator = oldLogs.iterator();
				while (iterator.hasNext()) {
					String mesString = iterator.next();
					// Each buffered line already ends in a newline from formatLog, so the "[old] "
					// marker lands on its own following line.
					String string = mesString
							+ "[old] " + "\n";
					fw.write(string);
				}
				// The list is emptied only after every line was written; a write failure jumps to
				// the catch and keeps the list intact.
				oldLogs.clear();
				fw.flush();
				fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void printStackTrace(Exception e) {

		// Renders the trace into a string so it follows the same buffer-or-append path as
		// printLog.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String logStr = formatLog("ERROR", "System.err", sw.toString());
		File file = getFile();
		if (file == null) {
			logList.add(logStr);
			return;
		}
		try {
			Writer fw = new FileWriter(file, true);
			fw.write(logStr);
			fw.flush();
			fw.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	private static void printLog(String level, String tag, String content) {

		String logStr = formatLog(level, tag, content);
		File file = getFile();
		// A null file means no directory yet; the line waits in logList until init flushes it.
		if (file == null) {
			logList.add(logStr);
			return;
		}
		try {
			// Append mode, opened and closed per line, so no file handle is held between calls.
			Writer fw = new FileWriter(file, true);
			fw.write(logStr);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces "date time.millis [pid-tid][tag] content\n"; an 11-digit run has its middle four
	 * digits masked, e.g. 13812345678 becomes 138****5678.
	 */
	private static String formatLog(String logLevel, String tag, String logStr) {
		// 手机号中间四位打码
		logStr = logStr.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		StringBuilder builder = new StringBuilder();
		String logTime = format.format(new Date(System.currentTimeMillis()));
		builder.append(logTime + " ");
		String threadInfo = android.os.Process.myPid() + "-"
				+ android.os.Process.myTid();
		String pId = "[" + threadInfo + "]";
		builder.append(pId);
		builder.append("[" + tag + "] ");
		builder.append(logStr);
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 拿到要打印的file对象,拿不到空
	 * 
	 * @return
	 */
	public static File getFile() {
		// Returns null until a directory is set; otherwise creates the folder if needed and
		// returns today's file, which FileWriter creates on its first append.
		if (TextUtils.isEmpty(LOG_FILE_PRINT_DIR)) {

			return null;
		}
		File folder = null;
		File file = null;
		folder = new File(LOG_FILE_PRINT_DIR);

		if (!folder.exists()) {
			folder.mkdirs();
		}
		file = createLogFile();
		// A missing file for today means this is the day's first write, the only time pruning
		// runs.
		if (!file.exists()) {
			deleteOldFile(folder);
		}
		return file;
	}

	/**
	 * 日志文件达到7个时在文件夹中删除最老的文件
	 * 
	 * @param folder
	 */
	private static void deleteOldFile(File folder) {
		FilenameFilter nameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".log")) {
					return true;
				}
				return false;
			}
		};

		File[] subFiles = folder.listFiles(nameFilter);
		if (subFiles == null) {
			return;
		}

		// Deletes one file per call, e.g. with seven present six remain before today's file is
		// created.
		if (subFiles.length >= LOG_FILE_TOTAL) {

			Arrays.sort(subFiles, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					String file1Name = "";
					String file2Name = "";
					try {
						// Keeps the yyyy-MM-dd part of the name for parsing.
						file1Name = f1.getName().split(".log")[0];
						file2Name = f2.getName().split(".log")[0];
						Date date1 = FILE_NAME_FORMAT.parse(file1Name);
						Date date2 = FILE_NAME_FORMAT.parse(file2Name);
						return date1.getTime() < date2.getTime() ? -1 : 1;
					} catch (Exception e) {
						StringBuilder sb = new StringBuilder();
						sb.append("file1Name:").append(file1Name)
								.append(",   file2Name:").append(file2Name);
						e.printStackTrace();
					}
					// Names that fail to parse compare as equal, so their place after sorting is
					// not by date.
					return 0;
				}

			});
			// After the ascending sort the earliest date is first.
			subFiles[0].delete();
		}
	}

	private static File createLogFile() {

		currentFileName = FILE_NAME_FORMAT.format(new Date(System
				.currentTimeMillis()))
				+ ".log";
		File f = new File(LOG_FILE_PRINT_DIR + currentFileName);

		return f;
	}

	private static long sizeOf(File f) {
		// Whole megabytes by integer division, e.g. 52,428,799 bytes gives 49, so a file reaches
		// 50 only from 52,428,800 bytes.
		if (f.length() / 1024 / 1024 >= LOG_SIZE_MAX) {

			return f.length() / 1024 / 1024;
		}
		return f.length() / 1024 / 1024;
	}

	/**
	 * @param file
	 *            //判断当前文件大小,决定是否要创建文件
	 * @return
	 */
	private static File isCreateLogFile(File file) {

		// Below 50 MB the given file is returned unchanged; otherwise the file for the current
		// date from createLogFile is returned.
		if (sizeOf(file) < LOG_SIZE_MAX) {

		} else {

			file = createLogFile();

		}
		return file;

	}
}
