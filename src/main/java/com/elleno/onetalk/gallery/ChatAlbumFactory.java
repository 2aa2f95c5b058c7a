/*
 * Feeds chat media to Matisse as an album source and adds controls to its preview screen. loadAll
 * fetches the chat's message list once and caches it, and both newInstance overloads hand that
 * list to their loaders. onUpdatePreview stores the shown Item in mCurItem, and save, openVideo
 * and download act on it. Downloads go through TaskDispatcher with TaskSafeRef, which names its
 * callbacks by string. So onDownloadStart, onDownloadEnd, onStartDownload and onCompleteDownload
 * must keep their names and parameter types.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.WatermarkDrawable;
import com.elleno.social.CommonUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 通过Matisse获取图片的管理类
 */
public class ChatAlbumFactory implements AlbumFactory {
	private String chatId;
	/**
	 * Cached result of loadAll; null before the first load and again after reset, which forces a
	 * new query.
	 */
	private JsonModal list;
	/**
	 * Page now shown in the preview; the video callbacks compare against it by identity and
	 * onCompleteDownload by uri path, so late results leave other pages alone.
	 */
	private Item mCurItem;
	private Set<Item> mDownloadingItems;

	public ChatAlbumFactory(String chatId) {
		this.chatId = chatId;
		mDownloadingItems = new HashSet<>();
	}

	/**
	 * Queries for the current user through the first CoreActivity's settings, which must be a
	 * CoreInfo; every later loader reuses the result until reset.
	 */
	private JsonModal loadAll() {
		if (list != null) return list;
		CoreActivity main = CoreActivity.getActivity(0);
		CoreInfo coreInfo = (CoreInfo)main.getSetting();

		JsonModal data = ChatUtil.list(coreInfo.getUid(), chatId
				, 0L, new int[]{1, 10 }, 300);
		list = data;
		return data;
	}

	@Override
	public Loader<Cursor> newInstance(Context context) {
		return new ChatAlbumLoader(context, loadAll());
	}

	@Override
	public Loader<Cursor> newInstance(Context context, Album album
			, boolean isAlbumMediaCountQuery) {
		return new ChatAlbumMediaLoader(context, album
				, isAlbumMediaCountQuery, loadAll());
	}

	/**
	 * Returns a local cache path for a message's media. For type 1 the cached url file wins if it
	 * exists; otherwise the s_url thumbnail is checked. With hasParams the path gets size, url and
	 * src query parameters, the names read back from Item.uri by onUpdatePreview, onStartDownload,
	 * onCompleteDownload and save. If nothing is cached, the last path tried comes back even
	 * though it is missing; the result is empty only when neither url had a value.
	 */
	public static String checkCache(Context context, JsonModal extras, int type, boolean hasParams) {
		File src = null;
		if(type == 1) {
			String url = extras.optString("url");		
			if (LangUtil.hasLength(url)) {
				src = new File(CdnUploadTask.getCachePath(context, url));			
				if (src.exists()) return src.getAbsolutePath();
			}
		}
		String key_url = "s_url";//小图地址
		String url = extras.optString(key_url);
		if (LangUtil.hasLength(url)) {
			src = new File(CdnUploadTask.getCachePath(context, url));
			if (src.exists()) {
				if(hasParams) {// 参数： 大小、原图地址、原小图地址
					String url_origin = extras.optString("url");
					return String.format(Locale.getDefault(), "%s?size=%d&url=%s&src=%s",
							src.getAbsolutePath(), extras.optInt("size"), url_origin, CdnUploadTask.getCachePath(context, url_origin));
				}
				return src.getAbsolutePath();
			}
		}
		return src != null ? src.getAbsolutePath() : "";
	}

	@Override
	public void onCreateMatisse(View container) {
	}

	@Override
	public void onCreatePreview(View container) {
		Context context = container.getContext();
		RelativeLayout layout = (RelativeLayout) container.getParent();
		int cell_margin = context.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
		int menu_width = context.getResources().getDimensionPixelOffset(R.dimen.zoom_icon_size);
		// 添加右上角更多按钮
		boolean on_preview = true;
		// The more button is left out when the intent carries extra_default_bundle; the back, save
		// and original controls are always added.
		if(context instanceof Activity) {
			Activity ca = (Activity)context;
			if(ca.getIntent().hasExtra("extra_default_bundle")) on_preview = false;
		}
		if(on_preview) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menu_width
					, menu_width);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.rightMargin = cell_margin;
			params.topMargin = cell_margin;
			ImageView menuView = new ImageView(context);
			menuView.setImageResource(R.drawable.zoom_more);
			menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CoreActivity main = CoreActivity
							.getActivity(0);
					main.setShared("chat_matisse", Boolean.TRUE);
					((Activity) v.getContext()).finish();
				}
			});
			layout.addView(menuView, params);
		}
		// 添加左下角返回按钮
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menu_width
				, menu_width);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.leftMargin = cell_margin;
		params.bottomMargin = cell_margin;
		ImageView backView = new ImageView(context);
		backView.setImageResource(R.drawable.zoom_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(view.getContext() instanceof Activity) {
					Activity ca = (Activity) view.getContext();
					ca.finish();
				}
			}
		});
		layout.addView(backView, params);
		// 添加右下角的另存图标的位置
		RelativeLayout.LayoutParams params_save = new RelativeLayout.LayoutParams(menu_width
				, menu_width);
		params_save.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_save.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params_save.rightMargin = cell_margin;
		params_save.bottomMargin = cell_margin;
		ImageView saveView = new ImageView(context);
		// onUpdatePreview finds this view by id through the pager's parent, so the id and the
		// shared parent must stay.
		saveView.setId(R.id.iv_save);
		saveView.setImageResource(R.drawable.zoom_save);
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		layout.addView(saveView, params_save);
		// 附加底部的原图按钮
		RelativeLayout.LayoutParams params_oriView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_oriView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params_oriView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_oriView.bottomMargin = cell_margin;
		TextView oriView = new TextView(context);
		// onUpdatePreview, download and onCompleteDownload look this view up the same way; it
		// starts empty and onUpdatePreview fills it for each page.
		oriView.setId(R.id.tv_original);
		oriView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().
				getDimensionPixelSize(R.dimen.page_content_text_size));
		oriView.setTextColor(Color.WHITE);
		AppUtil.setBackgroundDrawable(oriView, AppUtil.getResDrawable(context,
				R.drawable.round_stroke_gray));
		oriView.setPadding(cell_margin, cell_margin / 2, cell_margin, cell_margin / 2);
		layout.addView(oriView, params_oriView);
		WatermarkDrawable.setView(layout, 1);
	}

	@Override
	public void onUpdatePreview(View pager, Item item) {
		// Stored first so save and the downloads see the current page even when this method
		// returns early.
		mCurItem = item;
		View layout = ((View)pager.getParent());
		TextView oriView = (TextView) layout.findViewById(R.id.tv_original);
		ImageView saveView = (ImageView) layout.findViewById(R.id.iv_save);
		// Videos hide the original button and leave save as it was; items that are neither image
		// nor video change nothing.
		if (mCurItem.isVideo()) {
			oriView.setVisibility(View.INVISIBLE);
		} else if(mCurItem.isImage()) {
			saveView.setVisibility(View.VISIBLE);
			String S_SIZE = mCurItem.uri.getQueryParameter("size");// 大小
			if(S_SIZE == null) {
				oriView.setVisibility(View.INVISIBLE);
				return;
			}
			oriView.setVisibility(View.VISIBLE);
			// While a page's download runs, its button shows the downloading text and takes no
			// clicks, so the same item can't be queued twice.
			if(mDownloadingItems.contains(item)) {// 下载中
				oriView.setText("下载中");
				oriView.setOnClickListener(null);
				return;
			}
			String oriText = pager.getResources().getString(R.string.info_zoom_original);
			// A size of 0 shows just the label; other values are parsed as a number and shown in
			// byte units in parentheses.
			if(S_SIZE.equals("0")) {
				oriView.setText(oriText);
			} else {
				oriView.setText(String.format("%s(%s)", oriText, AssistUtil.toByteUnit(Double.valueOf(S_SIZE))));
			}
			oriView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					download(pager);
				}
			});
		}
	}

	@Override
	public boolean onPlayVideo(View view, Item item) {
		// Only the first url parameter is used; without one nothing plays, yet true is still
		// returned.
		List<String> urls = item.uri.getQueryParameters("url");
		if(urls != null && urls.size() > 0) {
			openVideo((VideoView)view, item, urls.get(0));
		}
		return true;
	}

	@Override
	public void reset() {
		// With chatId null, onDownloadStart and onStartDownload return null for downloads still
		// running.
		chatId = null;
		list = null;
		mCurItem = null;
		mDownloadingItems.clear();
		mDownloadingItems = null;
	}

	private void openVideo(VideoView videoView, Item item, String url) {
		CoreActivity main = CoreActivity.getActivity(-1);
		File src = new File(CdnUploadTask.getCachePath(main, url));
		// Plays from the cache only when the file exists and this item is still current; otherwise
		// the file is downloaded and playback waits for onDownloadEnd.
		if (src.exists() && mCurItem == item) {
			videoView.setVideoPath("file://" + src.getPath());
			videoView.start();
		} else {
			// The Class arrays must match the parameters of onDownloadStart and onDownloadEnd,
			// which are named here by string.
			TaskDispatcher.push(new TaskSafeRef(this, "onDownloadStart"
					, new Class[]{CoreActivity.class, VideoView.class, Item.class, String.class}
					, new Object[]{main, videoView, item, url}
					, "onDownloadEnd", new Class[]{VideoView.class, Item.class, File.class}));
			CommonUtil.toast("文件正在下载");
		}
	}

	public Object onDownloadStart(CoreActivity main, VideoView videoView, Item item
			, String url) {
		File src = CdnDownloadTask.download(main, url);
		CommonUtil.cancelToast();
		// The toast from openVideo is cancelled whatever the result. The returned array matches
		// onDownloadEnd's parameters, and null comes back when no file was downloaded or reset has
		// run.
		return src != null && chatId != null ? new Object[]{videoView, item, src} : null;
	}

	public void onDownloadEnd(VideoView videoView, Item item, File src) {
		// Plays only if the user is still on the same item.
		if (src.exists() && mCurItem == item) {
			videoView.setVideoPath("file://" + src.getAbsolutePath());
			videoView.start();
		}
	}

	private void save() {
		if (mCurItem == null) return;
		int type = 0;
		// Type 0 is an image copied from the uri's own path; anything else is a video whose local
		// file comes from the src query parameter.
		if(!mCurItem.isImage()) type = 1;
		// 获取源文件地址，并复制到指定目录
		String path_src = null;
		if(type == 0) {
			path_src = mCurItem.uri.getPath();
		} else {
			path_src = mCurItem.uri.getQueryParameter("src");
		}
		if(path_src != null) {
			// The single-pass loop lets a missing file break out before the copy.
			do {
				File src = new File(path_src);
				if(!src.exists()) {
					CommonUtil.toast((type==0?"图片":"视频")+"无法找到");
					break;
				}
				CoreActivity main = CoreActivity
						.getActivity(0);
				AuxiZoomPage.copy(main, src, type);
			} while (false);
		}
	}

	private void download(View pager) {
		// Marked and disabled before queuing, so paging away and back still shows the downloading
		// state. mCurItem goes along as an argument, so the result belongs to this item even if
		// the page changes.
		mDownloadingItems.add(mCurItem);
		TextView textView = (TextView) ((View) pager.getParent())
				.findViewById(R.id.tv_original);
		textView.setText("下载中");
		textView.setOnClickListener(null);
		TaskDispatcher.push(new TaskSafeRef(this, "onStartDownload"
				, new Class[]{View.class, Item.class}
				, new Object[]{pager, mCurItem}
				, "onCompleteDownload", new Class[]{View.class, Item.class, File.class}));
	}

	/**
	 * Reads the url from the item that was current when the download was requested.
	 */
	public Object[] onStartDownload(View pager, Item item) {
		String url = item.uri.getQueryParameter("url");//分享的原文件的url
		File src = CdnDownloadTask.download(CoreActivity
				.getActivity(0), url);
		// src is passed on even when null, so onCompleteDownload can show the failure.
		return chatId != null ? new Object[]{pager, item, src} : null;
	}

	public void onCompleteDownload(View pager, Item item, File src) {
		TextView textView = (TextView) ((View) pager.getParent())
				.findViewById(R.id.tv_original);
		// Status text is updated only if the finished item is still displayed; the pager item is
		// swapped whenever the download succeeded.
		if (TextUtils.equals(item.uri.getPath(), mCurItem.uri.getPath())) {
			if (src == null) {
				textView.setText("下载失败");
			} else {
				Bitmap bmp = AssistUtil.decodeBigBitmap(src.getAbsolutePath());
				if (bmp == null) textView.setText("加载失败");
				else textView.setVisibility(View.GONE);
			}
		}

		ViewPager viewPager = (ViewPager)pager;
		PreviewPagerAdapter adapter = (PreviewPagerAdapter) viewPager.getAdapter();
		// The new item points at the local src file, with the same mime type, size and duration.
		// The downloading mark is removed in every case, so the button is offered again on the
		// next update.
		Item newItem = new Item("file://" + item.uri.getQueryParameter("src")
				, item.mimeType, item.size, item.duration);
		if (src != null) adapter.updateItem(item, newItem);
		mDownloadingItems.remove(item);
	}
}
