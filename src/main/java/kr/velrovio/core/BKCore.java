/*
 * Java side of a native media engine. The static block loads the codec, audio and resampling
 * libraries and then BKCore, and the constructor runs native_init. Playback, recording, section
 * replay, encryption keys and thumbnails are all native calls. Events from native code reach
 * SEventCallback, which posts them to the static mHandler, so all instances share a single event
 * sink.
 */
package kr.velrovio.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BKCore {
	public static final int E_EVENT_STATUS_CHANGES = 1;
	public static final int E_EVENT_PLAYSPEED_CHAGNES = 2;
	

	public static final int BKSTATUS_E_NOTLOAD = 0;
	public static final int BKSTATUS_E_STOPPING = 1;
	public static final int BKSTATUS_E_STOPPED = 2;
	public static final int BKSTATUS_E_ENDPOS = 3;
	public static final int BKSTATUS_E_PLAYING = 4;
	public static final int BKSTATUS_E_PAUSE = 5;
	public static final int BKSTATUS_E_PKT_BUFFERING = 9;

	public static final int BKRESULT_E_OK = 0;







	
	/**
	 * Never written from Java; only the native side can store values here.
	 */
	private long mNativeContext;
	private long mNativeSurface;
	public String strFilename;
	public String strRecFilename;
	
	static {
        // The dependency libraries are loaded before BKCore so they are already in the process
        // when BKCore links against them.
        System.loadLibrary("avutil");
        System.loadLibrary("avformat");
        System.loadLibrary("avcodec");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("openal");

        System.loadLibrary("BKCore");
    }
	
	/**
	 * native_release is called neither here nor in finalize, which only logs, so the owner has to
	 * call it to free native state.
	 */
	public BKCore() {
        System.gc();
        native_init();
        Log.d("BKCore", "BKCore init");
    }
    
    protected void finalize() throws Throwable 
    {
      super.finalize();
      Log.d("BKCore", "BKCore finalize");
    }

	public native void native_init();
	public native void native_release();


	public native void setConfigure(int color_formtat, int color, int colorScaleWidth,  int colorScaleHeight, int defaultSpeed, float speedFactor, float autoRun);
    
	public native int getStatus();

	/**
	 * 파일 열기
	 * @param filename 파일 경로
	 * @param bFullURL  파일명이 fullURL이면 true
	 */
	public native int startFile(String filename, boolean bFullURL);
	public native void stopFile();

	
	public native long getCurrentTime();
	public native void setPlaySpeed(float speed);
	public native float getPlaySpeed();
	public native float getDefaultSpeed();
	public native int getMediaInfo(Object info);
	public native int moveStep(int step);
	public native String getLogString();

	public native int getSampleRate();
	public native int getChannel();
	public native int getBitPerSample();


	public native int initSurface(Object holder);
	
	/**
	 * Static, so shared by every instance; no Java code in this class reads them.
	 */
	public static int nSizeOfMemAlloc = 0;
	public static boolean bUseColorSpaceTran = false;
	public static int nColor = -1;	
	public static int nColorScaleWidth = -1;
	public static int nColorScaleHeight = -1;	
	public static boolean bShowDebugInfo = false;	
	public static boolean bUsesSWDecode = true;	
	public static boolean bSuperAccept = false;	
	public static boolean bNoUseComparevideo_downscale = false;	
	public static boolean bUseComparevideo_playonstart = false;	
	

	public native int attachRendererV(Object listener);
	public native int attachRendererA(Object listener); 
	public native int attachRenderer(Object listener); 
	public native boolean getlockBufferClearing(); 
	public native void lockBufferClearing(boolean val);
	public native int getABufferSize(); 
	public native int getABuffer(int nSize, byte[] byteBuffer); 
	public native int getABuffer_clear(); 
	
	public native void setEncDecKey(String enckey);
	public native void setEncProKey(String ekey);
	public native int startREC(String filename, boolean bFullURL);
	public native int stopREC();
	public native boolean isREC();
	
	public native int test_step(String folder, boolean bProFolder);

	public native int repacking(String src_file, String out_file, String dec_key, String enc_key);
	public native Bitmap extractThumbnailBitmap(String strFilePathToSrc, String fileoutpath);

	public native int setWatermark(Bitmap bitmapWater);


	// 구간반복
	
	public native void setSectionReplay(boolean isSet, long startsec, long endsec, int sectionReplayType);
	public native int getSectionReplayType();

	public native int seekTime(long ms);
	
	// 이벤트 콜백
	public void EventCallback(int what, int arg2) {
		Log.d("BKCore", String.format("EventCallback %d=%d", what, arg2));
	}
	
	//=== from native ==== 	
	static public Handler mHandler = null;
	/**
	 * what becomes Message.what and arg2 is boxed into obj, while arg1 and arg2 stay 0. With no
	 * handler set, the event is dropped.
	 */
	public static void SEventCallback(int what, int arg2) {
		if(mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, what, Integer.valueOf(arg2) ));
	}
	


	
}
