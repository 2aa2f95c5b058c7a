/*
 * Turns the chat list into a single Matisse album row named All. Its count is the number of
 * entries and its cover is the cached thumbnail of the first entry.
 */
package com.elleno.onetalk.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elleno.util.JsonModal;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumFactory;

/**
 * 从聊天信息列表读取相册信息，实现列表转相册的功能
 */
public class ChatAlbumLoader extends AsyncTaskLoader<Cursor> {
	private MatrixCursor cursor;
	private JsonModal list;// 相册列表

	public ChatAlbumLoader(Context context, JsonModal list) {
		super(context);
		this.list = list.clone();
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Loads only once; after onReset the list is null, so the loader does not load again.
		if (cursor == null && list != null) forceLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		list = null;
	}

	@Override
	public Cursor loadInBackground() {
		// [{ctype: 1, extras: {}}]
		int all_total = 0;
		String cover_path = "";
		all_total = list.length();
		if(all_total > 0) {
			// ofModal and asModal step into the first entry and its extras, and each pop steps
			// back out, so the pops must match the steps taken; checkCache reads list while it is
			// on the extras.
			list.ofModal(0);
			int ctype = list.optInt("ctype");
			JsonModal exts = list.asModal("extras");
			if(exts != null) {// 获取第一条的缩略图
				cover_path = ChatAlbumFactory.checkCache(getContext(), list, ctype, false);
				list.pop();
			}
			list.pop();
		}
		cursor = new MatrixCursor(AlbumFactory.ALBUM_COLUMNS);
		cursor.addRow(new String[]{Album.ALBUM_ID_ALL, Album.ALBUM_ID_ALL, "All", cover_path
				, String.valueOf(all_total)});
		return cursor;
	}
}
