/*
 * Drives an OpenGL video view whose drawing is done almost entirely by native methods from two
 * libraries loaded when the class initializes. When the render surface is created it sets up a
 * top-left-origin orthographic matrix and hands three shader sources from raw resources to
 * setShader. When the surface size changes it pushes the new size to native code and calls
 * validateFBO. Each preview or record frame clears the buffer, draws the whole surface through
 * native draw, and stores in rcSurfaceDrawRect_remapped the rectangle that measure_draw reports.
 * Record frames then draw any overlay bitmap passed to updateOverlayImage and, unless the billing
 * item allows its removal, a watermark.
 */
package kr.velrovio.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.BKEncorder.gles.BKGLTexture;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKVideoBaseActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKTools;

public class BKVRenderGL extends BKGLSurfaceViewCapturable {
	private static String TAG = BKVRenderGL.class.getSimpleName();

	static {
		// The libraries load once, when the class initializes, so the native methods are bound
		// before any constructor reaches native_init.
		System.loadLibrary("FNGL");	//lib FNGL.so load
		System.loadLibrary("BKRenderer");	//lib BKRenderer.so load
		
	}

	public long getNContext()
	{
		return mNativeContext;
	}

	public float[] fDrawMatrix = new float[16];
	/**
	 * Read only through getNContext; no Java line in this class assigns it.
	 */
	private long mNativeContext;

	public Bitmap bitmapMask = null;

	public BKVRenderGL(Context context) {
		super(context);
		init(false, 0, 0);
	}

	public BKVRenderGL(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, 0, 0);
	}

	/**
	 * Both constructors come here with false, 0, 0, so native_init runs once for each view
	 * instance.
	 */
	private void init(boolean translucent, int depth, int stencil) {
		native_init();
	}

	public void setMask(Bitmap bmpMask)
	{
		bitmapMask = bmpMask;
	}

	public RectF getDrawRect() {
		return rcSurfaceDrawRect;
	}

	public RectF getDrawDestRect() {
		return rcSurfaceDrawRect_remapped;
	}

	/**
	 * Returns -1 unless exactly two textures are loaded, in which case the view is split at half
	 * its width: with a width of 1080, w is 540, so x 600 gives 1 and x 540 gives 0 because the
	 * test is strict.
	 */
	public int getVideoIndexForTouchAction(MotionEvent event) {
		int result = -1;
		int nTextureCount = getLoadedTextureCount();
		if (nTextureCount == 2) {
			int w = getWidth() / 2;
			result = ((w < event.getX()) ? 1 : 0);
		}
		return result;
	}

	//====================== GLSurfaceViewCapturable ===========================================
	public RectF 	rcSurfaceDrawRect = new RectF();
	/**
	 * Stores the destination that measure_draw returns as x, y, width, height, turned into left,
	 * top, right, bottom.
	 */
	public RectF 	rcSurfaceDrawRect_remapped = new RectF();
	/**
	 * Both arrays are created on first use and reused on every later frame, in x, y, width, height
	 * order.
	 */
	public float[] arfSurface = null;
	public float[] arfSurfaceDest = null;

	@Override
	public void onRenderDestroyed(){
		Log.d(TAG, "BKVRenderGL surfaceDestroyed");

	}

	@Override
	public void onRenderCreate() {
		Log.d(TAG, "BKVRenderGL surfaceCreated");

		Matrix.setIdentityM(fDrawMatrix, 0);
		// Maps pixel coordinates with left 0, right width, top 0 and bottom height, so y grows
		// downward as in view coordinates.
		Matrix.orthoM(fDrawMatrix, 0, 0, getWidth(), getHeight(), 0, 0, 1);

		String szVertex = BKTools.readTxt(getContext(), R.raw.glshadervert);
		String szFrag = BKTools.readTxt(getContext(), R.raw.glshaderfrag_single);
		String szFrag_fbo = BKTools.readTxt(getContext(), R.raw.glshaderfrag_fbo);

		// All three sources are read first and passed in one call: vertex, single-texture
		// fragment, then FBO fragment.
		setShader(szVertex, szFrag, szFrag_fbo);

	}

	@Override
	public void onRenderChanged(int width, int height) {
		Log.d(TAG, "BKVRenderGL surfaceChanged  (" + width+ "," + height + ")");
		setSurfaceSize(width, height);

		RectF rectf = getDrawRect();
		rectf.set(0,0,width,height);

		// Runs after the native surface size and the draw rect have been updated to the new
		// dimensions.
		validateFBO();


	}

	Bitmap bitmapDraw = null;
	boolean bClearOverlayTexture = false;
	/**
	 * A null bitmap raises the clear flag. A non-null one waits here until the next
	 * onRenderDrawRecord uploads it and drops the reference. Preview frames read neither field.
	 */
	public void updateOverlayImage(Bitmap bitmap)
	{
		bitmapDraw  = bitmap;

		if( bitmap == null ) {
			Log.d(TAG, "updateOverlayImage is null");
			bClearOverlayTexture = true;
		}
		else
			Log.d(TAG, String.format("updateOverlayImage  [size:%dx%d]", bitmap.getWidth(), bitmap.getHeight()));

	}
	@Override
	public void onRenderDraw(int width, int height) {

		//clear
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		setSurfaceSize(width, height);

		RectF rectf = getDrawRect();
		rectf.set(0,0,width,height);

		if (arfSurface  == null) arfSurface = new float[4];
		if (arfSurfaceDest  == null) arfSurfaceDest = new float[4];

		// The rect was just set to 0, 0, width, height from ints, so these int casts lose nothing.
		arfSurface[0] = (int) getDrawRect().left;
		arfSurface[1] = (int) getDrawRect().top;
		arfSurface[2] = (int) getDrawRect().width();
		arfSurface[3] = (int) getDrawRect().height();

		int w = (int) getDrawRect().width();
		int h = (int) getDrawRect().height();

		setSurfaceSize(w, h );

		draw(arfSurface);
		// measure_draw fills arfSurfaceDest. For example {100, 50, 800, 450} becomes RectF(100,
		// 50, 900, 500) below.
		measure_draw(arfSurface,arfSurfaceDest);

		rcSurfaceDrawRect_remapped.set(arfSurfaceDest[0], arfSurfaceDest[1],
				arfSurfaceDest[0]+ arfSurfaceDest[2], arfSurfaceDest[1]+arfSurfaceDest[3] );

	}

	/**
	 * Fit 0 stretches, fit 2 covers the surface, and any other value fits the height. Example: for
	 * a 1920x1080 surface and a 1080x1920 texture the ratio is 0.5625, so the width is 607.5. That
	 * is below 1920, so fit 2 makes the height 3413.3 and the width 1920, giving top -1166.7.
	 */
	public RectF calcTextureRect(int fit, int surfaceWidth, int surfaceHeight, int textureWidth, int textureHeight)
	{
		RectF rcOut = new RectF();
		float fRatio ;
		float nWidthDraw, nHeightDraw;

		// This is float division, so a textureHeight of 0 gives Infinity, or NaN if the width is
		// also 0, rather than an exception.
		fRatio = (float)textureWidth / (float)textureHeight;

		// default: fit to the surface height keeping the texture ratio
		nWidthDraw = surfaceHeight * fRatio;
		nHeightDraw = surfaceHeight;


		switch( fit ) {
			case 0 :	// stretch to the whole surface
				nWidthDraw = surfaceWidth;
				nHeightDraw = surfaceHeight;
				break;
			case 2 :	// cover the whole surface keeping the texture ratio

				if( nWidthDraw < surfaceWidth )
				{
					nHeightDraw  = surfaceWidth / fRatio;
					nWidthDraw = surfaceWidth;
				}
				if( nHeightDraw < surfaceHeight )
				{
					nHeightDraw = surfaceHeight;

				}
				break;

		}

		// center the drawing rect on the surface

		float fLeft_orgin = (surfaceWidth - nWidthDraw) / 2.0f;
		// A drawing size larger than the surface gives negative offsets, so the cover mode crops
		// equally on both sides.
		float fTop_orgin = (surfaceHeight - nHeightDraw) / 2.0f;

		rcOut.left = fLeft_orgin;
		rcOut.top = fTop_orgin;
		rcOut.right = nWidthDraw + rcOut.left;
		rcOut.bottom = nHeightDraw + rcOut.top;

		return rcOut;
	}

	BKGLTexture	mOverlayTexture = null;
	BKGLTexture	mWatermarkTexture = null;
	/**
	 * Repeats the preview pass, then layers the overlay and the watermark on top, and always
	 * returns 1.
	 */
	@Override
	public int onRenderDrawRecord(int width, int height) {
		Log.d(TAG, "drawTexture  onRenderDrawRecord");

		//clear
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		setSurfaceSize(width, height);

		RectF rectf = getDrawRect();
		 rectf.set(0,0,width,height);

		if( arfSurface  == null )
			arfSurface = new float[4];
		if( arfSurfaceDest  == null )
			arfSurfaceDest = new float[4];

		arfSurface[0] = (int) getDrawRect().left;
		arfSurface[1] = (int) getDrawRect().top;
		arfSurface[2] = (int) getDrawRect().width();
		arfSurface[3] = (int) getDrawRect().height();

		int w = (int)getDrawRect().width();
		int h = (int) getDrawRect().height();

		setSurfaceSize( w,h );

		draw( arfSurface );

		measure_draw(arfSurface,arfSurfaceDest);

		rcSurfaceDrawRect_remapped.set(arfSurfaceDest[0],arfSurfaceDest[1],
				arfSurfaceDest[0]+arfSurfaceDest[2],arfSurfaceDest[1]+arfSurfaceDest[3]  );

		Log.d(TAG, String.format(" onDraw :%d,%d-%d,%d  > %d,%d-%d,%d ",
				(int)arfSurface[0],
				(int)arfSurface[1],
				(int)arfSurface[2],
				(int)arfSurface[3],
				(int)arfSurfaceDest[0],
				(int)arfSurfaceDest[1],
				(int)arfSurfaceDest[2],
				(int)arfSurfaceDest[3] ));

		if( mOverlayTexture == null) {
			mOverlayTexture = new BKGLTexture();
		}

		// Clearing comes before the upload, so a null followed by a new bitmap before the next
		// frame clears the old image and then uploads the new one.
		if( mOverlayTexture != null && bClearOverlayTexture ) {
			mOverlayTexture.clearTexture();
			Log.d(TAG, "mOverlayTexture is clear");
			bClearOverlayTexture = false;


		}

		if( mOverlayTexture != null && bitmapDraw != null ) {
			mOverlayTexture.updateTexture(bitmapDraw);
			// The reference is dropped after the upload so each bitmap is uploaded only once.
			bitmapDraw = null;
		}

		if( mOverlayTexture.nTexID >= 0  ) {
			arfSurface[0] = 0;
			arfSurface[1] = 0;
			arfSurface[2] = mOverlayTexture.nBindTexWidth;
			arfSurface[2] = mOverlayTexture.nBindTexHeight;
			// With one video texture the overlay gets cover-fit placement. Otherwise it reuses the
			// destination that measure_draw reported.
			if( getLoadedTextureCount() == 1 ) {
				RectF rc = calcTextureRect( 2, width, height, mOverlayTexture.nBindTexWidth, mOverlayTexture.nBindTexHeight);
				arfSurfaceDest[0] = rc.left;
				arfSurfaceDest[1] = rc.top;
				arfSurfaceDest[2] = rc.right - rc.left;
				arfSurfaceDest[3] = rc.bottom - rc.top;
			}
			drawTexture(mOverlayTexture.nTexID, arfSurfaceDest );


		}


		// The watermark is drawn unless the billing check reports that the removal item can be
		// used.
		if( BKBillingActivity.isCanUses(BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK) == false ) {
			//draw watermark

			if (mWatermarkTexture == null)
				mWatermarkTexture = new BKGLTexture();
			boolean bIsTexture = false;
			// glIsTexture returns false when the stored id is not a texture name in the current GL
			// context, which causes the drawable to be loaded again below.
			if( mWatermarkTexture.nTexID >= 0 )
				bIsTexture = GLES20.glIsTexture(mWatermarkTexture.nTexID);

			Log.d(TAG, "drawTexture   mWatermarkTexture.nTexID:" + mWatermarkTexture.nTexID + ", bIsTexture:"+ bIsTexture);
			if (!bIsTexture) {
				Bitmap btm = BKTools.loadBitmap(getContext(), R.drawable.watermark2);
				if (btm != null)
					mWatermarkTexture.updateTexture(btm);
				bIsTexture = GLES20.glIsTexture(mWatermarkTexture.nTexID);

			}
			Log.d(TAG, "drawTexture2   mWatermarkTexture.nTexID:" + mWatermarkTexture.nTexID + ", bIsTexture:"+ bIsTexture);

			if (mWatermarkTexture.nTexID >= 0) {
				float[] arfWaterMarkDest = new float[4];

				int nWidthTex = width / 3;
				// Example: a 1920x1080 frame is landscape, so the width is 480. A 400x100 texture
				// then gets a height of 100 × 480/400 = 120, placed at x 1435 and y 5.
				int nHeightTex = (int) (mWatermarkTexture.nBindTexHeight * (((float) width / 3) / mWatermarkTexture.nBindTexWidth));

				if (width > height) {
					nWidthTex = width / 4;
					nHeightTex = (int) (mWatermarkTexture.nBindTexHeight * (((float) width / 4) / mWatermarkTexture.nBindTexWidth));
				}

				arfWaterMarkDest[0] = width - nWidthTex - 5;
				arfWaterMarkDest[1] = 5;
				arfWaterMarkDest[2] = nWidthTex;
				arfWaterMarkDest[3] = nHeightTex;

				drawTexture(mWatermarkTexture.nTexID, arfWaterMarkDest);

				Log.d(TAG, "draw watermark  width:" + width + ", height:" + height + ",  nWidthTex:" + nWidthTex + ", nHeightTex:" + nHeightTex);
			}
		}
		return 1;
	}

	@Override
	public void onRecordTimeChanged( long iTime, int lastError )
	{
		int		iMin,iSec;

		// Converts milliseconds to mm:ss: 125000 gives 125 s, 2 min and 5 s, shown as "02:05".
		// Past 99 minutes the field simply widens.
		iSec = (int) (iTime / 1000);
		iMin = (iSec / 60);
		iSec = iSec - (60*iMin);
		String strRecordTime = String.format("%02d:%02d", iMin, iSec);
		Log.d(TAG, "Recorded time : " + strRecordTime);

		// The static activity reference may be null, and then the label update is skipped.
		TextView txtRecordTime = BKVideoBaseActivity.pMain != null ? BKVideoBaseActivity.pMain.findViewById(R.id.txtRecordTime) : null;
		if (txtRecordTime != null)
			txtRecordTime.setText(strRecordTime);
	}

	/**
	 * Among the native entry points whose Java callers are shown, destination arrays use x, y,
	 * width, height order.
	 */
	public native void native_init();

	public native void native_release();

	public native void setShader(String szShader, String szShaderSingle, String szShaderFBO);

	public native void draw(float[] ardest );
	public native void draw(float[] arsrc, float[] ardest );
	public native void getDrawRectLast(int i, float[] ardest );
	public native void draw_fittype(float[] ardest, int fittype );
	public native void measure_draw(float[] arsrc, float[] ardest);
	public native void getDrawOffset(int i, float[] ardest );
	
	public native void drawTexture( int iTexNum, float[] ardest );
	public native void draw_watermark( float[] ardest );

	public native void setSurfaceSize(int w, int h);

	public native Bitmap getFrameToBitmap( int w, int h);

	public native void updateFrameFromBinarybuffer(byte[] binData, int binLength );

	public native int getLoadedTextureCount();


	public native int applyWatermark( Bitmap bmp );
	
	public native int applyMask( int nNum, Bitmap mask );
	
	public native int applyOverlay( Bitmap overlay );

	public native void validateFBO( );
	
	public native void updateBKImage( String szPath, String szName, int entryID, int imageID );

	public native void applyColor(float r, float g, float b, float har, float intensity);

	public native void getColor(float[] out);
	
	public native void applyFilter(float blurThreshold, float glowMix);
	
	public native float normalizeScale( int i, float scale, boolean keepRatio );

	public native void setDrawScale( int i, float scale, boolean keepRatio );

	public native float getDrawScale( int i);

	public native float getDrawRotate( int i );

	public native void setDrawRotate( int i , float fDegree);

	public native void setDrawOffset( int i, float x, float y );

	public native void setDrawFlip( int i, int flip);

	public native  int getDrawFlip( int i );

	public native  int getConfigure( int i );

	public native  void setConfigure( int i , int nval);

	public native  long getLastPTS();
	
	public native void setGhostExtValue(int index, float fExtValue);
	
	public native float getGhostExtValue(int index);

	public native void setGhostAlpha(float f);

	public native float getGhostAlpha();

	public native int  getCapturedWidth();

	public native int  getCapturedHeight();

    public native int  getFBOWidth();
    public native int  getFBOHeight();
	public native  int getTextureID();
	public native  void lockTexture();
	public native  void unlockTexture();
}
