/*
 * Java front end to a native pose-tracing library. runPoseTrace and getAutoParameters take a
 * source file and a region of interest. Native events reach the static EventCallback, which
 * forwards scaled coordinates to the one mHandler that all instances share, and native_release has
 * to be called explicitly because finalize only logs.
 */
package kr.velrovio.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BKSwingTrace {

	static final String TAG = BKSwingTrace.class.getSimpleName();

	private long mNativeContext;
	private long mNativeSurface;
	
	static {
        System.loadLibrary("BKSwingTrace");
    }
	
	public BKSwingTrace() {
        System.gc();
        native_init();
        Log.d(TAG, "init"); 
    }
    
    protected void finalize() throws Throwable 
    {
      super.finalize();
      Log.d(TAG, "finalize");
    }
    
    public native void native_init();
	public native void native_release();

	public native void stopPoseTrace();
	
	/**
	 * 
	 * @param strFilePathToSrc
	 * @param strFileoutpath
	 * @param nSrcRoiLeft
	 * @param nSrcRoiTop
	 * @param nSrcRoiWidth
	 * @param nSrcRoiHeight
	 * @param cbEvent
	 */
	public native int runPoseTrace(String strFilePathToSrc, String strFileoutpath, long nSrcRoiLeft, long nSrcRoiTop, long nSrcRoiWidth, long nSrcRoiHeight, Object cbEvent);
	public native int getAutoParameters(String strFilePathToSrc,long nSrcRoiLeft, long nSrcRoiTop, long nSrcRoiWidth, long nSrcRoiHeight, Object matchingresult);
	
	public native int setBitmask(Object resultmap);
	public native int setWatermark(Object resultmap);
	
	public native void setEncDecKey(String dec_key, String enc_key);
	
	//=== from native ==== 	
	static public Handler mHandler = null;
	/**
	 * type is ignored and what is always 2; the coordinates are divided by 10 with integer
	 * division that truncates toward zero, so x=125 becomes 12 and y=-37 becomes -3. With no
	 * handler set, the event is dropped.
	 */
	public static void EventCallback(int type, int x, int y ) {
	    if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, 2, x/10, y/10) );
	    }
	}

	
}
