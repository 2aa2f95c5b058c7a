/*
 * Checks for a newer app package, asks the user, downloads it with resume support and offers to
 * install it. A background call to run() with step 0 queries the update service, then posts this
 * object through TaskDispatcher to show a dialog and blocks on the update object's monitor. Dialog
 * clicks and download completion move the shared step field and call notifyAll to release that
 * waiting thread. The socket timeout raised for the download is restored once the step-0 pass
 * ends, and a result code is then posted to task.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RemoteViews;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.UpdateInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.UpdateUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 版本更新任务
 */
public class MainUpdateTask implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	
	private static final int NOTIFICATION_CODE  = 1;
	private static final String KEY_UPDATE_MODIFIED = "update_modified";
	/**
	 * 24*3600*1000 = 86,400,000 ms, which still fits in an int.
	 */
	private static final long MAX_UPDATE_INTERVAL = 24*3600*1000;
	
	
	private Logger log = new Logger(MainUpdateTask.class);
	private CoreActivity main;
	private AjwxTask task;
	private UpdateInfo update;
	private RemoteViews remote;
	
	/**
	 * Drives run(): 0 check, 1 ask to download, 2 or 4 download, 3 offer install or retry, -1 when
	 * the service returned nothing.
	 */
	private int step;
	/**
	 * True only when the package file is complete on disk.
	 */
	private boolean ok;
	/**
	 * Expected byte count from the HEAD request; set to -1 after a download so the progress loop
	 * in updateStatus stops.
	 */
	private long size;
	private int retryTimes;
	
	public MainUpdateTask(CoreActivity context) {
		main = context;
	}
	
	public MainUpdateTask(CoreActivity context, AjwxTask task) {
		main = context;
		this.task = task;
	}

	@Override
	public void run() {
		switch(step){
		case 0: 
			try {
				log.d("update task start");
				this.clear();
				this.update();
				log.d("update task end");
			} catch (Exception ex) {
				log.d("update task error", ex);
			}
			// Only non-zero after saveTimeout ran during a download, so the 30-minute timeout is
			// undone here.
			if(socketTimeout > 0){
				Net2Client.updateNetwork(0, socketTimeout);
				socketTimeout = 0;
			}
			if(task != null && main.baseLayout != null){
				// Code -1 means no service reply, -2 means the download ended failed, 2 means a
				// dialog was shown, and 1 means step never left 0 because no update was found.
				int code;
				if(step == -1) code = -1;
				else if(step == 3 && !ok) code = -2;
				else if(step != 0) code = 2;
				else code = 1;
				task.post("[" + code + "]");
			}
			break;
		case 1: 
			this.askFor(); 
			break;
		case 2: 
		case 4: 
			this.download(); 
			break;
		case 3: 
			this.notifyFor(); 
			break;
		}
	}
	
	private void clear(){
		File dir = new File(AssistUtil.getWorkPath(main, ""));
		if(!dir.exists()) return;
		// The L suffix keeps the 30-day product in long arithmetic; any .apk in the work directory
		// untouched for longer is deleted.
		long min = System.currentTimeMillis() - 30*24*3600*1000L;
		File[] files = dir.listFiles();
		if(files == null) return;
		for(File it: files){
			String nm = it.getName();
			if(!nm.endsWith(".apk")) continue;
			if(it.lastModified() <= min){
				log.d("delete " + nm + ": " + it.delete());
			}
		}
	}
	
	private int socketTimeout;
	private void saveTimeout(){
		this.socketTimeout = NetClient.SOCKET_TIMEOUT;
		Net2Client.updateNetwork(0, 30 * 60 * 1000);
	}
	
	private void update() throws Exception {
		CoreInfo setting = (CoreInfo) main.getSetting();
		if(setting == null) return;
		PackageInfo info = main.getPackageInfo();
		
		String appId = main.getString(R.string.app_id);
		Integer verCode = info.versionCode;
		JsonModal rst;
		//使用自定义方式更新
		if("*".equals(setting.getUpdateChannel())){
			String verType = AppUtil.getVersionType(info.versionName);
			rst = UpdateUtil.update(main, null, verCode, verType);
		}
		//使用AS方式更新
		else {
			String verName = info.versionName;
			rst = UpdateUtil.updateAS(main, appId, verCode, verName);
		}
		if(rst == null){
			this.step = -1;
			return;
		}
		// Without both code and url there is no update, so step stays 0 and run() reports code 1.
		if(!rst.exist("code") || !rst.exist("url")) return;
		if(!Logger.IGNORE_DEBUG_LOG) log.d(rst);
		
		update = rst.toClass(UpdateInfo.class);
		if(update.getFile() == null){
			String path = update.getUrl();
			// With no file name given, the last URL segment is used, e.g. ".../v2/app.apk" gives
			// "app.apk".
			int last = path.lastIndexOf('/');
			String nam = path.substring(last + 1);
			update.setFile(nam);
			update.setFileName(update.getFile());
		} else {
			update.setFileName(update.getFile());
		}
		
		String file = this.resolveWorkFile(update.getFile());
		//已下载安装包，直接弹出安装提示
		if(new File(file).exists()){
			update.setFile(file); //替换路径
			ok = true; this.step = 3;
		} 
		//未下载安装包，提问是否下载
		else {
			//文件名赋值为下载文件
			update.setFile(file); 
			this.step = 1;
	    }
		//在界面线程弹出提示，等待用户确认
		if(CoreActivity.getActivity(0) != null){
			TaskDispatcher.post(this);
			//等待确认
			synchronized (update) {
				// Blocks the checking thread until onClick, notifyFor or download calls notifyAll,
				// so run() reports a code only after the user's choice.
				update.wait();
			}
		}
	}

	
	/**
	 * 获取工作目录下的文件路径，文件必须位于工作目录内
	 */
	private String resolveWorkFile(String name) throws IOException {
		String path = AssistUtil.getWorkPath(main, name);
		File base = new File(AssistUtil.getWorkPath(main, "")).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// The trailing separator stops a sibling such as "work2" from matching "work"; a name like
		// "../x.apk" resolves outside and throws.
		if(!target.getPath().startsWith(base.getPath() + File.separator)){
			throw new IOException("invalid update file name: " + name);
		}
		return path;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			//用户选择是否下载
			if(step == 1 || step == 4){
				step = 2; //下载中
				this.sendStatus(1);
				// Queues this object again so run() reaches download() with step 2.
				TaskDispatcher.push(this);
			} 
			//用户选择是否安装
			else if(step == 3){
				boolean open = AssistUtil.installApk(main, new File(update.getFile()));
				if(!open){
					DialogReflex.build(getTop())
						.setTitle("安装失败")
						.setMessage("应用无法打开系统安装器，请在文件管理内打开以下安装包：\n" + update.getFile())
						.setNegativeButton("关闭", null)
						.show();
				}
				synchronized (update) {
					update.notifyAll();
				}
			}
		} else {
			//拒绝下载
			if(step == 1 && task == null){
				MainUpdateTask.setAutoUpdate(main, System.currentTimeMillis());
			}
			synchronized (update) {
				update.notifyAll();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	private CoreActivity getTop(){
		CoreActivity act = main;
		// Walks back through indices -1, -2 and so on until an activity with a baseLayout is
		// found, falling back to getActivity(0).
		for(int i = -1; act.baseLayout == null; i--){
			act = CoreActivity.getActivity(i);
			if(act == null){
				act = CoreActivity.getActivity(0); 
				break;
			}
		}
		return act;
	}
	
	private void showDialog(String title, String msg, int posBtn, int negBtn){
		// A forced update gets only a positive button and cannot be cancelled, so the user cannot
		// dismiss it.
		if(update.isForced()){
			DialogReflex.build(getTop())
			.setTitle(title).setMessage(msg)
			.setPositiveButton(posBtn, this)
			.setCancelable(false)
			.show();
		} else {
			DialogReflex.build(getTop())
			.setTitle(title).setMessage(msg)
			.setPositiveButton(posBtn, this)
			.setNegativeButton(negBtn, this)
			.setOnCancelListener(this)
			.show();
		}
	}
	
	/**
	 * 使用对话框询问用户是否下载
	 */
	private void askFor(){
		this.showDialog(update.getName(), update.getMsg(), 
				R.string.alert_update_positive, R.string.alert_update_negative);
	}
	
	/**
	 * 下载文件
	 */
	private void download(){
		this.saveTimeout();
		File file = new File(update.getFile());
		NetBaseRes res = main.getMainHttp().newRequest("HEAD", update.getUrl()).sendBaseReq();
		String range = null;
		if(res.getStatus() == NetClient.REQ_DONE){
			range = res.getHeaderValue("Content-Length");
			if(LangUtil.hasLength(range)){
				size = Long.parseLong(range);
				log.d("content length: " + size);
				// Progress notifications start only for packages over 1 MB (1,048,576 bytes).
				if(size > 1024*1024){
					this.updateStatus();
				}
			}
		} else {
			size = -1;
		}
		res.consume();
		//使用.tmp文件记录下载过程
		File temp = new File(file.getAbsolutePath() + ".tmp");
		//下载成功的文件
		if(size > 0 && size <= temp.length()){
			temp.delete();
		}
		String[] hdrs = null;
		InputStream intputStream = null;
		RandomAccessFile randomAccessFile = null;
		long offset = 0;
		// With an unknown size no stream is opened; the temp length then never equals size and ok
		// stays as it was.
		if(size > 0){
			//断点续传
			if(temp.exists()){
				long len = temp.length();
				// Resumes from the temp file's current length, e.g. 3,000,000 bytes already on
				// disk gives a Range starting at 3000000.
				offset += len;
				hdrs = new String[] {"Range", "bytes=" + offset + "-" + range};
				res = main.getMainHttp().request(update.getUrl(), null, null, hdrs).sendBaseReq();
				intputStream = res.readInputStream();
			} 
			//从头开始下载
			else {
				res = main.getMainHttp().request(update.getUrl(), null, null, hdrs).sendBaseReq();
				intputStream = res.readInputStream();
			}
		}
		if(intputStream != null){
			try {
				// The "rwd" mode writes content synchronously, so the temp length tracks what has
				// been received and updateStatus can read it.
				randomAccessFile = new RandomAccessFile(temp, "rwd");
				randomAccessFile.seek(offset);
				byte[] buffer = new byte[1024*80];
	            int len;
	            while ((len = intputStream.read(buffer)) != -1) {
	            	randomAccessFile.write(buffer, 0, len);
	            }
			} catch (Exception ex) {
				log.d("download apk error", ex);
				ok = false;
			}
		}
		try {
			if(intputStream != null) intputStream.close();
			if(randomAccessFile != null) randomAccessFile.close();
		} catch (Exception ex) {
			log.d("close error", ex);
		}
		//下载完成，重命名
		if(size == temp.length()){
			temp.renameTo(file);
			ok = true;
		}
		//下载失败，删除临时文件
		if(size > 0 && size < temp.length()){
			temp.delete();
			ok = false;
		}
		step = 3;
		size = -1;
		// With no activity there is nothing to show, so the waiting thread is released directly;
		// otherwise notifyFor runs through run() with step 3.
		if(CoreActivity.getActivity(0) == null){
			synchronized (update) {
				update.notifyAll();
			}
		} else {
			TaskDispatcher.post(this);
		}
	}
	
	/**
	 * 询问是否重新下载
	 */
	private void retryDownload(){
		this.showDialog(update.getFileName(), 
				main.getString(R.string.info_download_error),
				R.string.alert_download_again,
				R.string.alert_download_cancel);
		this.sendStatus(-1);
	}
	
	/**
	 * 询问用户安装文件
	 */
	private void notifyFor(){
		log.d("download " + update.getFileName() + ": " + ok);
		if(ok){
			this.showDialog(update.getName(), 
					main.getString(R.string.info_install),
					R.string.alert_install_positive,
					R.string.alert_update_negative);
			this.sendStatus(-1);
		} else {
			// retryTimes goes from 0 to 4 over four retry prompts; the fifth failure falls back to
			// the browser.
			if(retryTimes > 3){
				this.sendStatus(0);
				synchronized (update) {
					update.notifyAll();
				}
			} else {
				retryTimes++;
				step = 4;
				this.retryDownload();
			}
		}
	}
	
	/**
	 * 发送状态栏通知
	 * @param mode 0: 浏览器，1: 下载中，-1:关闭
	 */
	private void sendStatus(int mode){
		// Mode -1 and any other value not listed only cancel the notification.
		CoreActivity act = getTop();
		switch (mode) {
		default: 
			AppUtil.cancelNotification(act, NOTIFICATION_CODE); 
			break;
		case 0:
			try {
				AppUtil.cancelNotification(act, NOTIFICATION_CODE);
				CommonUtil.toast(act.getString(R.string.info_download_error2));
				// If the browser cannot be opened, a notification carries the download URL in its
				// extra_push JSON instead.
				AppUtil.openBrowser(main, update.getUrl());
			} catch (Exception ex) {
				log.d("open browser error", ex);
				Intent i = AssistUtil.createIntent(act);
				String nam = update.getFileName();
				JsonModal data = new JsonModal(false);
				data.put("title", nam);
				data.put("content", "是否使用外部下载器下载安装包？");
				data.push("extras", false);
				data.putNotCast("download", update.getUrl());
				data.pop();
				i.putExtra("extra_push", data.toString());
				AppUtil.sendNotification(act, NOTIFICATION_CODE, 0, 0, 
						i, nam, new String[]{ nam, act.getString(R.string.info_download_error) });
			}
			break;
		case 1: 
			Intent i = AssistUtil.createIntent(act);
			String nam = update.getFileName();
			String msg = act.getString(R.string.info_download_apk);
			AppUtil.sendNotification(act, NOTIFICATION_CODE, 0, 0, 
					i, nam, new String[]{ nam, msg });
			break;
		}
	}
	
	/**
	 * 更新下载状态
	 */
	private void updateStatus(){
		final long startMS = System.currentTimeMillis();
		final File dst = new File(update.getFile() + ".tmp");
		TaskDispatcher.post(new Runnable(){
			@Override public void run() {
				// Stops rescheduling once download() resets size to -1.
				if(size <= 0) return;
				CoreActivity act = MainUpdateTask.this.getTop();
				if(act != null){
					//当前已下载百分比
					double len = dst.length();
					// For example 5 MB of 20 MB gives 25.0%.
					double pct = len / size * 100;
					//平均每秒下载长度
					len /= (System.currentTimeMillis() - startMS) / 1000;
					Intent i = AssistUtil.createIntent(act);
					String nam = update.getFileName();
					String msg = String.format("%s (%.1f%%), %s, %s/S", 
							act.getString(R.string.info_download_apk),
							pct, AssistUtil.toByteUnit(size), AssistUtil.toByteUnit(len));
					if(remote == null){
						AppUtil.sendNotification(act, NOTIFICATION_CODE, 0, 0, 
								i, nam, new String[]{ nam, msg });
					} else {
						remote.setTextViewText(R.id.tv_text, msg);
						remote.setInt(R.id.progress_horizontal, "setProgress", (int)pct);
						AppUtil.sendNotification(act, NOTIFICATION_CODE, 0, 0, 
								i, nam, remote);
					}
					// Reschedules itself every second while an activity exists and size is
					// positive.
					TaskDispatcher.post(this, 1000);
				}
			}
		}, 1000);
	}
	
	//--------start static method----------
	/**
	 * 检测距离上次自动更新是否已经超过24小时
	 * @param main 主界面
	 */
	public static boolean canAutoUpdate(CoreActivity main){
		// A missing record reads as 0, so the first check is always allowed.
		long date = main.getMainPref().getLong(KEY_UPDATE_MODIFIED, 0);
		return System.currentTimeMillis() - date > MAX_UPDATE_INTERVAL;
	}
	
	/**
	 * 记录自动更新时间
	 * @param main 主界面
	 * @param value 日期毫秒，如果=0则删除该记录
	 */
	public static void setAutoUpdate(CoreActivity main, long value){
		if(value == 0){
			main.getMainEdit().remove(KEY_UPDATE_MODIFIED).commit();
		} else {
			main.getMainEdit().putLong(KEY_UPDATE_MODIFIED, value).commit();
		}
	}
	//--------end static method----------
}
