/*
 * Java front end to a native image-list library. BKImageList is loaded after openal and BKCore so
 * those are present first. The constructor runs native_init; open, item access and closefiles are
 * native, and native_release has to be called explicitly because finalize only logs.
 */
package kr.velrovio.core;

import android.util.Log;

public class BKImageList {

	static final String TAG = BKImageList.class.getSimpleName();
	
	private long mNativeContext;
	private long mNativeSurface;
	
	static {
        System.loadLibrary("openal");
        System.loadLibrary("BKCore");
        
        System.loadLibrary("BKImageList");
    }
	
	public BKImageList() {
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

	public native int open(String dir, String strinfoTxt);
	public native byte[] getItemData(int nIndex);

	public native String getDesc();
	public native String getTitle();
	public native byte[] getThumbItemData();
	
	public native int getLength();
	
	public native void closefiles();

	
	
	public native int makeBig(String original_folder, String out_folder);
}
