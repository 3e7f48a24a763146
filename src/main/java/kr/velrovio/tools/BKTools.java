/*
 * Static helpers used across the app: loading and saving bitmaps and text, reading media metadata,
 * building output file paths, calling a server over HTTP with base64-wrapped auth strings, showing
 * dialogs, sharing files and setting up a WebView. Most methods stand alone. getName() supplies
 * both the storage folder name and the file-name suffix, and getRootPath() is the base that the
 * video, image, recording, pose, capture and download path builders start from. getDataColumn() is
 * shared by makeFilepath and getRealPath to turn a content URI into a file path. Many methods
 * catch their own exceptions and return an empty string, null, 0 or false instead of throwing.
 */
package kr.velrovio.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaActionSound;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kr.velrovio.core.BKCore;
import kr.velrovio.core.S_BKMEDIAINFO;
import kr.velrovio.iclooplayer.BKJavaInterface;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class as a namespace and never need an instance.
 */
public class BKTools
{
	/**
	 * Log tag for messages from this class; checkExpireDate names it explicitly as BKTools.TAG.
	 */
	public static final String TAG = BKTools.class.getSimpleName();
	static MediaPlayer g_shootMP = null;
	//--------------------------------------------------------------
	public static String readTxt(Context context, int fileid)
	{
		// Copies the raw resource into memory one byte at a time and decodes the whole buffer as
		// UTF-8. If an IOException occurs while reading, text is still null and null is returned.
		InputStream inputStream = context.getResources().openRawResource(fileid);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		String text = null;
		int i;
		try
		{
			i = inputStream.read();
			while (i != -1)
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			text = new String(byteArrayOutputStream.toByteArray(), "utf-8");
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return text;
	}

	//--------------------------------------------------------------------
	public static byte[] getByteFromBitmap(Bitmap bitmap)
	{
		// Encodes as JPEG at quality 100, so any alpha channel is lost. A null bitmap gives null
		// rather than an empty array.
		if (bitmap == null)
			return null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		return byteArrayOutputStream.toByteArray();
	}

	public static Bitmap loadBitmap(byte[] bitmapdata)
	{
		// Null or zero-length input returns null before decoding. decodeByteArray itself returns
		// null for bytes it cannot decode.
		if (bitmapdata == null || bitmapdata.length < 1) return null;
		return BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
	}

	//--------------------------------------------------------------------
	public static Bitmap loadBitmap(Context context, int nResId)
	{
		BitmapFactory.Options bitmapFactoryoptions = new BitmapFactory.Options();
		// inScaled false keeps the resource at its stored pixel size instead of scaling it to the
		// screen density.
		bitmapFactoryoptions.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), nResId, bitmapFactoryoptions);
	}

	//--------------------------------------------------------------------
	public static Bitmap loadBitmap(Context context, String file)
	{
		BitmapFactory.Options bitmapFactoryoptions = new BitmapFactory.Options();
		bitmapFactoryoptions.inScaled = false;
		BitmapFactory.Options bitmapFactoryoptions1 = new BitmapFactory.Options();
		// Only the ARGB_8888 options object is passed to decodeFile, which returns null when the
		// path is missing or undecodable.
		bitmapFactoryoptions1.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(file, bitmapFactoryoptions1);
	}

	//--------------------------------------------------------------------
	public static void writeBufferToFile(String file, byte[] bytes)
	{
		// Creates or truncates the file and writes all bytes. Errors are only printed, so the
		// caller gets no signal that the write failed.
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(bytes);
			fileOutputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------
	public static boolean saveBitmap(Bitmap bitmap, String file)
	{
		// Returns false for a null bitmap or an empty path before touching the file system.
		// Otherwise true only if compress ran without an exception and the stream then closed
		// cleanly.
		if (bitmap == null)
			return false;
		if (file == null || file.length() < 1)
			return false;
		File f = new File(file);
		FileOutputStream fileOutputStream = null;
		boolean bSuccess = false;
		try
		{
			// createNewFile does nothing when the file already exists, and the FileOutputStream
			// then overwrites it.
			f.createNewFile();
			fileOutputStream = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			bSuccess = true;
		} catch (Exception e)
		{
			e.printStackTrace();
			// The early return still runs the finally block, so the stream opened above is closed.
			return bSuccess;
		} finally
		{
			if (fileOutputStream != null) try
			{
				fileOutputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
				// A failed close turns an otherwise successful write into false, because buffered
				// JPEG data may not have reached the file.
				bSuccess = false;
			}
		}
		return bSuccess;
	}

	//--------------------------------------------------------------------
	public static boolean hasPermissionsGranted(Context context, String[] permissions)
	{
		// Returns false at the first permission that is not granted. An empty array returns true.
		for(String permission : permissions){
			if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks only for the permissions that hasPermissionsGranted reports missing, and only on API 23
	 * and above, where runtime permissions exist. The answer arrives in the Activity's
	 * onRequestPermissionsResult with request code 200.
	 */
	public static void requestVideoPermissions(Activity self, String[] permissions)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if( !hasPermissionsGranted(self,permissions)){
				int REQUEST_VIDEOPERM = 200;
				self.requestPermissions(permissions, REQUEST_VIDEOPERM);
			}
		}
	}

	public static boolean shouldAskPermissions()
	{
		// True from API 23 (Marshmallow) upward, the first level after LOLLIPOP_MR1.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	public static boolean askPermissions(Activity self)
	{
		// Sends the request without first checking what is already granted. The return value only
		// says whether a request was sent, not whether anything was granted.
		boolean result = false;
		if (shouldAskPermissions())
		{
			result = true;
			int REQUEST_VIDEOPERM = 200;
			String[] permissions = {
					"android.permission.WRITE_EXTERNAL_STORAGE",
					"android.permission.READ_EXTERNAL_STORAGE",
					"android.permission.INTERNET",
					"android.permission.MODIFY_AUDIO_SETTINGS",
			};
			self.requestPermissions(permissions, REQUEST_VIDEOPERM);

		}

		return result;
	}
	//--------------------------------------------------------------------
	public static long getFileSize(String fileName)
	{
		// File.length() returns 0 for a missing path, so a 0 result cannot tell an empty file from
		// an absent one.
		File file = new File(fileName);
		return file.length();
	}
	//--------------------------------------------------------------------
	public static class BKMetaData
	{
		/**
		 * Plain record of one media file. getMediadata fills the file name, MIME type, duration in
		 * ms, bitrate, resolution, rotation and nEncType. The folder, thumb and db_ fields are not
		 * set by any code shown here.
		 */
		public long rec_key = 0;
		public int type	= 0;
		public String strFolder	= "";
		public String strSubFolder	= "";
		public int nFileCountInFolder = 0;
		public String strFilename = "";
		public String strMineType = "";
		public String strThumb = "";
		public long lDuration = 0;
		public long lBitrate = 0;
		public long lVideoRotation = 0;
		public long lVideoWidth = 0;
		public long lVideoHeight = 0;
		public long lFileSize = 0;
		public int nEncType = 0;
		public int db_id = 0;
		public int db_type = 0;
		public int db_price = 0;

		/**
		 * getMediadata sets this to 1 when it has usable metadata and to 2 when neither source
		 * produced it.
		 */
		public int nProcess = 0;	//0:Ready,  1:process complete,  2:process error

		//copy_from
		public void copy_from(BKMetaData a)
		{
			// Copies only the identity, folder and media fields. strThumb, nEncType, the three db_
			// fields and nProcess keep the receiver's current values.
			rec_key = a.rec_key;
			type = a.type;
			strFilename = a.strFilename;
			strFolder= a.strFolder;
			strSubFolder= a.strSubFolder;
			nFileCountInFolder = a.nFileCountInFolder;
			strMineType= a.strMineType;
			lDuration = a.lDuration;
			lBitrate =a.lBitrate;
			lVideoHeight =a.lVideoHeight;
			lVideoWidth = a.lVideoWidth;
			lVideoRotation = a.lVideoRotation;
			lFileSize = a.lFileSize;
		}

		//Clone
		public BKMetaData clone()
		{
			// Copies every field except nProcess, which stays 0 (Ready) in the new object.
			BKMetaData a = new BKMetaData();
			a.rec_key = rec_key;
			a.type = type;
			a.strFilename = strFilename;
			a.strFolder= strFolder;
			a.strSubFolder= strSubFolder;
			a.strThumb= strThumb;
			a.nFileCountInFolder = nFileCountInFolder;
			a.strMineType= strMineType;
			a.lDuration = lDuration;
			a.lBitrate =lBitrate;
			a.lVideoHeight =lVideoHeight;
			a.lVideoWidth = lVideoWidth;
			a.lVideoRotation = lVideoRotation;
			a.lFileSize = lFileSize;
			a.nEncType = nEncType;
			a.db_id = db_id;
			a.db_type = db_type;
			a.db_price = db_price;
			return a;
		}

		public void print(String log_tag)
		{
			// Duration is shown as text by getStringFromTime, so print also overwrites the shared
			// strTime field.
			String strInfo = String.format(" -[File:'%s',  Mine:'%s', Duration:%s, Bitrate:%d, Res:%dx%d, Rot:%d, EncType:%d]",
					strFilename, strMineType, BKTools.getStringFromTime(lDuration), lBitrate, lVideoWidth, lVideoHeight, lVideoRotation, nEncType);
			Log.d(log_tag, strInfo);
		}
	}
	/**
	 * @param context
	 * @param strFilename
	 * @return metadata Info
	 */
	public static BKMetaData getMediadata(Context context, String strFilename)
	{
		// Tries MediaMetadataRetriever first and marks the result failed when duration, width or
		// height comes back below 1. Any exception, including a non-numeric metadata value in
		// parseLong, also marks it failed.
		BKMetaData a = new BKMetaData();
		try
		{
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			HashMap<String, String> headers = new HashMap<String, String>();
			// An empty header map is passed with the path. The retriever is released before
			// nProcess is judged.
			retr.setDataSource(strFilename, headers);
			a.strFilename = strFilename;
			a.strMineType = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			String strDuration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			a.lDuration = (strDuration != null) ? Long.parseLong(strDuration) : 0;

			String strBitrate = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			a.lBitrate = (strBitrate != null) ? Long.parseLong(strBitrate) : 0;
			String strWidth = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			a.lVideoWidth = (strWidth != null) ? Long.parseLong(strWidth) : 0;
			String strHeight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			a.lVideoHeight = (strHeight != null) ? Long.parseLong(strHeight) : 0;
			String strRotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			a.lVideoRotation = (strRotation != null) ? Long.parseLong(strRotation) : 0;
			retr.release();

			// An audio-only file reports no width or height, so it lands in the failed branch here
			// even when it has a duration.
			if (a.lDuration < 1 || a.lVideoWidth < 1 || a.lVideoHeight < 1)
				a.nProcess = 2; //process to backup
			else
				a.nProcess = 1; //success
		} catch (Exception e)
		{
			e.printStackTrace();
			a.nProcess = 2; //process to backup
		}
		Log.d(TAG, "BKCore BKMetaData... :" + a.nProcess);
		a.nProcess = 2; //임시로 백업루틴을 동작시키기위해서, 임시코드...
		// Fallback reader: BKCore opens the file itself and fills S_BKMEDIAINFO. Its duration,
		// size, rotation and enctype replace the earlier values, while the MIME type and bitrate
		// read above are kept.
		if (a.nProcess != 1) //failed, backup method
		{
			S_BKMEDIAINFO mediainfo = new S_BKMEDIAINFO();
			BKCore bkcore = new BKCore();
			Log.d(TAG, "BKCore mediainfo... new getMediaInfo");
			// Both keys are set before startFile. The second key is this device's ANDROID_ID, so
			// the same file can give different results on another device.
			bkcore.setEncProKey("PRO");
			bkcore.setEncDecKey(getAndroidID(context));
	        int ret = bkcore.startFile( strFilename, false );
	        // A return of 0 is the only result treated as success.
	        if( ret == 0 )
	        {
				bkcore.getMediaInfo(mediainfo);
				a.strFilename = strFilename;
				a.lDuration = mediainfo.duration;
				a.lVideoWidth = mediainfo.width;
				a.lVideoHeight = mediainfo.height;
				a.lVideoRotation = mediainfo.rotation;
				a.nEncType = mediainfo.enctype;
				a.nProcess = 1; //success
			} else
			{
				a.nProcess = 2; //failed
			}
			// stopFile and native_release are called on both branches, after getMediaInfo when
			// that ran.
			bkcore.stopFile();
			bkcore.native_release();
		}
		return a;
	}

	public static long getMediaDuration(Context context, String strFilename)
	{
		// The file must have a duration entry: parseLong throws NumberFormatException when
		// extractMetadata returns null, and nothing here catches it.
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		retr.setDataSource(context, Uri.fromFile(new File(strFilename)));
		long duration = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		try
		{
			retr.release();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return duration;
	}

	//--------------------------------------------------------------------

	static String strTime = "00:00:00";
	//--------------------------------------------------------------------
	public static String getStringFromTime(long time)
	{
		// Same as the two-argument form with bForceHMS false, so the result drops leading zero
		// fields.
		return getStringFromTime(time, false);
	}

	//--------------------------------------------------------------------
	public static String getStringFromTime(long time, boolean bForceHMS)
	{

		// Each result is written into the static strTime before it is returned, so concurrent
		// callers share that field. Example: 3723000 ms gives sec 3723, min 62, hour 1, so
		// "01:02:03". 65000 ms gives "01:05", and 5000 ms gives "05".
		if (!bForceHMS)
		{
			//ms, sec, min, hour
			long sec = (time / 1000);
			long min = (sec / 60);
			long hour = (min / 60);
			if (hour > 0)
				strTime = String.format("%02d:%02d:%02d", hour, min % 60, sec % 60);
			else
			{
				// When hour is 0, min is below 60, so min % 60 > 0 is simply "at least one
				// minute".
				if (min % 60 > 0) strTime = String.format("%02d:%02d", min % 60, sec % 60);
				else strTime = String.format("%02d", sec % 60);
			}
		} else
		{
			//강제 시:분:초
			long sec = (time / 1000);
			long min = (sec / 60);
			long hour = (min / 60);
			// Always three fields. Example: 5000 ms gives "00:00:05".
			strTime = String.format("%02d:%02d:%02d", hour, min % 60, sec % 60);
		}
		return strTime;
	}

	//----------------------------------------------------------------	
	public static String getStringFromSize(long size)
	{
		// Divides by 1024 per step and picks the largest unit that reaches 1. Example: 1536 gives
		// f_kb 1.5, so "1.5KB"; 1023 gives "1023Byte". String.format uses the default locale, so
		// the decimal separator follows it.
		float f_byte = size;
		float f_kb = f_byte / 1024;
		float f_Mb = f_kb / 1024;
		float f_Gb = f_Mb / 1024;
		String text = "";
		if(f_Gb >= 1){ //GB
			text = String.format("%.1fGB", f_Gb);
		}else if(f_Mb >= 1){ //MB
			text = String.format("%.1fMB", f_Mb);
		}else if(f_kb >= 1){	//KB
			text = String.format("%.1fKB", f_kb);
		}else{ //Byte
			text = String.format("%dByte", size);
		}		
		return text;
	}

	//--------------------------------------------------------------------
	public static void sendMediaScan(Context context, String sAbsolutePath)
	{
		// A null path is ignored. Otherwise the media scanner is asked to rescan this one file,
		// which also lets it notice that the file was deleted.
		if (sAbsolutePath != null)
		{
			Log.d(TAG, "BKCore sendMediaScan: "+sAbsolutePath);
			Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
			Uri contentUri = Uri.fromFile( new File( sAbsolutePath ) );
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}
	}
	
	/**
	 * 미디어 셔터 플레이
	 * @param context
   * @param type
	 */
	public static void shootSound(Context context, int type)
	{
		// type 0 is shutter, 1 focus complete, 2 start recording and 3 stop recording. Any other
		// value plays nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			final MediaActionSound sound = new MediaActionSound();
			switch(type){

				case 0:
					sound.play(MediaActionSound.SHUTTER_CLICK);
					break;
				case 1:
					sound.play(MediaActionSound.FOCUS_COMPLETE);
					break;
				case 2:
					sound.play(MediaActionSound.START_VIDEO_RECORDING);
					break;
				case 3:
					sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
					break;

			}
		}
	}

	public static String getAndroidID(Context context)
	{
		// Used by getMediadata as a BKCore key and by makeAuthParam as the uuid field.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	//--------------------------------------------------------------------
	public static String getName()
	{
		// Fixed name that getRootPath uses as the folder under external storage and that the
		// file-name builders add as a suffix.
		return "icloo";
	}

	//--------------------------------------------------------------------
	public static String getPkgname(Context context)
	{
		return context.getPackageName();
	}

	//--------------------------------------------------------------------
	static String getCookie( HttpURLConnection urlConnection )
	{
		// Walks the response header keys by index and returns the first Set-Cookie value, or ""
		// when there is none. The match is case-sensitive.
		String strCookie = "";
		int nIndex = 0;
		while (true)
		{
			// getHeaderFieldKey returns null past the last header, which ends the loop.
			String headName = urlConnection.getHeaderFieldKey(nIndex);
			// Index 0 can be the status line, whose key is null.
			if (headName == null && nIndex > 0)
			{
				break;
			}
			Log.d(TAG, "URL response Cookie :" + headName);
			if (headName != null && headName.equals("Set-Cookie"))
			{
				strCookie = urlConnection.getHeaderField(nIndex);
				break;
			}
			nIndex++;
		}
		return strCookie;	
	}
	//--------------------------------------------------------------------
	public static void requestURL( String strUrl )
	{
		// Issues a GET request and only logs the body and cookie. Nothing is returned, and
		// failures are logged, not thrown.
		Log.d( "URLTEST", " requestURL :" + strUrl );
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			InputStreamReader isr = new InputStreamReader( in );
			BufferedReader rd = new BufferedReader(isr);
			String line;

			StringBuilder totalResponse = new StringBuilder();
			while ((line = rd.readLine()) != null)
			{
				totalResponse.append(line + '\n');
			}
			String strResponse = totalResponse.toString();

			//get.Cookie
			String cookie = getCookie( urlConnection );
			isr.close();
			rd.close();
			Log.d( "URLTEST", " requestURL-response :" + strResponse + ", Cookie:" + cookie);
		}
		catch( MalformedURLException e)
		{
			Log.d( "URLTEST", " malformedURLException" );
		}
		catch (IOException e) 
		{
			Log.d( "URLTEST", " IOException :" + e.toString() );
		}
		finally 
		{
			if (urlConnection != null)
				urlConnection.disconnect();
			Log.d( "URLTEST", "  urlConnection.disconnect" );
		}
	}

	//--------------------------------------------------------------------
	public static String requestURL( String strUrl, String strParams)
	{
		// POSTs strParams as a form body, so the caller must pass an already URL-encoded string.
		// Returns the body with every line ending in "\n", or "" on any IOException, including a
		// connection or status failure.
		Log.d( "URLTEST", " requestURL :" + strUrl );
		StringBuilder totalResponse = new StringBuilder();
		try
		{
			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			
			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());

			//write parameter
			out.write(strParams);
			out.flush();
			out.close();

			//read response
			InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
			BufferedReader rd = new BufferedReader(isr);
			String line;
			while ((line = rd.readLine()) != null)
			{
				totalResponse.append(line + '\n');
			}

			isr.close();
			rd.close();
		}
		catch( IOException e )
		{
			return "";
		}
		return totalResponse.toString();	
	}

	//--------------------------------------------------------------------
	public static String makeAuthParam(Context context, String strEmail, String strAuthcode )
	{
		//convert email
		String enc_email = strEmail.replace("\u00A0","");
		// Non-breaking and ordinary spaces are stripped from both inputs, so pasted codes with
		// stray spaces still match.
		enc_email = enc_email.replace(" ", "" );

		//convert authcode
		String enc_authcode = strAuthcode.replace("\u00A0","");
		enc_authcode =  enc_authcode.replace( " ", "" );		
		
		// Fields are written as key:value pairs separated by ';'. parseAuthResult and
		// parseExpiredate read replies in the same key:value; style.
		String msg = String.format("register:1;authcode:%s;email:%s;uuid:%s",enc_authcode, enc_email, getAndroidID(context));
		//enc base64
		String result = "";
		try
		{
			// URL-safe alphabet, no line breaks and no '=' padding, so the result can go into a
			// URL or form value as is.
			byte[] encmsg = Base64.encode( msg.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			result = new String(encmsg);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// Inserts '0' after the third encoded character. Example: "ABCDEF" becomes "ABC0DEF".
		String str_obfuscate_idx = result.substring(0,3)+"0";
		result = str_obfuscate_idx + result.substring(3);
		return result;
	}
	//--------------------------------------------------------------------
	public static String makeAuthString(Context context, String strParam )
	{
		//enc base64
		String result = "";
		// Same encoding and '0' insertion as makeAuthParam, applied to the caller's string. The
		// input must encode to at least 3 characters (2 bytes or more), otherwise substring(0,3)
		// throws StringIndexOutOfBoundsException.
		try
		{
			byte[] encmsg = Base64.encode(strParam.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
			result = new String(encmsg);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		String str_obfuscate_idx = result.substring(0,3)+"0";
		result = str_obfuscate_idx + result.substring(3);

		return result;
	}
	//--------------------------------------------------------------------
	public static String makeAuthResult(String strParam )
	{
		// Inputs shorter than 5 characters after newline removal return "".
		String result = "";
		//decode base64
		strParam = strParam.replace("\n","");
		if(strParam.length() < 5) return result;
		// Drops the character at index 2. Example: "ABXCDE" becomes "ABCDE".
		result = strParam.substring(0,2)+strParam.substring(3);  //drop obfuscation character
		try  
		{		
			// If decoding throws IllegalArgumentException, the string with that character removed
			// is returned undecoded.
			byte[] decode = Base64.decode(result.getBytes(), Base64.NO_PADDING |Base64.NO_WRAP  );
			result = new String(decode, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	//--------------------------------------------------------------------
	public static int parseAuthResult( String strParam )
	{
		// Reads the integer between "ret:" and the next ';'. Example: "x:1;ret:3;" gives 3.
		// Without "ret:" the result is 0. When no ';' follows, substring throws, and a non-numeric
		// value throws NumberFormatException.
		int idx = strParam.indexOf("ret:");
		int ret = 0;
		if( idx >= 0 )
		{
			String term = "ret:";
			int endidx = strParam.indexOf(";", idx+term.length());
			String c = strParam.substring(idx+term.length(), endidx);
			ret = Integer.valueOf(c);
		}					
		return ret;
	}

	//--------------------------------------------------------------------
	public static Date parseExpiredate( String strParam )
	{
		// Extracts the text between "expiredate:" and the next ';' and parses it as yyyyMMdd. A
		// missing key or a parse failure returns null, but a key with no later ';' makes substring
		// throw.
		Date date_exdate = null;
		int idx = strParam.indexOf("expiredate:");
		if( idx >= 0 )
		{
			String term = "expiredate:";
			int endidx = strParam.indexOf(";", idx+term.length());
			String date = strParam.substring(idx+term.length(), endidx);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");		
			try
			{
				date_exdate = sdf.parse(date);
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}		
		return date_exdate;		
	}	

	//--------------------------------------------------------------------
	public static void AlertConfirmPopup( Context context, String msg, final DialogInterface.OnClickListener confirm_callback)
	{
	
		// Back or an outside tap cancels the dialog without calling confirm_callback, and the
		// Cancel button only dismisses it.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.notice)).setMessage(msg).setCancelable(true)
			.setNegativeButton(context.getString(R.string.cancel), null)
			.setPositiveButton(context.getString(R.string.ok), confirm_callback)
			.show();  
	}	

	//--------------------------------------------------------------------
	public static void AlertErrorPopup( Context context, String msg, final DialogInterface.OnClickListener confirm_callback)
	{
		// Same one-button shape as AlertNoticePopup, but titled with the error string.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.error)).setMessage(msg).setCancelable(true)
				.setPositiveButton(context.getString(R.string.ok), confirm_callback)
				.show();
	}
	//--------------------------------------------------------------------
	public static void AlertNoticePopup( Context context, String msg, final DialogInterface.OnClickListener confirm_callback)
	{
		// The OK button calls confirm_callback, which may be null to only dismiss.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.notice)).setMessage(msg).setCancelable(true)
				.setPositiveButton(context.getString(R.string.ok), confirm_callback)
				.show();
	}	
	//--------------------------------------------------------------------
	
	public static String checkMem()
	{
		// All figures are in bytes for the Java heap. HeapAlloc is totalMemory minus freeMemory,
		// the part currently in use.
		long max = Runtime.getRuntime().maxMemory();
		long size = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();		
		return String.format("==MEMORY INFO -MaxMem:%d, HeapSize:%d, HeapFree:%d, HeapAlloc:%d", max,size,free,(size-free));

	}

	/**
	 * Runs the mount command, waits for it to exit, then reads its combined output. If the command
	 * fails, the output is empty and the list stays empty.
	 */
	public static ArrayList<String> getExternalMounts() {
	    ArrayList<String> out = new ArrayList<String>();

	    // Case-insensitive: a line must mention vold, one of the listed file system types and rw,
	    // in that order.
	    String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
	    String out_txt = "";
	    try
	    {
		    Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
		    process.waitFor();
		    InputStream is = process.getInputStream();
		    byte[] buffer = new byte[1024];
		    int nRead;
		    while ((nRead = is.read(buffer)) != -1) {
		        out_txt = out_txt + new String(buffer, 0, nRead);
		    }
		    is.close();
		 }catch(Exception e)
		{
		    e.printStackTrace();
		}
	    
	    // parse output
	    
	    String[] lines = out_txt.split("\n");
	    // Lines containing asec are skipped. From each matching line, every space-separated token
	    // that starts with '/' and does not contain vold is added, so one line can add more than
	    // one path.
	    for (String line : lines) {
	        if (!line.toLowerCase(Locale.US).contains("asec")) {
	            if (line.matches(reg)) {
	                String[] parts = line.split(" ");
	                for (String part : parts) {
	                    if (part.startsWith("/"))
	                        if (!part.toLowerCase(Locale.US).contains("vold"))
	                            out.add(part);
	                }
	            }
	        }
	    }
	    return out;
	}
	/**
	 * Returns one of the Surface.ROTATION_ constants (0 to 3) for the default display.
	 */
	public static int getRotation(Context context){
	    return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
	            .getRotation();
	}
	
	/**
	 * Despite its name, this cats /proc/meminfo and returns its full text. The result is "" if the
	 * process cannot start, and each chunk is also printed to stdout.
	 */
	public static String ReadCPUinfo(Context context)
	{
		String result = "";
		ProcessBuilder cmd;
		try {
			 
			String[] args = { "/system/bin/cat", "/proc/meminfo" };
			cmd = new ProcessBuilder(args);
 
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			int nRead;
			while((nRead = in.read(buffer)) != -1)
			{
				System.out.println("itthhe   ====  ---   >>>>    " + new String(buffer, 0, nRead));
				result = result + new String(buffer, 0, nRead);
			}
			in.close();
		} catch (IOException ex) 
		{
			ex.printStackTrace();
		}	
		return result;
	}
	/**
	 * Uses the first line containing memtotal. Splitting on single spaces leaves empty tokens,
	 * which fail parseInt along with the "kb" unit and are skipped. Example: "memtotal:   3809284
	 * kb" gives 3809284. With no such line, or no positive number on it, the result is 0.
	 */
	public static int ReadMaxMem(Context context) //in KB
	{
		String cpuinfo = ReadCPUinfo(context);
		String[] out_line = cpuinfo.split("\n");
		int ret = 0;
		for( String s: out_line )
		{
			s = s.toLowerCase();			
		    int idx =  s.indexOf( "memtotal" );
		    if( idx < 0) continue;
		    
		    String[] tokens = s.split(" ");
		    for( String token: tokens )
		    {
		    	try
		    	{
		    		int value = Integer.parseInt(token);
		    		if(value > 0) return value;
		    	}
		    	catch(Exception e)
		    	{
		    		// not a number, skip
		    	}
		    }
		    break;
		}
		return ret;
	}
	/**
	 * Same parsing as ReadMaxMem, but for the memavailable line.
	 */
	public static int ReadAvailableMem(Context context) //in KB
	{
		String cpuinfo = ReadCPUinfo(context);
		String[] out_line = cpuinfo.split("\n");
		int ret = 0;
		for( String s: out_line )
		{
			s = s.toLowerCase();			
		    int idx =  s.indexOf( "memavailable" );
		    if( idx < 0) continue;
		    
		    String[] tokens = s.split(" ");
		    for( String token: tokens )
		    {
		    	try
		    	{
		    		int value = Integer.parseInt(token);
		    		if(value > 0) return value;
		    	}
		    	catch(Exception e)
		    	{
		    		// not a number, skip
		    	}
		    }
		    break;
		}
		return ret;
	}
	/**
	 * Maps total RAM, in KB, to a budget in MB. Example: 3809284 KB is at least 3145728 (3 GB) and
	 * below 6291456 (6 GB), so the budget is 500. If reading fails, mem is 0 and the budget falls
	 * to 200.
	 */
	public static int getBKMaxMemsize(Context context)
	{
		int ret = 0;
		int mem = ReadMaxMem(context);
        if(mem < 2*1024*1024){
        	ret = 200;		//under 2GB
        }
        else if(mem < 3*1024*1024){
            ret = 350;		//under 3GB
        }
        else if(mem < 6*1024*1024){
            ret = 500;		//under 6GB
        }
        else{
            ret = 1000;	//6GB or more
        }
        Log.d(TAG, "MEM INFO :"+mem/1024+"kB, "+" BKMem: "+ret+"MB");
        return ret;
	}
	/**
	 * Returns true when the path already exists, even as a plain file. Otherwise the mkdirs result
	 * is returned, and mkdirs creates any missing parents.
	 */
	public static boolean makeFolder(String folderpath)
	{
		boolean ret = true;
		File dir = new File(folderpath);
		if(!dir.exists())
		{
			ret = dir.mkdirs();
		}
		return ret;
	}
	
	public static String getRootPath(Context context)
	{
		String ret = "";
		// The "//" replace covers a storage path that already ends in '/'. The folder is created
		// on each call, and a failed mkdirs is ignored.
		String exRoot = Environment.getExternalStorageDirectory().getPath()+"/";
		
		String folder = getName();
		ret = (exRoot+folder).replace("//", "/");
		makeFolder(ret);
		return ret;
	}
	
	public static String getPrivatePath(Context context)
	{
		// App-private internal files directory. It is not removed by the user clearing other apps'
		// data, and it is deleted with the app.
		String ret = context.getFilesDir().getAbsolutePath().replace("//", "/");
		makeFolder(ret);
		return ret;
	}
	
	public static String getGhostPath(Context context)
	{
		String ret = "";
		String dir = context.getFilesDir().getAbsolutePath();
		// Creates the nested proswing/ghost folder under the private files directory, the target
		// for downloads sorted by getDownloadFilename.
		ret = (dir+"/proswing/ghost").replace("//", "/");
		makeFolder(ret);
		return ret;
	}
	public static String getVideoFilename()
	{
		String ret = "";
		// Resolution is one second, so two calls in the same second give the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date time = new Date();
		ret = dateFormat.format(time)+".mp4";		
		return ret;	
	}
	public static String getVideoFilePath(Context context)
	{
		String ret = "";
		// No existence check is made, so a file saved in the same second under this path is
		// overwritten.
		ret = getRootPath(context);
		makeFolder(ret);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date time = new Date();
		return ret+String.format("/%s.mp4", dateFormat.format(time));		
	}

	public static String getImageFilePath(Context context)
	{
		String ret = "";
		// Same timestamp naming as getVideoFilePath, with a .jpg extension and the same one-second
		// resolution.
		ret = getRootPath(context);
		makeFolder(ret);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date time = new Date();
		return ret+String.format("/%s.jpg", dateFormat.format(time));		
	}
	public static String getRECFilename(Context context,  String srcfilepath) 
	{
		String ret = "";
		try
		{
			String name;
			// Builds root/<name>_<getName()>.mp4 from the source file name without its extension.
			// Example: ".../clip.mp4" gives clip_..., then clip_...(2).mp4 and so on while that
			// name exists.
			int idx = srcfilepath.lastIndexOf("/");
			name = srcfilepath.substring(idx + 1);
			idx = name.lastIndexOf(".");
			name = name.substring(0, idx);
			String basepath = BKTools.getRootPath(context);
			ret = String.format("%s/%s_%s.mp4", basepath,name, getName());
			File f = new File(ret);
			for (int i = 2; f.exists(); i++)
			{
				ret = String.format("%s/%s_%s(%d).mp4", basepath,name, getName(), i);
				f = new File(ret);
			}
			if(ret.length() < 1)
			{
				ret = getVideoFilePath(context);
			}
		} catch(Exception e){
			// A source name without '.' makes substring(0, -1) throw, which lands here with a
			// plain timestamped path.
			ret = getVideoFilePath(context);
		}
		return ret;
	}

	public static String getPoseFilename(Context context, String srcfilepath) 
	{
		String fileName = "";
		try
		{
			String name;			
			int idx = srcfilepath.lastIndexOf("/");
			// Same naming scheme as getRECFilename, but any failure returns "" instead of a
			// timestamp path.
			name = srcfilepath.substring(idx+1);
			idx = name.lastIndexOf(".");
			name = name.substring(0,idx);
			String basepath = BKTools.getRootPath(context);
			fileName = String.format("%s/%s_%s.mp4",basepath, name, getName() );
			File f = new File(fileName);
			for (int i = 2; f.exists(); i++)
			{
				fileName = String.format("%s/%s_%s(%d).mp4",basepath, name, getName(), i);
				f = new File(fileName);
			}

		} catch (Exception e) {
			fileName = "";
		}		
		return fileName;
	}

	public static String getCaptureFilename(Context context, String srcfilepath, long time)
	{
		String ret = "";
		try
		{
			String basepath, name;
			int idx = srcfilepath.lastIndexOf("/");
			name = srcfilepath.substring(idx + 1);
			idx = name.lastIndexOf(".");
			name = name.substring(0, idx);
			basepath = BKTools.getRootPath(context);
			
			// Base names longer than 20 characters are replaced by a yyyyMMdd_HHmmss timestamp
			// before the suffix is added.
			if(name.length() > 20){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				Date dt = new Date();
				name = dateFormat.format(dt);
			}
			ret = String.format("%s/%s_%s.jpg", basepath, name, getName());
			File f = new File(ret);
			// Counts up from (2) until a free .jpg name is found. A source name without '.' throws
			// earlier and returns "".
			for (int i = 2; f.exists(); i++)
			{
				ret = String.format("%s/%s_%s(%d).jpg", basepath, name, getName(), i);
				f = new File(ret);
			}

		} catch (Exception e)
		{
			ret = "";
		}
		return ret;
	}

	public static String getDownloadFilename(Context context, String url)
	{
		String ret = "";
		try
		{
			String tmp_filename, tmp_ext;
			tmp_filename = getOnlyFiletitle(url);
			tmp_ext = getOnlyFileext(url);
			tmp_ext = tmp_ext.toLowerCase();
			String basepath = BKTools.getRootPath(context);
			// Extensions containing big or png are stored under the private ghost folder;
			// everything else goes under the external root.
			if(tmp_ext.contains("big")) basepath = getGhostPath(context);
			if(tmp_ext.contains("png")) basepath = getGhostPath(context);

			String proswing_path = String.format("%s%s",basepath,"/proswing");
			
			BKTools.makeFolder(proswing_path);

			// A proswing subfolder is added under the chosen base. Example: "pic.PNG" gives ext
			// "png", so the path is .../proswing/ghost/proswing/pic.png. A count is added before
			// the extension on collision.
			ret = String.format("%s%s/%s.%s", basepath,"/proswing", tmp_filename, tmp_ext);
			File f = new File(ret);
			for (int i = 2; f.exists(); i++)
			{
				ret = String.format("%s%s/%s(%d).%s", basepath, "/proswing", tmp_filename, i, tmp_ext);
				f = new File(ret);
			}
		} catch (Exception e)
		{
			return "";
		}
		return ret.replace("//","/");
	}

	public static String makeDurationFromSec(int dur_seconds){
        // Example: 3725 s gives h 1, m 2, s 5, so "01:02:05". Hours are not wrapped at 24.
        int h = dur_seconds / 3600;
        int m = (dur_seconds % 3600) / 60;
        int s = (dur_seconds % 60);
		return String.format("%02d:%02d:%02d", h,m,s);
	}	
	
	/**
	 * Text after the last '/' and before the last '.'. The last '.' must come after the last '/',
	 * otherwise substring throws StringIndexOutOfBoundsException.
	 */
	public static String getOnlyFiletitle(String strfilepath)
	{
		String ret = "";
		int s_idx = strfilepath.lastIndexOf("/");
		int idx = strfilepath.lastIndexOf(".");
		if(idx < 0){
			ret = strfilepath.substring(s_idx+1);
		}else{				
			ret = strfilepath.substring(s_idx+1, idx);
		}
		return ret;
	}

	public static String getOnlyFileext(String strfilepath)
	{
		String tmp_ext = "";
		// Text after the last '.' anywhere in the string, or "" when there is none. A dot in a
		// folder name therefore counts when the file name has none.
		int idx = strfilepath.lastIndexOf(".");
		if(idx < 0){
			tmp_ext = "";
		}else{				
			tmp_ext = strfilepath.substring(idx+1);
		}
		return tmp_ext;
	}
	
	public static String getOnlyFilename(String strfilepath)
	{
		// With no '/' the index is -1, so the whole string is returned.
		int idx = strfilepath.lastIndexOf("/");
		return strfilepath.substring(idx + 1);
	}

	public static String getOnlyFilepath(String strfilepath)
	{
		String tmppath;
		int idx = strfilepath.lastIndexOf("/");
		// With no '/' there is no folder part, so "" is returned.
		if(idx < 0) return "";
		tmppath = strfilepath.substring(0, idx);
		return tmppath;
	}
	
	public static boolean isWritable(String path)
  {
      boolean result = true;
      File f = new File(path);
      // File.canWrite is false for a path that does not exist, so missing paths report not
      // writable.
      if(f.canWrite() ){
          result = true;
      } else {
          result = false;
      }
      return result;
  }

	//--------------------------------------------------------------------
	public static void applyTextlimit(EditText t)
	{
		t.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Checks every inserted character: letters, digits and the plain space are
				// allowed.
				for (int i = start; i < end; i++)
				{
					if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' ')
					{
						// One disallowed character rejects the whole inserted chunk. Example:
						// pasting "ab-c" inserts nothing.
						return "";
					}
				}

				return null; // 입력 값을 그대로 적용
			}
		} });
	}

	//-----------------------------------------------------------------------------
	public static void openYoutube(Context context, String strUrl)
	{
		try
		{
			Intent appIntent = new Intent(Intent.ACTION_VIEW);
			// Aims the link at the YouTube app. Without that app, ActivityNotFoundException
			// triggers the generic ACTION_VIEW below, which any browser can handle.
			appIntent.setPackage("com.google.android.youtube");
			appIntent.setData(Uri.parse(strUrl));
			context.startActivity(appIntent);
		} catch (ActivityNotFoundException e)
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(strUrl));
			context.startActivity(webIntent);
		}
	}

	//-----------------------------------------------------------------------------
	public static void openPlaystore(Context context, String strUrl)
	{
		try
		{
			// Opens the URL with whatever handles it. The catch repeats the same view request with
			// the data set separately.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
		} catch (ActivityNotFoundException anfe)
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(strUrl));
			context.startActivity(webIntent);
		}
	}

	//-----------------------------------------------------------------------------
	public static void showAnimTwingle(final View view_layout)
	{
		// clearAnimation stops any running animation before the fades start.
		view_layout.clearAnimation();
		AlphaAnimation a1 = new AlphaAnimation(0, 1);
		AlphaAnimation a2 = new AlphaAnimation(1, 0);

		a1.setRepeatCount(Animation.INFINITE);
		a2.setRepeatCount(Animation.INFINITE);

		view_layout.startAnimation(a1);
		view_layout.startAnimation(a2);

		a1.setDuration(500);
		a2.setDuration(500);
		a2.setStartOffset(a1.getStartOffset() + 500);
	}

	//--------------------------------------------------------------------
	public static Bitmap cropBitmap(Bitmap bitmap)
	{
		// Keeps the middle half in each dimension. Example: 1920x1080 gives a 960x540 crop
		// starting at (480, 270).
		return Bitmap.createBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	//--------------------------------------------------------------------
	public static void uploadYoutube(Context context, String filepath)
	{
		File file = new File(filepath);

		Intent vidIntent = new Intent();
		vidIntent.setAction(Intent.ACTION_SEND);
		vidIntent.setType("video/mp4");
		vidIntent.putExtra(Intent.EXTRA_SUBJECT, "Title_text");
		// The authority must match a FileProvider declared as packageName + ".fileprovider", and
		// getUriForFile throws IllegalArgumentException for files outside its configured paths.
		vidIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file));
		context.startActivity(Intent.createChooser(vidIntent, "Upload video via:"));
	}

	//--------------------------------------------------------------------------------
	public static int StringToInt(String val)
	{
		// Null, empty or non-numeric input returns 0, since parseInt throws NumberFormatException
		// for all three.
		int num = 0;
		try
		{
			num = Integer.parseInt(val);
		} catch (NumberFormatException nfe)
		{
			// not a number, keep 0
		}
		return num;
	}

	//--------------------------------------------------------------------------------
	public static boolean checkExpireDate( String expiredate )
	{
		// Null or empty input counts as expired.
		if(expiredate==null || expiredate.length()<1)
			return false;
		// Dashes are removed, so yyyy-MM-dd and yyyyMMdd both parse as yyyyMMdd.
		expiredate = expiredate.replace("-", "");
		java.util.Date exdate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");		
		try
		{
			exdate = sdf.parse(expiredate);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		// The parsed date is midnight at the start of that day, so any time after that midnight
		// counts as expired.
		Date cur_date = Calendar.getInstance().getTime();
		if( cur_date.after(exdate)==true )
		{			
			Log.d(BKTools.TAG, "EXPIRE DATE INVALID!(date is over)!   -cur:"+cur_date+", -ex:"+exdate);
			return false;
		}
		Log.d(BKTools.TAG, "EXPIRE DATE valid  -cur:"+cur_date+", -ex:"+exdate);
		return true;
	}	
	
	//--------------------------------------------------------------------------------
	public static String ParamEncode(String str)
	{
		// Removes angle brackets, newlines and both quote characters. An empty string is returned
		// as is, while null throws NullPointerException at length().
		String ret = str;
		if(ret.length() >0){
			
			ret = ret.replace("<", "");
			ret = ret.replace(">", "");
			ret = ret.replace("\n", "");
			ret = ret.replace("\"", "");
			ret = ret.replace("'", "");
		}
			
		return ret;		
	}
	/// @brief 문자열을 가져온다
	public static String getJSONString(JSONObject json, String key){
		// Returns "" when the key is missing or its value cannot be read as a string.
		String ret = "";
		try{
			ret = json.getString(key);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	public static int getJSONInt(JSONObject json, String key){
		// -999 is the value returned when the key is missing or not an int, so callers can tell it
		// apart from 0.
		int ret = -999;
		try{
			ret = json.getInt(key);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * True for directories as well as files.
	 */
	public static boolean isExistFile(String filepath)
	{
		File f = new File(filepath);
		if(f.exists())
			return true;
		return false;
	}
	
	/**
	 * Returns "" for a missing file or any read error. Every line, including the last, gets a
	 * trailing "\n" in the result.
	 */
	public static String readText(String filepath)
	{
		String text = "";
		File f = new File(filepath);
		if(f.exists())
		{			
			try
			{
				FileReader freader = new FileReader(f);
				BufferedReader fbuffer = new BufferedReader(freader);
				
				String line = "";
				String temp = "";				
				
				while((line = fbuffer.readLine())!=null)
				{
					temp += line + "\n";
				}
				
				fbuffer.close();
				freader.close();
				text = temp;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return text;
	}

	/**
	 * Creates a new video row in the media store and returns the file path the store records for
	 * it. On Q and above the row stays pending, hidden from other apps, until IS_PENDING is set
	 * back to 0. A failed insert returns null.
	 */
	public static String makeFilepath(Context context, String filename){

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");

		// Android 10 : IS_PENDING is 1 --> others app can't access the file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		}

		final Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			return null;
		Log.d(TAG," saveFile :"+uri.getPath());
		// The file system path of the new entry, as the media store keeps it.
		return getDataColumn(context, uri, null, null);
	}

	/**
	 * Inserts a pending video entry, writes a short fixed byte string into it, then clears
	 * IS_PENDING on Q and above so the file becomes visible.
	 */
	public static void saveFileTest(Context context, String filename){
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");

		// Android 10 : IS_PENDING is 1 --> others app can't access the file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		}

		final ContentResolver resolver = context.getContentResolver();
		final Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			return;
		Log.d(TAG," saveFile :"+uri.getPath());

		try {
			// Mode "w" opens the new entry for writing. A null descriptor is only logged.
			final ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
			if (pfd == null) {
				Log.d("asdf","null");
			} else {
				// Write data into the pending video file.
				final byte[] data = "heloo".getBytes();
				final OutputStream out = new FileOutputStream(pfd.getFileDescriptor());
				out.write(data);
				out.close();
				pfd.close();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The same ContentValues object is reused, so it is cleared first to send only
					// IS_PENDING in the update.
					values.clear();
					// Now that we're finished, release the "pending" status
					values.put(MediaStore.MediaColumns.IS_PENDING, 0);
					resolver.update(uri, values, null, null);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For content URIs the provider's DISPLAY_NAME is used. Otherwise, or when that is missing,
	 * the last path segment is used. The URI must have a scheme, since getScheme() is dereferenced
	 * directly.
	 */
	public static String getFileNameFromURI(Context context, Uri uri){
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try{
				if(cursor != null && cursor.moveToFirst()){
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if(result == null){
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if(cut != -1){
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/**
	 * Turns on JavaScript and DOM storage, disables caching and zoom, and uses wide-viewport
	 * overview layout. It also installs a client that asks the user what to do on certificate
	 * errors.
	 */
	public static void initWebview(WebView view){
		WebSettings webSettings = view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		view.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
				String message = "SSL Certificate error.";
				switch (error.getPrimaryError()) {
					case SslError.SSL_UNTRUSTED:
						message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n";
						Log.d(TAG, message);
						break;
					case SslError.SSL_EXPIRED:
						message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n";
						Log.d(TAG, message);
						break;
					case SslError.SSL_IDMISMATCH:
						message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n";
						Log.d(TAG, message);
						break;
					case SslError.SSL_NOTYETVALID:
						message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n";
						Log.d(TAG, message);
						break;
					default:
						message = "보안 인증서에 오류가 있습니다.\n";
						Log.d(TAG, message);
						break;
				}

				// The dialog is built on MainActivity.g_main, which must be a live activity when
				// the error arrives, and the handler waits for the user's choice.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.g_main);
				builder.setMessage(R.string.error_ssl_cert_invalid);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						handler.proceed();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						handler.cancel();

					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

			@Override
			public void onPageStarted(WebView v, String url, Bitmap favicon) {
				super.onPageStarted(v, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// LOAD_NO_CACHE makes every page load come from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);

		// JS 와 Android 연동을 위한 WebCallback Interface추가
		BKJavaInterface javaScriptInterface = new BKJavaInterface(view);
		// Page scripts reach the bridge object through the global name BKWebCallbackInterface.
		view.addJavascriptInterface(javaScriptInterface, "BKWebCallbackInterface");

	}

	//--------------------------------------------------------------------------------
	static boolean delete_file(Context context, String file_path)
	{
	    // Returns false for a missing file or a failed delete. After a delete, the media scan
	    // drops the file from the media store.
	    File file_del = new File( file_path );
	    if( file_del.exists() && file_del.delete() )
	    {
			sendMediaScan(context,file_path);
			return true;
	    }
	    return false;
	}

	//--------------------------------------------------------------------------------
	static boolean share_file(Context context, String file_path)
	{
		File file_send = new File( file_path );
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		try
		{
			// The MIME type is guessed from the extension and may be null for unknown ones.
			String mime_type = URLConnection.guessContentTypeFromName(file_path);
			intent.setType(mime_type);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.putExtra(Intent.EXTRA_STREAM,  FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", file_send) ); // pass uri created by your file provider
			}else{
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file_path)); // pass your media file path
			}
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_share)));
		}
		catch(Exception e)
		{
			return false;
		}
	    return true;
	}

	public static String getRealPath(Context context, final Uri uri) {
		// Document-provider URIs return null. Other content URIs are resolved through the _data
		// column, and file URIs give their path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			return null;
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Queries only the _data column and returns its value from the first row, or null when there
	 * is no row. The cursor is closed on every path, and getColumnIndexOrThrow throws if the
	 * provider lacks the column.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
