/*
 * Shows a map with a list of nearby points of interest under it and lets the user pick a location,
 * or view and navigate to a given point. Each time the camera stops, reset turns the top row into
 * the camera centre and search fetches nearby POIs, which render appends as radio rows. Scrolling
 * to the bottom fetches the next page. isLock keeps one search in flight, and isMove skips the
 * reload after a row selection moves the camera. Confirming stores the result under entry via
 * setShared and may take a map screenshot; destroy then posts entry to the parent's front layout.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.CamPosApi;
import com.elleno.map.LatLonApi;
import com.elleno.map.MapApi;
import com.elleno.map.MapClient;
import com.elleno.map.RegeoApi;
import com.elleno.map.RegeoClient;
import com.elleno.map.SearchApi;
import com.elleno.map.SearchClient;
import com.elleno.map.WebLocate;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.MapShotTask;
import com.elleno.onetalk.util.WebNavigation;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyScrollView;
import com.elleno.view.OnScrollEvent;

public class AuxiAmapPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener,
	OnScrollEvent, MapApi.MapLoadedListener, MapApi.CameraChangeListener,
	SearchApi.SearchListener, RegeoApi.RegeoListener
{
	/**
	 * index is the row's position among list rows. Its view is child index * 2 + 1 of lnr, because
	 * each row is followed by a divider.
	 */
	private static class PoiTag
	{ 
		int index; JsonModal info;
		
		PoiTag(int index, JsonModal info)
		{
			this.index = index; this.info = info;
		}
	} 

	private CoreModal core;
	private MapClient mapClient;
	private SearchClient poiSearch;
	private PoiTag checked;
	private boolean isFirst;
	private boolean isMove;
	private boolean isLock;
	private boolean isNext;
	private boolean isGps;
	private boolean shot;
	private boolean okay;
	private boolean navi;
	private LatLonApi first;
	private String title;
	private String entry;
	private String delayPost;

	private EasyScrollView scr;
	private TextView mit;
	private ImageView imv;
	private View mil;
	private ViewGroup grp;
	private ViewGroup lnr;

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data)
	{
		core = new CoreModal(handle);
		entry = data.optString("entry");
		AuxiLinear view = (AuxiLinear) core.getScaledLayout(R.layout.auxi_amap_page);
		view.setAgency(this);
		mapClient = new MapClient();
		View mapView = mapClient.create(core.getMain());
		FrameLayout mapArea = (FrameLayout) view.findViewById(R.id.amap_map_area);
		mapArea.addView(mapView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		shot = data.optBoolean("shot");
		double lat = data.optDouble("latitude");
		// A non-zero latitude opens the page on a given point; otherwise the camera follows the
		// device location.
		if (lat != 0)
		{
			navi = data.optBoolean("navi");
			title = data.optString("title");
			mapClient.moveCamera(lat, data.optDouble("longitude"), 19);
			// With no entry and no navigation there is nothing to confirm. So the siblings after
			// the cancel button are removed, and so are the children of the next ancestor after
			// its first two.
			if (entry == null && !navi) {
				ViewGroup group = (ViewGroup) view.findViewById(R.id.amap_cancel).getParent();
				group.removeViews(1, group.getChildCount() - 1);
				group = (ViewGroup) group.getParent();
				group.removeViews(2, group.getChildCount() - 2);
			}
			if (data.optBoolean("watermark")) {
				WatermarkDrawable.setView(view);
			}
		}
		else
		{
			isFirst = true;
			mapClient.setMyLocationEnabled(true);
			mapClient.moveCamera(19);
		}
		mapClient.setCameraChangeListener(this);
		mapClient.setMapLoadedListener(this);
		poiSearch = new SearchClient();
		// Uses an empty keyword restricted to a fixed set of category codes. The page size of 5 is
		// replaced once the map loads.
		poiSearch.setQuery(core.getMain(), this, "", "050000|070000|120000|130000|110000|140000|170000", "");
		poiSearch.setPageNum(1);
		poiSearch.setPageSize(5);
		// When the search service and the map use these different coordinate systems, search
		// converts camera coordinates before bounding the query.
		if ("gcj02".equals(poiSearch.getCoordinate()) && "wgs84".equals(mapClient.getCoordinate())) {
			isGps = true;
		}
		// Starts with the built-in top row, index 0, selected; reset fills its info.
		checked = new PoiTag(0, null);
		mit = view.findViewById(R.id.amap_item_text);
		imv = view.findViewById(R.id.amap_item_icon);
		mil = view.findViewById(R.id.amap_item_line);
		grp = (ViewGroup)mit.getParent();
		grp.setTag(checked);
		grp.setOnClickListener(this);
		lnr = (ViewGroup)grp.getParent();
		scr = (EasyScrollView)lnr.getParent();
		scr.setEvent(this);
		AppUtil.setBackgroundDrawable(mit, new ButtonColor());
		TextView tvc = view.findViewById(R.id.amap_cancel);
		tvc.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(tvc, new ButtonColor());
		TextView tvo = view.findViewById(R.id.amap_ok);
		if (tvo != null) {
			if (navi) tvo.setText("导航");
			tvo.setOnClickListener(this);
			AppUtil.setBackgroundDrawable(tvo, new ButtonColor());
		}     
		return view;
	}

	@Override
	public void destroy()
	{
		mapClient.destroy();
		// delayPost is set only by submit, so the entry is posted only after a confirmed pick and
		// only while the parent activity is still alive.
		if (delayPost != null) {
			if (core.getMain().parent != null && !core.getMain().parent.isFinishing()
					&& core.getMain().parent.baseLayout != null) {
				core.getMain().parent.baseLayout.postToFront(delayPost, entry);
			}
		}
	}

	@Override
	public void onMessage(View view, String data, String target)
	{
		if ("onClickHead".equals(target)) {
			FixUtil.openSearch(core.getMain(), 3,
					"onSearchPoint", "搜索位置");
		}
		else if ("onSearchPoint".equals(target)) {
			FixUtil.closeTop(core.getMain());
			if (data == null) return;
			// Expects "latitude,longitude" and keeps the current zoom.
			String[] sa = data.split(",");
			mapClient.moveCamera(
				Double.parseDouble(sa[0]),
				Double.parseDouble(sa[1]),
				mapClient.getCameraPosition().zoom);
		}
	}

	@Override
	public void onClick(View v)
	{
		Object tag = v.getTag();
		if (tag instanceof PoiTag)
		{
			PoiTag which = (PoiTag)tag;
			// Choosing the row that is already checked does nothing.
			if (checked != tag)
			{
				ImageView imv = (ImageView)((ViewGroup) v).getChildAt(1);
				((ImageView)(((ViewGroup)lnr.getChildAt(checked.index * 2 + 1)).getChildAt(1)))
						.setImageResource(R.drawable.radio_off);
				imv.setImageResource(R.drawable.radio_on_f);

				checked = which;
				if (checked.info != null)
				{
					// Marks this camera move as caused by a selection, so onCameraChangeFinish
					// does not rebuild the list.
					isMove = true;
					mapClient.moveCamera(checked.info.optDouble("latitude"),
							checked.info.optDouble("longitude"),
							mapClient.getCameraPosition().zoom);
				}
			}
		}
		else
		{
			if (tag.equals("-2"))
			{
				if (entry != null) {
					// okay blocks a second confirmation. It also tells onRegeoSearched to submit
					// instead of only updating the top row.
					if (!okay) {
						okay = true;
						// A row with a title is submitted as a copy. Otherwise the camera centre
						// is reverse geocoded first and submitted from onRegeoSearched.
						if (checked.info != null && checked.info.opt("title") != null) {
							JsonModal result = new JsonModal(checked.info);
							submit(result);
						}
						else {
							getCameraLocation();
						}
					}
				}
				else if (navi) {
					LatLonApi lat = mapClient.getCameraPosition();
					// push opens a nested "to" entry holding the camera centre, and pop closes it.
					JsonModal data = new JsonModal(false);
					data.push("to", false);
					data.put("lat", lat.latitude);
					data.put("lng", lat.longitude);
					data.pop();
					WebNavigation.openApp(core.getMain(), data);
				}
			}
			else {
				// Any other tag, such as the cancel button's, closes the page without a result.
				core.getMain().finish();
			}
		}
	}

	@Override
	public void onMapLoaded()
	{
		float pageHeight = ((View)grp.getParent().getParent()).getHeight();
		float itemHeight = grp.getHeight();
		// The page size is the number of rows needed to fill the page; for example, an 800 px page
		// with 90 px rows gives ceil(8.9) = 9.
		int max = (int) Math.ceil(pageHeight / itemHeight);
		poiSearch.setPageSize(max);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Fetches the next page only when a downward scroll reaches the bottom, no search is
		// pending and the last page was full.
		if (!isLock && isNext && t > oldt && scr.getHeight() + t >= lnr.getHeight())
		{
			isLock = true;
			poiSearch.setPageNum(poiSearch.getPageNum() + 1);
			// A zero longitude keeps the previous bound, so only the page number changes.
			search(0, 0);
		}
	}

	@Override
	public void onCameraChangeFinish(double latitude, double longitude, float zoom)
	{
		Logger.c(String.format("map: %.6f,%.6f,%d", longitude, latitude, (int) zoom), Logger.LEVEL_INFO);
		// Camera stops are ignored while a search is pending; onPoiSearched clears the lock.
		if (isLock)
		{
			return;
		}
		if (isMove)
		{
			isMove = false;
		}
		else
		{
			if (isFirst)
			{
				isFirst = false;
				String b = String.format(java.util.Locale.US, "%.6f,%.6f", longitude, latitude);
				// Only the first camera stop is compared with this fixed point, and a match is
				// skipped without a search.
				if ("116.397863,39.924211".equals(b)) return;
			}
			if (first == null) {
				// Remembers the first searched camera position, which submit uses as the "loc" of
				// a screenshot.
				first = new CamPosApi(latitude, longitude, zoom);
			}
			// Searches again only when the camera centre differs from the current bound by at
			// least 0.000001 degrees on either axis.
			LatLonApi latp = poiSearch.getBound();
			if (latp == null ||
					!(Math.abs(latp.getLatitude() - latitude) < 0.000001) ||
					!(Math.abs(latp.getLongitude() - longitude) < 0.000001)) {
				isLock = true;
				reset();
				search(latitude, longitude);
			}
		}
	}

	@Override
	public void onPoiSearched(final JsonModal result, int code)
	{
		if (code == 1000)
		{
			render(result, poiSearch.getCoordinate());
		}
		// The lock is released on failure too, so a failed page does not block later searches.
		isLock = false;
    }
    
    @Override
	public void onRegeoSearched(final JsonModal result, int code)
	{
		if (code == 1000)
		{
			// A geocode that arrives after confirmation is submitted; otherwise it only names the
			// top row. If it fails after confirmation, the device location is submitted instead.
			if (okay) {
				submit(result);
			}
			else {
				mit.setText(result.optString("title"));
				((PoiTag)grp.getTag()).info = result;
			}
		}
		else {
			if (okay) {
				submit(getMyLocation());
			}
		}
	}

	private void reset()
	{
		isNext = true;
		// grp's tag is the top row, so reset always selects it again.
		checked = (PoiTag)grp.getTag();
		if (checked.info == null) {
			checked.info = new JsonModal(false);
		}
		LatLonApi lat;
		lat = mapClient.getCameraPosition();
		checked.info.put("latitude", lat.latitude);
		checked.info.put("longitude", lat.longitude);
	    scr.scrollTo(0, 0);
		poiSearch.setPageNum(1);
		// A given title is used only for the first reset; later resets geocode the camera centre.
		if (title != null) {
			mit.setText(title); title = null;
		}
		else {
			mit.setText(core.getMain().getString(R.string.info_position));
			getCameraLocation();
		}
		imv.setImageResource(R.drawable.radio_on_f);
		// Keeps the first three children and drops every appended row and divider.
		if (lnr.getChildCount() > 3)
		{
			lnr.removeViews(3, lnr.getChildCount() - 3);
		}
	}

	private void search(double latitude, double longitude)
	{
		// longitude > 1 marks a real coordinate; search(0, 0) leaves the bound as it was.
		if (longitude > 1)
		{
			if (isGps) {
				double[] da = WebLocate.toGCJPoint(latitude, longitude);
				latitude = da[0]; longitude = da[1];
			}
			poiSearch.setBound(latitude, longitude, 500);
		}
		poiSearch.searchPOIAsyn();
	}

	private void render(JsonModal items, String crs)
	{
		int size = items.length();
		// A short page means there are no more pages, and an empty one adds nothing.
		if (size < poiSearch.getPageSize())
		{
			isNext = false;
			if (size == 0) { return; }
		}

		ViewGroup.LayoutParams wlp, ilp, tlp, llp;
		FrameLayout wrap;

		// Numbers new rows after the existing ones. With 3 children, start is 1 and row i lands at
		// child 3 + 2i, which is (1 + i) * 2 + 1 as onClick expects.
		int start = (lnr.getChildCount() - 1) / 2;
		Context cxt = core.getMain();
		// Layout params and styling are copied from the top row, so appended rows match it.
		wlp = grp.getLayoutParams();
		ilp = imv.getLayoutParams();
		tlp = mit.getLayoutParams();
		llp = mil.getLayoutParams();

		int ipr = imv.getPaddingRight();
		int tpl = mit.getPaddingLeft();
		int tpr = mit.getPaddingRight();
		int tgr = mit.getGravity();
		int tcl = mit.getCurrentTextColor();
		float tsz = mit.getTextSize();
		Drawable ldr = mil.getBackground();

		for (int i = 0; i < size; i++)
		{
			// Tagging each item with the search crs keeps submit from overwriting it with the
			// map's system.
			JsonModal item = items.optModal(i); item.put("crs", crs);
			TextView clt = new TextView(cxt);
			clt.setText(item.optString("title"));
			clt.setGravity(tgr);
			clt.setTextColor(tcl);
			clt.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsz);
			clt.setPadding(tpl, 0, tpr, 0);
			clt.setSingleLine(true);
			clt.setEllipsize(TextUtils.TruncateAt.END); 
			AppUtil.setBackgroundDrawable(clt, new ButtonColor());

			ImageView cli = new ImageView(cxt);
			cli.setPadding(0, 0, ipr, 0);
			cli.setImageResource(R.drawable.radio_off);

			wrap = new FrameLayout(cxt);
			wrap.setTag(new PoiTag(i + start, item));
			wrap.addView(clt, tlp);
			wrap.addView(cli, ilp);
			wrap.setOnClickListener(this);
			lnr.addView(wrap, wlp);

			View cll = new View(cxt);
			AppUtil.setBackgroundDrawable(cll, ldr);
			lnr.addView(cll, llp);
		}
	}

	private JsonModal getMyLocation()
	{
		return mapClient.getMyLocation();
	}

	private void getCameraLocation()
	{
		LatLonApi lat = mapClient.getCameraPosition();
		RegeoClient geo = new RegeoClient();
		geo.setQuery(core.getMain(), this, lat.latitude, lat.longitude);
		geo.getFromLocationAsyn();
	}

	private void submit(final JsonModal result)
	{
		CoreActivity main = core.getMain();

		// Keeping entry in delayPost lets destroy post it once the page closes.
		delayPost = entry; main.setShared(delayPost, result);
		if (!result.exist("crs")) {
			result.put("crs", mapClient.getCoordinate());
		}
		if (shot) {
			if (first == null) {
				// Falls back to the result's own position when no camera stop was recorded.
				first = new LatLonApi(result.optDouble("latitude"), result.optDouble("longitude"));
			}
			result.push("loc", false);
			result.put("lat", first.latitude);
			result.put("lon", first.longitude);
			result.put("crs", mapClient.getCoordinate());
			result.pop();
			// Turns off the my-location display before the screenshot is taken.
			mapClient.setMyLocationEnabled(false);
			mapClient.getMapScreenShot(new MapShotTask(main, result));
		}
		else {
			main.finish();
		}
	}
}
