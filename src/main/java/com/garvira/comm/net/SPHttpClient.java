package com.garvira.comm.net;

import android.os.Build;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class SPHttpClient
{
	public static final int TIMEOUT_READ = 8000;
	public static final int TIMEOUT_CONN = 8000;
	private static Map<String, String> cookies = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Returns with the connection still open so the caller can stream the body. On any exception,
	 * the partly filled response comes back, possibly without a connection, which is why getPage
	 * checks isOK() first.
	 */
	public static SPHttpResponse download(String url, long lastModified, long rangeBegin, long rangeEnd)
	{	
	    SPHttpResponse resp = new SPHttpResponse();
	    resp.url = url;
		try
		{
			pretreatmentConn(resp,url);
			// A range is requested only when rangeBegin is positive; for example, 100 and 199 give
			// "bytes=100-199". A zero lastModified sends no If-Modified-Since.
			if (rangeBegin > 0) resp.conn.setRequestProperty("Range", "bytes=" + rangeBegin + "-" + rangeEnd);
			if (lastModified > 0) resp.conn.setIfModifiedSince(lastModified);
			
			resp.conn.connect();
			return parseResponseHeader(resp, resp.conn);
		}
		catch (Exception e)
		{
		}
		return resp;
	}

	public static void post(String url, String body) {
		SPHttpResponse resp = new SPHttpResponse();
		resp.url = url;
		try
		{	
			pretreatmentConn(resp,url);
			resp.conn.setRequestMethod("POST");
			resp.conn.setDoOutput(true);
			resp.conn.connect();
			// The body is encoded with the platform default charset. The response is read only for
			// its headers and then dropped, and failures are only printed.
			resp.conn.getOutputStream().write(body.getBytes());
			resp.conn.getOutputStream().flush();
			resp.conn.getOutputStream().close();
			parseResponseHeader(resp, resp.conn);
			resp.conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getPage(String url) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SPHttpResponse resp = download(url, 0, 0, 0);
        if (resp.isOK()) {
            try {
                long bg_pos = 0;
                byte[] szData = new byte[102400]; 
                int len = 0;
                InputStream inputStream = resp.conn.getInputStream();
                // A positive contentLength stops the loop once that many bytes are read. When the
                // length is unknown (below 1, such as -1), reading goes on until the stream ends.
                while( bg_pos < resp.contentLength || resp.contentLength < 1 ) {
                    len = inputStream.read(szData);
                    if (len<=0) break;
                    bg_pos += len;
                    os.write(szData,0,len);
                }
                resp.conn.getInputStream().close();
                resp.conn.disconnect();  
            }catch(Exception ee) {
            }
        }
	    // The bytes are decoded with the platform default charset, not resp.charset. A non-OK
	    // response or an early failure yields whatever was read, possibly an empty string.
	    return os.toString();
	}
	
	public static class SPX509TrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
		}

		public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
	
	public static class SPHostnameVerifier implements HostnameVerifier {
		public boolean verify(String arg0, SSLSession arg1) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
		}
	}
	private static void pretreatmentConn(SPHttpResponse resp, String url) throws Exception{

		int proxyPort = SPLibBridge.getProxyPort();
		if(!SPOEM.oemName().equals(SPOEM.OEM_MAIN_CNTLS) && !SPOEM.isOEM_MPolicyZJ() && !SPLibBridge.isNetHooking() && url.indexOf("127.0.0.1") <= 0) {
			InetSocketAddress addr = new InetSocketAddress("127.0.0.1", proxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
			resp.conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		} else {
			// Wrap the target URL for the local proxy as hex-encoded JSON
			if(SPOEM.isOEM_MPolicyZJ() || SPOEM.oemName().equals(SPOEM.OEM_MAIN_CNTLS)) {
				StringBuilder sb = new StringBuilder();
				sb.append("http://127.0.0.1:").append(proxyPort).append("/_proxy/");
				JSONObject j = new JSONObject();
				SPJSONUtil.put(j,"url",url);
				sb.append(SPStringUtil.byte2Hex(j.toString().getBytes()));
				url = sb.toString();
			} 
			resp.conn = (HttpURLConnection) new URL(url).openConnection();
		}
		
		resp.conn.setConnectTimeout(TIMEOUT_CONN);
		resp.conn.setReadTimeout(TIMEOUT_READ);
		resp.conn.setRequestProperty("Connection", "Keep-Alive");
		
		if (url.startsWith("https")) {
			HttpsURLConnection conn = (HttpsURLConnection) resp.conn;
			
			// A fresh context is built with the default trust managers. It uses "TLS" below API
			// level 9 and "SSL" otherwise.
			SSLContext sc = SSLContext.getInstance(Build.VERSION.SDK_INT < 9 ? "TLS" : "SSL");
			sc.init(null, null, new SecureRandom());
			
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setHostnameVerifier(new SPHostnameVerifier());
		}
	}

	private static void buildCookie(HttpURLConnection conn) {
		if (conn == null) return;
		StringBuilder sb = new StringBuilder();
		// Iterating a synchronized map needs its lock held by hand. Entries join as "a=1; b; ",
		// and trimming leaves "a=1; b;". An empty map sets no Cookie header.
		synchronized (cookies) {			
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				sb.append(entry.getKey());
				if (entry.getValue().length() > 0) sb.append("=").append(entry.getValue());
				sb.append("; ");
			}
		}
		String cookie_s = sb.toString().trim();
		if (cookie_s.length() > 0) conn.setRequestProperty("Cookie", cookie_s);
	}

	private static SPHttpResponse parseResponseHeader(SPHttpResponse resp, HttpURLConnection conn) {
		if (resp == null) resp = new SPHttpResponse();
		resp.conn = conn;

		// If reading the status fails, the error is logged and resp.code keeps its earlier value;
		// the other headers are still read.
		try {resp.code = conn.getResponseCode();}catch(Exception e){PLog.i(e);};

		resp.lastModified = conn.getLastModified();
		resp.contentLength = conn.getContentLength();
		String contentType = conn.getContentType();
		// Only a content type that mentions utf-8 sets the charset. Anything else leaves
		// resp.charset as it was.
		if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).indexOf("utf-8") >= 0) resp.charset = "UTF-8";

		// Indices start at 1 because index 0 is the status line, whose null key would end the loop
		// at once. The loop stops at the first missing key.
		for (int n=1; ;n++) {
			String key = conn.getHeaderFieldKey(n);
			if (key == null) break;
			String value = conn.getHeaderField(n);

			if (key.equalsIgnoreCase("Content-Disposition")) parseFilename(resp, value);
		}
		
		return resp;
	}
	
	
	
	
	private static void parseFilename(SPHttpResponse resp, String str) {
	    String file_name = "";
	    PLog.i("SPHttpClient parseFilename "+str);
	    String[] sv = str.split(";"); 
		for (String item : sv) {
			item = item.trim();
			// Only the first filename or filename* item is used, since each branch breaks out. A
			// plain filename of three characters or fewer is dropped without setting
			// resp.filename.
			if (item.startsWith("filename=")) {
			    file_name = item.substring("filename=".length());
			    if (file_name.length() > 3) {
			        file_name = file_name.replaceAll("\"", "");
			        resp.filename = file_name;
			        try {
			            // Header values arrive as ISO-8859-1; re-decode as UTF-8 or GBK
			            byte[] bt = file_name.getBytes("ISO-8859-1");
			            boolean bUtf8 = SPStringUtil.isUTF8(bt);
			            file_name = new String(bt, bUtf8 ? "UTF-8" : "GBK");					            
			            resp.filename = file_name;
			            // A "?" after decoding means some bytes did not map. The name is then
			            // taken from the last query parameter whose decoded value has a dot after
			            // its first character; for example, "?id=7&n=report.pdf" gives
			            // "report.pdf".
			            if (resp.url != null && resp.filename.indexOf("?")>=0) {
			                String querys[] = (new URL(resp.url)).getQuery().split("&");
			                for(int i=querys.length-1;i>=0; i--) {
			                    try {
			                        int pos = querys[i].indexOf("=");
			                        if (pos < 0) continue;
			                        String queryValue = URLDecoder.decode(querys[i].substring(pos+1),"GBK");
			                        if (queryValue.indexOf(".") > 0) {
			                            resp.filename = queryValue;
			                            return;
			                        }
			                    } catch(Exception ee) {}
			                }
			            }
			        }catch(Exception e) {
			            PLog.v(e);
			        }
			    }
				break;							
			}
			if (item.startsWith("filename*=")) {
				// The name follows the charset prefix; for example, filename*=UTF-8''a%20b.txt
				// yields "a b.txt". The search for '' starts at 10, the length of "filename*=". If
				// '' is absent, the name is taken from the item's second character onward.
				resp.filename = item.substring(item.indexOf("''", 10) + 2);
				try {resp.filename = URLDecoder.decode(resp.filename, "UTF-8");}catch(Exception e){}
				break;
			}
		}
	}
	
	public static String getProxyUrl(String url) {
	    // Builds the same proxied form that pretreatmentConn uses for mpolicy.zj and main_cntls,
	    // without opening a connection.
	    int proxyPort = SPLibBridge.getProxyPort();
        StringBuilder sb = new StringBuilder();
        sb.append("http://127.0.0.1:").append(proxyPort).append("/_proxy/");
        JSONObject j = new JSONObject();
        SPJSONUtil.put(j,"url",url);
        sb.append(SPStringUtil.byte2Hex(j.toString().getBytes()));
        url = sb.toString();	
        return url;
	}
}
