/*
 * Wraps a SurfaceView for native drawing. Each constructor calls native_init and then registers
 * the view as its own holder callback. Only surfaceChanged, with format and size, and explicit
 * draw() calls reach native code. The create and destroy callbacks do nothing, and getSurface
 * exposes the holder's Surface.
 */
package kr.velrovio.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BKVRender_Nativewindow extends SurfaceView implements SurfaceHolder.Callback {


	private SurfaceHolder mHolder;
	/**
	 * mHolder is assigned by both constructors.
	 */
	public Surface getSurface()
	{
		return mHolder.getSurface();

	}
	/**
	 * Neither this nor mNativeSurface is read or written by the Java code in this class.
	 */
	private int mNativeContext;


	private int mNativeSurface;

	public BKVRender_Nativewindow(Context context) {

		super(context);

		// native_init runs before the callback is registered, so it always precedes any forwarded
		// surfaceChanged.
		native_init();

		mHolder = this.getHolder();
		mHolder.addCallback(this);
	}
	/**
	 * Like the one-argument constructor, this calls native_init and registers the holder callback.
	 */
	public BKVRender_Nativewindow(Context context, AttributeSet attrs) {
		super(context, attrs);

		native_init();

		mHolder = this.getHolder();
		mHolder.addCallback(this);

	}

	public void draw()
	{
		native_draw();
	}

	// Implement Surface View standard method
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		native_surfaceChanaged(format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}


	//====================== Dll Call ===========================================
	public native void native_init();
	public native void native_draw();
	public native void native_surfaceChanaged( int format, int width, int height );

}
