/*
 * Fetches pages and service responses over HTTP and turns them into Gson-mapped objects.
 * requestURL returns a response body as text or "" on failure. parse and extractJsonFromHtml cut a
 * JSON object out of page text by counting braces, and the parseVideoInfo/parseStream methods map
 * such JSON to BKYoutube types, returning null when JSON parsing fails. getStreamURLFromYouTube3
 * chains a service request into parseStream2, and makeAuthInfo/reqBKURLQuery build a JSON payload
 * of device and app fields that BKTools encodes before sending.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BKURLTools {

	public static final String TAG = BKURLTools.class.getSimpleName();

	class BKDownloadFileInfo {
		@SerializedName("id")
		@Expose
		public Integer id;
		@SerializedName("type")
		@Expose
		public String type;
		@SerializedName("title")
		@Expose
		public String title;
		@SerializedName("thumbnail")
		@Expose
		public String thumbnail;
		@SerializedName("subtitle")
		@Expose
		public String subtitle;
		@SerializedName("price")
		@Expose
		public Integer price;
	}


	public static class BKDownList {
		@SerializedName("return")
		@Expose
		public Integer ret;
		@SerializedName("retDesc")
		@Expose
		public String retDesc;
		@SerializedName("retDescKor")
		@Expose
		public String retDescKor;


		@SerializedName("req_type")
		@Expose
		public String req_type;
		/**
		 * Stays null when the response has no "list" key.
		 */
		@SerializedName("list")
		@Expose
		public List<BKDownItemInfo> mList = null;
	}

	/**
	 * Element type of BKDownList.mList; id is read as text here.
	 */
	public static class BKDownItemInfo {
		@SerializedName("id")
		@Expose
		public String id;
		@SerializedName("type")
		@Expose
		public String type;
		@SerializedName("title")
		@Expose
		public String title;
		@SerializedName("thumbnail")
		@Expose
		public String thumbnail;
		@SerializedName("subtitle")
		@Expose
		public String subtitle;

		@SerializedName("file_url")
		@Expose
		public String file_url;

		@SerializedName("price")
		@Expose
		public Integer price;
	}



	/**
	 * Returns the value of the first Set-Cookie header only, or "" if none. The scan stops at the
	 * first null header key after index 0 (the status line's key there can be null).
	 */
	static String getCookie(HttpURLConnection conn) {
		String strCookie = "";
		for(int i=0; ;i++) {
			String header = conn.getHeaderFieldKey(i);
			if (header == null && i > 0) break;	// EOF

			Log.d(TAG, "URL response Cookie :" + header);

			if (header != null && header.equals("Set-Cookie")) {
				strCookie = conn.getHeaderField(i);

				break;
			}
		}

		return strCookie;
	}


	public static String requestURL(String strURL) {

		String strResponse = "";
		// Declared outside the try so the finally block can disconnect it on every path, including
		// the early returns.
		HttpURLConnection urlConnection = null;

		try {

			URL url = null;

			try {
				url = new URL(strURL);
			} catch (MalformedURLException e) {
				Log.d("URLTEST", " malformedURLException");
				return "";
			}

			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);

				// 결과
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line gets a trailing newline, including the last one, so the body's
					// original line endings are not preserved exactly.
					sb.append(line + "\n");
				}
				strResponse = sb.toString();
				// The cookie is read only for the log below.
				String strCookie = getCookie(urlConnection);
				isr.close();
				br.close();

				Log.d("URLTEST", " requestURL-response :" + strResponse + ", Cookie:" + strCookie);

			} catch (IOException e) {

				Log.d("URLTEST", " IOException :" + e.toString());
				// Any connect, HTTP error status or read failure gives "", the same result as a
				// malformed URL.
				return "";
			}

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			Log.d("URLTEST", "  urlConnection.disconnect");

		}


		return strResponse;
	}

	public static String extractJsonFromHtml(String strHTML) {

		StringBuilder inBrackets = new StringBuilder();

		int brackets = 0;
		// Needs the key at index 1 or later: one character is stepped back, so capture starts at
		// the character just before the key's quote, usually the enclosing object's opening brace.
		int idx =  strHTML.indexOf("\"responseContext\":{");

		if( idx < 1 )
			return inBrackets.toString();

		idx -= 1;
		// Stops when the brace depth returns to zero, giving text from the start to its matching
		// close brace. Unbalanced input yields the rest of the string.
		for ( ; idx < strHTML.length(); idx++) {
			char currentChar = strHTML.charAt(idx);
			inBrackets.append(currentChar);
			if (currentChar == '{') {
				brackets++;
			} else if (currentChar == '}') {
				brackets--;
				if (brackets == 0)
					break;
			}
		}

		return inBrackets.toString();
	}

	public static String extractJsonFromHtml(String strKeyword, String strHTML) {


		StringBuilder inBrackets = new StringBuilder();

		int brackets = 0;
		int idx = strHTML.indexOf(strKeyword);

		if( idx == -1 )
			return inBrackets.toString();

		// Moves to the key's last character; for keys ending in '{' that is the object's opening
		// brace. For example, key "a":{ found at 1 in x"a":{"b":{}}y gives {"b":{}}.
		idx += strKeyword.length();
		idx -= 1;
		for ( ; idx < strHTML.length(); idx++) {
			char currentChar = strHTML.charAt(idx);
			inBrackets.append(currentChar);
			if (currentChar == '{') {
				brackets++;
			} else if (currentChar == '}') {
				brackets--;
				if (brackets == 0)
					break;
			}
		}

		return inBrackets.toString();
	}


	public static String parse(String strParm) {

		String strCMP = "\"player_response\":\"{";
		int idxStart = strParm.indexOf(strCMP);

		String strJson = "";
		// Handles player_response embedded as a quoted string. It takes text from that string's
		// opening brace up to the first }", closes it with }, then unescapes &, quotes and
		// backslashes in that order.
		if (idxStart != -1) {

			int idxEnd = strParm.indexOf("}\"", idxStart);
			String strResult = strParm.substring(idxStart + strCMP.length() - 1, idxEnd) + "}";

			strResult = strResult.replace("\\\\u0026", "&");
			strResult = strResult.replace("\\\"", "\"");
			strResult = strResult.replace("\\\\", "\\");

			strJson = strResult;
		}
		else {

			// Without the quoted form, falls back to the object around "responseContext".
			strJson = extractJsonFromHtml(strParm);
		}

		String strCMP2 = "\"player_response\":{";
		extractJsonFromHtml(strCMP2, strParm);

		String strCMP3 = "\"channelThumbnail\":{";
		extractJsonFromHtml(strCMP3, strParm);

		return strJson;
	}

	public static BKYoutube.VideoData parseVideoInfo(String strJson) {
		BKYoutube.VideoData videoData = null;
		String strVideoDetail = "";
		try {

			Gson gson = new Gson();
			JSONObject obj = null;

			obj = new JSONObject(strJson);
			// getString on a nested object returns its JSON text, which Gson then maps. A missing
			// key or invalid JSON yields null.
			strVideoDetail = obj.getString("videoDetails");
			videoData = gson.fromJson(strVideoDetail, BKYoutube.VideoData.class);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return videoData;
	}


	public static BKYoutube.StreamingData parseStream(String strJson) {
		BKYoutube.StreamingData streamingData = null;
		String strStreamData = "";
		try {

			Gson gson = new Gson();
			JSONObject obj;

			obj = new JSONObject(strJson);
			// Only the "streamingData" member is mapped; on JSONException the result is null.
			strStreamData = obj.getString("streamingData");

			streamingData = gson.fromJson(strStreamData, BKYoutube.StreamingData.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return streamingData;
	}


	public static BKYoutube.StreamingData2 parseStream2(String strJson) {

		BKYoutube.StreamingData2 streamingDat2 = null;
		String strStreamData2 = "";
		JSONObject obj;
		try {

			Gson gson = new Gson();

			// validates the JSON before handing it to Gson
			obj = new JSONObject(strJson);
			strStreamData2 = strJson;

			// The whole response is mapped, not one member.
			streamingDat2 = gson.fromJson(strStreamData2, BKYoutube.StreamingData2.class);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return streamingDat2;
	}




	/**
	 * strKey must be lowercase, because only the parameter name is lowercased before comparing.
	 * "v=abc&t=10" with key v gives abc. Only the text between the first and second '=' is
	 * returned.
	 */
	public static String findParam(String strParam, String strKey) {

		String[] tempStr = strParam.split("&");
		for (String strParamTemp : tempStr) {
			String[] strTemp = strParamTemp.split("=");
			if (strTemp == null || strTemp.length <= 1)
				continue;
			String strParamKey = strTemp[0];
			String strParamValue = strTemp[1];

			strParamKey = strParamKey.toLowerCase();
			if (strParamKey.equals(strKey)) {
				return strParamValue;
			}
		}

		// url format check: fall back to the last path segment.
		String[] params_sep = strParam.split("/");
		if (params_sep != null && params_sep.length > 0) {
			return params_sep[ params_sep.length-1];
		}
		return "";
	}




	public static BKYoutube.StreamingData2 getStreamURLFromYouTube3(Context context, String location) {

		String strURL = "http://parser.example:5080/parse_full.php";
		// A configured endpoint replaces the default only when it is longer than one character.
		if( MainActivity.mDeviceInfo != null 	&& MainActivity.mDeviceInfo.streamparse_url_new != null && MainActivity.mDeviceInfo.streamparse_url_new.length() > 1 ) {
			strURL = MainActivity.mDeviceInfo.streamparse_url_new;
		}


		String strPackageName = BKTools.getPkgname(context);
		String strVersion = "0.0";
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String strAndroidID = BKTools.getAndroidID(context);
		// Only location is URL-encoded; the package, version and id go in as they are. An empty or
		// failed response makes parseStream2 return null.
		String strParam = String.format("?url=%s&package=%s&version=%s&uuid=%s", URLEncoder.encode(location), strPackageName, strVersion, strAndroidID);

		Log.e(TAG, " req.. URLTools : " + strURL + strParam );
		String strResult = requestURL(strURL + strParam);
		Log.e(TAG, " parse.. URLTools : " + strResult);

		return parseStream2(strResult);
	}

	//
	// 암호
	//
	public static String makeAuthInfo(Context context, Map<String, String> parmap) {

		String strPackageName = BKTools.getPkgname(context);
		String strVersion = "0.0";
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String strAndroidID = BKTools.getAndroidID(context);

		MainActivity.setPrefString("user_id", "demo_user");
		String user_id = MainActivity.getPrefString("user_id");

		String strLang = context.getString(R.string.lang_name);
		// Fixed fields come first, then each map entry in the map's iteration order, with keys and
		// values placed between quotes as they are.
		String strParm = "{ "
				+ String.format(" \"uuid\":\"%s\", \"user_id\":\"%s\", \"package\":\"%s\", \"version\":\"%s\", \"lang\":\"%s\" ", strAndroidID, user_id, strPackageName, strVersion, strLang);

		if( parmap != null ) {
			for (Map.Entry<String, String> entry : parmap.entrySet()) {
				strParm += String.format(", \"%s\":\"%s\" ", entry.getKey(), entry.getValue());
			}
		}

		strParm += " }";

		// The plain JSON text is passed to BKTools.makeAuthString, and its output is returned
		// unchanged.
		String strParmEncoded = BKTools.makeAuthString(context, strParm);

		return strParmEncoded;
	}

	public static String reqBKURLQuery(Context context, String serverURL, Map<String, String> parmap) {



		String strPackageName = BKTools.getPkgname(context);
		String strVersion = "0.0";
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String strAndroidID = BKTools.getAndroidID(context);

		MainActivity.setPrefString("user_id", "demo_user");
		String user_id = MainActivity.getPrefString("user_id");

		String strLang = context.getString(R.string.lang_name);
		String strParm = "{ "
				+ String.format(" \"uuid\":\"%s\", \"user_id\":\"%s\", \"package\":\"%s\", \"version\":\"%s\", \"lang\":\"%s\" ", strAndroidID, user_id, strPackageName, strVersion, strLang);

		// parmap must not be null here, unlike in makeAuthInfo.
		for (Map.Entry<String, String> entry : parmap.entrySet()) {
			strParm += String.format(", \"%s\":\"%s\" ", entry.getKey(), entry.getValue());
		}
		strParm += " }";

		String strParmEncoded = BKTools.makeAuthString(context, strParm);



		Log.d(TAG, "strParam :" + strParm);
		Log.d(TAG, "strParmEncoded :" + strParmEncoded);


		String strParamForm = "authinfo=" + strParmEncoded;

		String strResult = BKTools.requestURL(serverURL ,strParamForm);

		// If the response parses as JSON, the value of one of its members replaces it. On
		// JSONException the raw response text is passed to makeAuthResult instead.
		try {
			JSONObject obj = new JSONObject(strResult);
			strResult = obj.getString("");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strResultDecoded = BKTools.makeAuthResult(strResult);

		Log.d(TAG, "strResult :" + strResult);
		Log.d(TAG, "strResultDecoded :" + strResultDecoded);

		return strResultDecoded;
	}


	/**
	 * Maps any JSON text to the given class; a decoded query result can be read this way, for
	 * example into BKDownList.
	 */
	public static <T> T parseBKRULQuery(String strJson, Class<T> classOfT) {
		Gson gson = new Gson();
		return gson.fromJson(strJson, classOfT);
	}

}
