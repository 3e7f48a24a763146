package kr.velrovio.core;

import android.util.Log;

/**
 * Audio renderer handed to BKCore.attachRendererA. Its natives live in the BKCore library; as in
 * BKCore, native resources are released only by an explicit native_release call.
 */
public class BKARenderAL {

	static final String TAG = BKARenderAL.class.getSimpleName();

	private long mNativeContext;

	static {
        System.loadLibrary("openal");
        System.loadLibrary("BKCore");
    }

	public BKARenderAL() {
        native_init();
        Log.d(TAG, "init");
    }

	public native void native_init();
	public native void native_release();
}
