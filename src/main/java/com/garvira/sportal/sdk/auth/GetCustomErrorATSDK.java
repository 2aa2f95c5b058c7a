/*
 * Downloads a server's custom error texts in the background and fills the shared static errorBox
 * map. The task is started with the domain and port, and an https URL to
 * "/client/custom_lang.json" is built from them. The map is cleared as the fetch starts and is
 * filled on the main thread from the "msgs" array. Each msgid is stored as its hex string and maps
 * to the zh_cn text, which SPAuthSDKTask.fireLoginMessage uses to rewrite messages. The
 * constructor's callback fires in onPreExecute, before the download.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.garvira.PLog;
import com.garvira.comm.net.SPHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomErrorATSDK extends AsyncTask<String, String, String> {
	public interface IGetCustomErrorAT {
		void callback();
	}

	private static final String CUSTOM_ERROR_PATH = "/client/custom_lang.json";
	/**
	 * Shared by all instances and read by other classes, so each run replaces the contents for
	 * everyone.
	 */
	public static Map<String, String> errorBox = new HashMap<>();
	private String full_path = "";
	private Context mContext=null;

	IGetCustomErrorAT iGetCustomErrorAT=null;

	public GetCustomErrorATSDK(IGetCustomErrorAT callback,Context context){
		this.iGetCustomErrorAT=callback;
		this.mContext=context;
	}

	@Override
	protected void onPreExecute() {
		// Runs before the download starts, so the map is not filled yet when the callback runs.
		if (iGetCustomErrorAT!=null) {
			iGetCustomErrorAT.callback();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String domain = params[0];
		String port = params[1];
		errorBox.clear();
		full_path = "https://" + domain + ":" + port + CUSTOM_ERROR_PATH;
		return SPHttpClient.getPage(full_path);
	}


	@Override
	protected void onPostExecute(String result) {
		PLog.i("onPostExecute load content \n" + result);
		try {
			JSONObject jsResult = new JSONObject(result);
			JSONArray obj = jsResult.optJSONArray("msgs");
			// A missing "msgs" array leaves the map empty.
			for (int i = 0; obj != null && i < obj.length(); i++) {
				JSONObject tmp = obj.getJSONObject(i);
				// Keys are lowercase hex without padding, for example msgid 255 becomes "ff".
				String key = Integer.toHexString(tmp.optInt("msgid"));
				String val = tmp.optString("zh_cn");
				errorBox.put(key, val);
			}
		} catch (JSONException e) {
			PLog.e("onPostExecute failed: " +e);
		}
	}

}
