/*
 * Holds one drawable annotation shape over a root view: a freehand path, rectangle, oval, line,
 * arrow, angle marker, triangle or text box. Its control points are stored as fractions of that
 * view's width and height. getPos turns the fractions into pixels, and the drawing, hit-testing
 * and bounding-box methods all work from that conversion. getMaxPoint decides per shape type how
 * many points exist. draw paints either a styled overlay or, when nMaskType is non-zero, a gray
 * mask, with optional handle guides. onTouchEvent turns a down followed by moves into path growth
 * for freehand shapes, or into whole-shape moves or single-point drags chosen by measureEvent on
 * the down event.
 */
package kr.velrovio.iclooplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class BKObjectItem {
	/**
	 * Half the default shape width as a fraction of the root view width; the constructor derives
	 * the default half-height from it so the default shape comes out square in pixels.
	 */
	final float BKOBJITEMF_WIDTH = 0.1f;
	final float BKOBJITEMF_HEIGHT = 0.1f;
	final float BKOBJITEM_ARROW_LENGTH = 50;
	final int SIZE_OF_RECTCOVER = 20;
	ViewGroup mRootview = null;
	private Paint mPaintShape = null;
	private Paint mPaintAngleText = null;
	private Paint mPaintText = null;

	/**
	 * Shape kinds kept in nShapeType; getMaxPoint maps each one to its number of control points.
	 */
	public static final int BKOBJ_SHAPE_FREEDRAW = 0;
	public static final int BKOBJ_SHAPE_RECT = 1;
	public static final int BKOBJ_SHAPE_CIRCLE = 2;
	public static final int BKOBJ_SHAPE_LINE = 3;
	public static final int BKOBJ_SHAPE_ANGLER = 4;
	public static final int BKOBJ_SHAPE_FREEDRAW_ARROW = 5;
	public static final int BKOBJ_SHAPE_LINE_ARROW = 6;
	public static final int BKOBJ_SHAPE_TRIANGLE = 7;
	public static final int BKOBJ_SHAPE_TRIANGLE_ANGLER = 8;
	public static final int BKOBJ_SHAPE_DRAWTEXT = 9;
	
	/**
	 * Results of measureEvent: 1 drags the whole shape, 2 drags one control point, and 0 means the
	 * touch missed.
	 */
	public static final int BKOBJ_DRAGEVENT_OBJSELECT = 1;
	public static final int BKOBJ_DRAGEVENT_POINTSELECT = 2;
	
	
	
	final int MAX_POINT = 4;
	/**
	 * Only the first getMaxPoint entries are used. For four-point shapes the constructor places
	 * index 0 top-left, 1 bottom-right, 2 bottom-left and 3 top-right, and normalize_point keeps
	 * these four corners on one axis-aligned box.
	 */
	public PointF[] poObject = new PointF[MAX_POINT];	// 0 - 1
	/**
	 * Pixel coordinates of the previous [0] and latest [1] freehand samples; the freehand arrow
	 * head and end cap are placed from these two.
	 */
	public Point[] point_last = new Point[2];
	public Path pathFreedraw = null;
	public boolean pathFreedraw_closed = false;
	
	public int nMaskType;
	public int nShapeType;
	public int nLastEventType;
	/**
	 * Index of the handle hit by the last measureEvent call, or -1 when no handle was hit;
	 * onTouchEvent uses it to pick the point to drag.
	 */
	public int nLastEventType_resizePos;
	public float fShapeWidth = 1.0f;
	public float fShapeStokeAlpha = 1.0f;	// 0.0 - 1.0
	public float fShapeAlpha = 1.0f;	// 0.0 - 1.0
	public int nShapeColor;
	/**
	 * Passed straight to Paint.setTextSize, so it is in pixels.
	 */
	public float fTextSize = 1.0f;
	public int nTextType = 0; // 1 filled background
	public int nTextAlign = 0; // 0 left, 1 center, 2 right
	public int nTextShadow = 0; // 0 non, 1 shadow
	public String strText = "";
	public int nTextColor;
	public int nLockRate = 0; 
	private float density = 0;
	
	private MotionEvent bkMotionEvent = null;
	/**
	 * measureEvent result for the last down event: -1 before any down, and 0 when the touch
	 * missed, which makes moves do nothing.
	 */
	private int nDragType = -1;
	
	/**
	 * Expects a laid-out root view, since the default height divides by its height. On a 1000x500
	 * view the half-height is 0.1*1000/500 = 0.2, so the default points span 400..600 px across
	 * and 150..350 px down, a 200 px square.
	 */
	BKObjectItem(ViewGroup rootview, int nMaskType, int nShapeType ) {
		mRootview = rootview;
		this.nMaskType = nMaskType;
		this.nShapeType = nShapeType;
		
		//default Shape Point
		float defaultf_height =  BKOBJITEMF_HEIGHT * rootview.getWidth() / rootview.getHeight();
		
		int max_point = getMaxPoint();
		switch (max_point) {
		case 2:
			poObject[0] = new PointF( 0.5f - BKOBJITEMF_WIDTH, 0.5f - defaultf_height );
			poObject[1] = new PointF( 0.5f - BKOBJITEMF_WIDTH, 0.5f + defaultf_height );
			break;
		case 3:
			poObject[0] = new PointF( 0.5f - BKOBJITEMF_WIDTH, 0.5f - defaultf_height );
			poObject[1] = new PointF( 0.5f + BKOBJITEMF_WIDTH, 0.5f - defaultf_height );
			poObject[2] = new PointF( 0.5f, 0.5f + defaultf_height);
			break;
		case 4:
			poObject[0] = new PointF( 0.5f - BKOBJITEMF_WIDTH, 0.5f - defaultf_height  );
			poObject[1] = new PointF( 0.5f + BKOBJITEMF_WIDTH, 0.5f + defaultf_height );
			poObject[2] = new PointF( 0.5f - BKOBJITEMF_WIDTH, 0.5f + defaultf_height );
			poObject[3] = new PointF( 0.5f + BKOBJITEMF_WIDTH, 0.5f - defaultf_height  );
			break;
		}
		nLastEventType = 0;

		// create paint shape
		mPaintShape = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Shared label paint for the numbers drawn by draw_angle_text; its size, white fill and
		// black shadow are fixed and not tied to the style fields.
		mPaintAngleText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAngleText.setTextSize(38);
		mPaintAngleText.setStyle(Paint.Style.FILL);
		mPaintAngleText.setTextAlign(Paint.Align.CENTER);
		mPaintAngleText.setColor(Color.WHITE);
		mPaintAngleText.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);

		// point_last must hold objects before the first touch, because onTouchEvent updates them
		// in place with set.
		for (int i=0; i<2; i++) {
			point_last[i] = new Point(0, 0);
		}
	}

	/**
	 * Reads the display density on first use and caches it; at density 2.0, 20 dp becomes 40 px.
	 */
	public int dpToPx(int dp) {
		if( density == 0 ) {
			DisplayMetrics displayMetrics = mRootview.getResources().getDisplayMetrics();
			density = displayMetrics.density;
		}
	    return Math.round(dp * density);
	}
	
	@Override
	public BKObjectItem clone() {
		BKObjectItem to = new BKObjectItem(mRootview, nMaskType, nShapeType);
		to.nMaskType = nMaskType;
		to.nShapeType = nShapeType;
		to.fShapeWidth = fShapeWidth;
		to.fShapeStokeAlpha = fShapeStokeAlpha;
		to.fShapeAlpha = fShapeAlpha;
		to.nShapeColor = nShapeColor;
		to.strText = strText;
		to.nTextColor = nTextColor;
		to.fTextSize = fTextSize;
		to.nTextType = nTextType;
		to.nTextAlign = nTextAlign;
		to.nTextShadow = nTextShadow;
		to.nLockRate = nLockRate;
		for (int i=0; i<MAX_POINT; i++) {
			if (poObject[i] != null ) {
				to.poObject[i] = new PointF(poObject[i].x, poObject[i].y);
			}
		}

		// Last freehand points are copied only along with a path; otherwise the copy keeps the
		// constructor's (0,0) points.
		if( pathFreedraw != null ) {
			to.pathFreedraw = new Path( pathFreedraw );
			to.pathFreedraw_closed = pathFreedraw_closed;
			to.point_last[0] = new Point( point_last[0].x, point_last[0].y );
			to.point_last[1] = new Point( point_last[1].x, point_last[1].y );
		}
		
		return to;
	}
	

	/**
	 * Converts a pixel offset to fractions per axis, so 50 px on a 1000 px wide view adds 0.05 to
	 * x. Freehand shapes have no control points, so their path is not moved here.
	 */
	public void setOffset(int offsetX, int offsetY) {

		float offsetf_x = (float)offsetX / mRootview.getWidth();
		float offsetf_y = (float)offsetY / mRootview.getHeight();
		
		for (int i=0; i<getMaxPoint(); i++) {
			poObject[i].offset(offsetf_x, offsetf_y);
		}
	}
	
	/**
	 * Writes only points 0 and 1; for four-point shapes points 2 and 3 keep their old values.
	 */
	public void setRect(Rect rect ) {
		float fl = (float) rect.left / mRootview.getWidth();
		float ft = (float) rect.top / mRootview.getHeight();
		float fr = (float) rect.right / mRootview.getWidth();
		float fb = (float) rect.bottom / mRootview.getHeight();
		poObject[0].x = fl;
		poObject[0].y = ft;
		poObject[1].x = fr;
		poObject[1].y = fb;
	}
	/**
	 * Freehand types and any unlisted type report 0, which sends them down the path-based branches
	 * in the other methods.
	 */
	public int getMaxPoint() {
		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:	// 0
		case BKOBJ_SHAPE_FREEDRAW_ARROW:	// 5
			return 0;
		case BKOBJ_SHAPE_LINE:		// 3
		case BKOBJ_SHAPE_LINE_ARROW:	// 6
			return 2;
		case BKOBJ_SHAPE_ANGLER:	// 4
		case BKOBJ_SHAPE_TRIANGLE:	// 7
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:	// 8
			return 3;

		case BKOBJ_SHAPE_RECT:	// 1
		case BKOBJ_SHAPE_CIRCLE:	// 2
		case BKOBJ_SHAPE_DRAWTEXT:
			return 4;
		}
		return 0;
	}
	/**
	 * Pixel bounding box used for hit-testing and for keeping moves inside the view; null when
	 * point 0 or 1 is unset. Starting from a 99999/0 sentinel box, each used point widens it, so
	 * points (100,200) and (300,50) give left 100, top 50, right 300, bottom 200. A type outside
	 * the listed cases gets the sentinel box back.
	 */
	public Rect getCrop() {
		if (poObject[0] == null || poObject[1] == null) {
			return null;
		} else {
			Rect rectCrop = new Rect();
			rectCrop.left = (int) ( mRootview.getWidth() * poObject[0].x );
			rectCrop.top = (int) (mRootview.getHeight() * poObject[0].y );
			rectCrop.right = (int) ( mRootview.getWidth() * poObject[1].x );
			rectCrop.bottom = (int) (mRootview.getHeight() * poObject[1].y );

			Point[] point = getPos();

			Rect rectCrop2 = new Rect(99999, 99999, 0, 0);
			int max_point = getMaxPoint();
			switch (nShapeType) {
			// Freehand bounds come from the path, which is already in pixels.
			case BKOBJ_SHAPE_FREEDRAW:	// 0
			case BKOBJ_SHAPE_FREEDRAW_ARROW:		// 5
				{
					RectF rectf = new RectF();
					pathFreedraw.computeBounds(rectf, false );
					rectCrop2.left = (int)rectf.left;
					rectCrop2.top = (int)rectf.top;
					rectCrop2.right = (int)rectf.right;
					rectCrop2.bottom = (int)rectf.bottom;
				}
				break;
			case BKOBJ_SHAPE_RECT:	// 1
			case BKOBJ_SHAPE_CIRCLE:	// 2
			case BKOBJ_SHAPE_LINE:	// 3
			case BKOBJ_SHAPE_ANGLER:	// 4
			case BKOBJ_SHAPE_LINE_ARROW:	// 6
			case BKOBJ_SHAPE_TRIANGLE:	// 7
			case BKOBJ_SHAPE_TRIANGLE_ANGLER:	// 8
			case BKOBJ_SHAPE_DRAWTEXT: {	// 9
				for (int i=0; i<max_point; i++ ) {
					if (point[i] != null) {
						rectCrop2.left = Math.min(rectCrop2.left, point[i].x);
					}
					if (point[i] != null) {
						rectCrop2.right = Math.max(rectCrop2.right, point[i].x);
					}
					if (point[i] != null) {
						rectCrop2.top = Math.min(rectCrop2.top, point[i].y);
					}
					if (point[i] != null) {
						rectCrop2.bottom = Math.max(rectCrop2.bottom, point[i].y);
					}
				}
			}
				break;
			}

			return rectCrop2;
		}
	}

	 /**
	  * Pixel box spanned by points 0 and 1, using min and max so the two corners may come in
	  * either order; rectangles, ovals and text are drawn into it.
	  */
	 public Rect getCrop_inside() {
		if (poObject[0] == null || poObject[1] == null) {
			return null;
		} else {
			Rect rectCrop = new Rect();
			rectCrop.left = (int) ( mRootview.getWidth() * Math.min(poObject[0].x, poObject[1].x) );
			rectCrop.top = (int) (mRootview.getHeight() * Math.min(poObject[0].y, poObject[1].y) );
			rectCrop.right = (int) ( mRootview.getWidth() * Math.max(poObject[0].x, poObject[1].x) );
			rectCrop.bottom = (int) (mRootview.getHeight() * Math.max(poObject[0].y, poObject[1].y) );
			return rectCrop;
		}
	}

	/**
	 * Truncates toward zero when converting to pixels. The array always has four slots, but only
	 * the first getMaxPoint are filled, and unset points stay null.
	 */
	public Point[] getPos() {
		Point[] point = new Point[MAX_POINT];
		for (int i=0; i<getMaxPoint(); i++) {
			if (poObject[i] != null ) {
				point[i] = new Point();
				point[i].x = (int) ( mRootview.getWidth() * poObject[i].x);
				point[i].y = (int) ( mRootview.getHeight() * poObject[i].y);
			}
		}
		return point;
	}


	/**
	 * Hit-tests a pixel touch and stores both the result and the handle index in fields as well as
	 * returning the result. The margin is 20 dp on every side; at density 2 a handle at (100,100)
	 * catches touches strictly between 60 and 140 on both axes.
	 */
	public int measureEvent(int x, int y) {
		nLastEventType = 0;
		nLastEventType_resizePos = 0;

		int minsize_posL = dpToPx(20);
		int minsize_posR = dpToPx(20);

		Point[] pos = getPos();

		nLastEventType_resizePos = -1;
		// Handles are checked in index order, and the first one containing the touch wins.
		for (int i=0; i<getMaxPoint(); i++) {
			if (pos[i].x - minsize_posL < x && pos[i].x + minsize_posR > x
					&& pos[i].y - minsize_posL < y && pos[i].y + minsize_posR > y ) {
				nLastEventType_resizePos = i;
				nLastEventType = BKOBJ_DRAGEVENT_POINTSELECT;
				break;
			}
		}
		Rect rectCrop = getCrop();
		if (rectCrop != null) {
			// The grown bounding box is tried only when no handle was hit, so a handle always
			// takes precedence over moving the whole shape.
			if (nLastEventType_resizePos < 0) {
				rectCrop.left = rectCrop.left - minsize_posL;
				rectCrop.top = rectCrop.top - minsize_posL;
				rectCrop.right = rectCrop.right + minsize_posR;
				rectCrop.bottom = rectCrop.bottom + minsize_posR;
				if (rectCrop.contains(x, y)) {
					nLastEventType = BKOBJ_DRAGEVENT_OBJSELECT;
				}
			}

			Log.d("BKObjectView", String.format("ShapeType:%d, nLastEventType:%d, param:%d  rect:(%d,%d - %d,%d) pos(%d,%d)", nShapeType, nLastEventType, nLastEventType_resizePos, rectCrop.left, rectCrop.top, rectCrop.right, rectCrop.bottom, x, y));
		}
		return nLastEventType;
	}


	/**
	 * Bearing from a to b in screen degrees: 0 when b is straight above a, 90 to the right, 180
	 * below and 270 to the left, wrapped below 360. Adding 270 degrees to atan2 gives this; for
	 * a=(0,0), b=(10,0), atan2(0,-10)=π, and π+1.5π is 450°, which wraps to 90.
	 */
	public float calcAngle( float ax, float ay, float bx, float by ) {
		float dx = ax - bx;
		float dy = ay - by;
		double angle = Math.acos( dy / dx );
		double ret = Math.atan2( dy, dx ) + Math.PI + Math.PI / 2;
		return _RadianToDegree((float)ret) % 360;
	}

	/**
	 * Draws the base geometry with the caller's paint, so the same call serves the fill, erase and
	 * stroke passes in draw. Text boxes fall through the switch and are handled by the block after
	 * it.
	 */
	public void draw_single(Canvas canvas, Paint paint ) {
		Rect rObject = getCrop_inside();

		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW_ARROW: // 5
		case BKOBJ_SHAPE_FREEDRAW:	// 0
			if (pathFreedraw != null) {
				canvas.drawPath(pathFreedraw, paint);
				// The arrow tip sits on the latest sample, with its wings pointing back toward the
				// previous one.
				if (nShapeType == BKOBJ_SHAPE_FREEDRAW_ARROW) {
					draw_arrow(point_last[1], point_last[0], canvas, paint);
				}
			}
			break;
		case BKOBJ_SHAPE_RECT:	// 1
			canvas.drawRect(rObject, paint);
			break;
		case BKOBJ_SHAPE_CIRCLE:	// 2
			canvas.drawOval(new RectF(rObject), paint);
			break;
		case BKOBJ_SHAPE_LINE_ARROW:	// 6
		// The line runs from point 0 to point 1, and the arrow tip is drawn at point 1.
		case BKOBJ_SHAPE_LINE: {// 3
			Point[] pointL = getPos();
			canvas.drawLine(pointL[0].x, pointL[0].y, pointL[1].x, pointL[1].y, paint);
			if (nShapeType == BKOBJ_SHAPE_LINE_ARROW) {
				draw_arrow(pointL[1], pointL[0], canvas, paint);
			}
			break;
		}
		// Two segments meeting at point 1, the vertex of the angle.
		case BKOBJ_SHAPE_ANGLER: {//4
			Point[] pointL = getPos();
			canvas.drawLine(pointL[0].x, pointL[0].y, pointL[1].x, pointL[1].y, paint);
			canvas.drawLine(pointL[1].x, pointL[1].y, pointL[2].x, pointL[2].y, paint);
			break;
		}

		case BKOBJ_SHAPE_TRIANGLE_ANGLER: // 8
		case BKOBJ_SHAPE_TRIANGLE: {	// 7
			Point[] pointL = getPos();
			Path ph = new Path();
			ph.moveTo(pointL[0].x, pointL[0].y);
			ph.lineTo(pointL[1].x, pointL[1].y);
			ph.lineTo(pointL[2].x, pointL[2].y);
			ph.lineTo(pointL[0].x, pointL[0].y);
			ph.close();
			canvas.drawPath(ph, paint);
		}
		}

		{
			if (BKOBJ_SHAPE_DRAWTEXT == nShapeType ) {

				// The text paint is created once and reused, so every style it needs is set again
				// on each draw.
				if( mPaintText == null ) {
					mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
					mPaintText.setStyle(Paint.Style.FILL);
					mPaintText.setColor(Color.WHITE);
				}
				mPaintText.setTextSize(fTextSize);
				mPaintText.setColor(nTextColor);

				Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
				mPaintText.getFontMetrics(fontMetrics);

				float posx = rObject.left;
				float posy = rObject.top + (rObject.height() - (fontMetrics.ascent + fontMetrics.descent) * -1) / 2;
				float max_height = (fontMetrics.ascent + fontMetrics.descent) * -1 ; 
				posy = rObject.top + rObject.height()/2 + ( max_height ) /2;


				// A filled background is painted first, in the shape color at the shape alpha, so
				// the text lands on top of it.
				if (nTextType == 1 ) {
					mPaintText.setColor(nShapeColor);
					mPaintText.setAlpha( (int)( 255 * fShapeAlpha)  );
					canvas.drawRect(rObject, mPaintText );
				}

				if (nTextShadow == 0) {
					mPaintText.clearShadowLayer();
				} else if (nTextShadow == 1) {
					mPaintText.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);
				}

				// Text is always fully opaque: setAlpha(255) overrides any alpha carried in
				// nTextColor.
				mPaintText.setColor(nTextColor);
				mPaintText.setAlpha(255);

				// split drops trailing empty strings, so trailing newlines add no height; an empty
				// text still yields one empty line.
				String lines[] = strText.split("\n");

				for (int i=0; i<lines.length; i ++ ) {

					//Align
					if( nTextAlign == 0 ) { // Left
						mPaintText.setTextAlign(Paint.Align.LEFT);
						posx = rObject.left;
					} else if( nTextAlign == 1 ) {
						mPaintText.setTextAlign(Paint.Align.CENTER);
						posx = rObject.left + rObject.width() / 2f ;
					} else if( nTextAlign == 2 )	{
						mPaintText.setTextAlign(Paint.Align.RIGHT);
						posx = rObject.left + rObject.width() ;
					}

					// The lines form one block centred vertically in the box. Line height is
					// -(ascent+descent), the gap is two thirds of it, and line i's baseline is
					// centerY + lineH - totalH/2 + i*(lineH+gap). With lineH 30, gap 20 and two
					// lines, totalH is 80, so around centerY 100 the baselines fall at 90 and 140.
					float lineH = (fontMetrics.ascent + fontMetrics.descent) * -1;
					float lineGap = (fontMetrics.ascent + fontMetrics.descent) / -3f * 2;
					float totalH = (lines.length * lineH) + ( (lines.length) > 0 ? (lines.length - 1) * lineGap : 0);
					float centerY = rObject.top + rObject.height() / 2f;
					posy = centerY + lineH - totalH / 2f;
					if( i > 0 ) {
						posy += lineH * i;
						posy += lineGap * i;
					}

					canvas.drawText( lines[i] , posx, posy, mPaintText);
				}
				// Clears the shadow so it does not carry over on the reused paint.
				mPaintText.clearShadowLayer();
			}
		}
		
	}

	/**
	 * Draws an open V whose tip is p1 and whose wings point toward p2. ratio reduces to
	 * maxlength/len, so each wing is the p1-to-p2 vector scaled to maxlength pixels and rotated by
	 * +25 and -25 degrees. A stroke width of 4 gives 5+8 = 13 dp, or 26 px at density 2.
	 */
	public void draw_arrow(Point p1, Point p2, Canvas canvas, Paint paint ) {
		float maxlength = dpToPx((int) (5f + fShapeWidth * 2f));
		float pos_tox = p2.x - p1.x;
		float pos_toy = p2.y - p1.y;
		float len = (float) Math.sqrt(pos_tox * pos_tox + pos_toy * pos_toy);

		float ratio = 1.0f - (len - maxlength) / len;
		double angle = 25;
		double radian = _DegreeToRadian((float) angle);
		PointF pf[] = new PointF[3];
		pf[0] = new PointF(
				(float) (p1.x + pos_tox * ratio * Math.cos(radian) - pos_toy * ratio
						* Math.sin(radian)),
				(float) (p1.y + pos_tox * ratio * Math.sin(radian) + pos_toy * ratio
						* Math.cos(radian)));

		pf[1] = new PointF(p1);

		angle = -25;
		radian = _DegreeToRadian((float) angle);
		pf[2] = new PointF(
				(float) (p1.x + pos_tox * ratio * Math.cos(radian) - pos_toy * ratio
						* Math.sin(radian)),
				(float) (p1.y + pos_tox * ratio * Math.sin(radian) + pos_toy * ratio
						* Math.cos(radian)));

		Path ph2 = new Path();
		ph2.moveTo(pf[0].x, pf[0].y);
		ph2.lineTo(pf[1].x, pf[1].y);
		ph2.lineTo(pf[2].x, pf[2].y);
		canvas.drawPath(ph2, paint);
	}
	
	/**
	 * Draws a pie wedge at vertex pA between the rays to pB and pC, sweeping the smaller side of
	 * at most 180 degrees. Subtracting 90 turns calcAngle bearings into drawArc angles, which
	 * count from 3 o'clock. Bearings 350 and 10 give -340, corrected to a 20-degree sweep starting
	 * at 260. The radius grows with stroke width: 15 + fShapeWidth dp.
	 */
	public void draw_angle(Point pA, Point pB, Point pC, Canvas canvas, Paint paint ) {
		float angleA = calcAngle(pA.x, pA.y, pB.x, pB.y);
		float angleC = calcAngle(pA.x, pA.y, pC.x, pC.y);
		float radius = dpToPx((int)(15f+fShapeWidth));
        RectF Arc_rect = new RectF(pA.x - radius, pA.y - radius, pA.x + radius, pA.y + radius);
		if( angleA > angleC ) {
			float angle = -(angleA - angleC);
	        canvas.drawArc(Arc_rect, angleA - 90, Math.abs(angle) > 180 ? angle+360 : angle, true, paint);
		} else {
			float angle = angleC - angleA;
	        canvas.drawArc(Arc_rect, angleA - 90, Math.abs(angle) > 180 ? angle-360 : angle, true, paint);
		}
	}

	/**
	 * Writes the same smaller angle in whole degrees on its bisector. The vector from pA to pB is
	 * scaled to 2*radius (30 dp) and rotated by half the signed sweep, so a 90-degree corner shows
	 * "90" 30 dp out along the 45-degree line.
	 */
	public void draw_angle_text(Point pA, Point pB, Point pC, Canvas canvas, Paint paint ) {
		float angleA = calcAngle(pA.x, pA.y, pB.x, pB.y);
		float angleC = calcAngle(pA.x, pA.y, pC.x, pC.y);
		float radius = dpToPx(15);
		float angle;
		if (angleA > angleC) {
			angle = -(angleA - angleC);
			if (Math.abs(angle) > 180) {
				angle += 360;
			}
		} else {
			angle = angleC - angleA;
			if (Math.abs(angle) > 180) {
				angle -= 360;
			}
		}
		
		float pos_tox = pB.x - pA.x;
		float pos_toy = pB.y - pA.y;
		float len = (float) Math.sqrt(pos_tox * pos_tox + pos_toy * pos_toy);

		float ratio = 1.0f - (len - radius * 2.0f) / len;
		double radian = _DegreeToRadian(angle);
		PointF ptOut = new PointF(
				(float) (pos_tox * ratio * Math.cos(radian/2) - pos_toy * ratio
						* Math.sin(radian/2)),
				(float) (pos_tox * ratio * Math.sin(radian/2) + pos_toy * ratio
						* Math.cos(radian/2)));
		
		canvas.drawText( String.format("%d", (int)Math.abs(angle)), ptOut.x + pA.x, ptOut.y + pA.y, mPaintAngleText);
	}

	/**
	 * Selection handles: a blue dot with a white outline, 6 dp in radius, on each control point. A
	 * closed freehand path instead gets dots on the four corners of its bounds and a white frame.
	 * The caller's paint keeps the 1.5 stroke width and last color after return, since save and
	 * restore cover only canvas state.
	 */
	public void draw_guideline(Canvas canvas, Paint paint ) {
		canvas.save();
		paint.setStrokeWidth(1.5f);

		Point[] pos = getPos();
		int max_point = getMaxPoint();
		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:	// 0
		case BKOBJ_SHAPE_FREEDRAW_ARROW: {	// 5
			if (pathFreedraw != null && pathFreedraw_closed) {
				RectF rectf = new RectF();
				pathFreedraw.computeBounds(rectf, false );
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(255, 6, 141, 229));
				canvas.drawCircle(rectf.left, rectf.top, dpToPx(6), paint);
				canvas.drawCircle(rectf.right, rectf.top, dpToPx(6), paint);
				canvas.drawCircle(rectf.left, rectf.bottom, dpToPx(6), paint);
				canvas.drawCircle(rectf.right, rectf.bottom, dpToPx(6), paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.argb(255, 255, 255, 255));
				canvas.drawRect(rectf, paint);
			}
			break;
		}
			
		case BKOBJ_SHAPE_RECT:	// 1
		case BKOBJ_SHAPE_CIRCLE:	// 2
		case BKOBJ_SHAPE_LINE:	// 3
		case BKOBJ_SHAPE_ANGLER:	// 4
		case BKOBJ_SHAPE_LINE_ARROW:	// 6
		case BKOBJ_SHAPE_TRIANGLE:	// 7
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:	// 8
		case BKOBJ_SHAPE_DRAWTEXT: {	// 9
			for (int i=0; i<max_point; i++ ) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(255, 6, 141, 229));
				canvas.drawCircle(pos[i].x, pos[i].y, dpToPx(6), paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.argb(255, 255, 255, 255));
				canvas.drawCircle(pos[i].x, pos[i].y, dpToPx(6), paint);
			}
			break;
		}
		}
		
		canvas.restore();
	}

	/**
	 * Joint caps: a dot of diameter fShapeWidth on each vertex of line, angle and triangle shapes,
	 * and on the latest freehand point. Rectangles, ovals and text get none.
	 */
	public void draw_apex(Canvas canvas, Paint paint ) {
		Point[] pos = getPos();

		switch (nShapeType) {

		case BKOBJ_SHAPE_RECT:	// 1
		case BKOBJ_SHAPE_CIRCLE:	// 2
			break;
		case BKOBJ_SHAPE_FREEDRAW:	// 0
		case BKOBJ_SHAPE_FREEDRAW_ARROW: {// 5
			canvas.drawCircle(point_last[1].x, point_last[1].y, fShapeWidth/2.0f, paint);
			break;
		}
		case BKOBJ_SHAPE_LINE:	// 3
		case BKOBJ_SHAPE_ANGLER:	// 4
		case BKOBJ_SHAPE_LINE_ARROW:	// 6
		case BKOBJ_SHAPE_TRIANGLE:	// 7
		case BKOBJ_SHAPE_TRIANGLE_ANGLER: {	// 8
			for (int i=0; i<getMaxPoint(); i++ ) {
				canvas.drawCircle(pos[i].x, pos[i].y, fShapeWidth/2.0f, paint);
			}
			break;
		}
		}
	}
	/**
	 * With nMaskType 0 this draws the styled overlay in several passes; any other mask type draws
	 * a plain silhouette instead. Handles appear only when both bSelected and bGuideLine are true.
	 */
	public void draw(Canvas canvas, boolean bSelected, boolean bGuideLine) {
		mPaintShape.setAntiAlias(true);
		if( nMaskType == 0 ) {
			Point[] pos = getPos();

			mPaintShape.setColor(nShapeColor);

			// Draw 1
			if( getMaxPoint() > 2 && nShapeType != BKOBJ_SHAPE_DRAWTEXT ) {
				mPaintShape.setStyle(Paint.Style.FILL);
				mPaintShape.setStrokeWidth(0);
				int alpha = (int)(255 * fShapeAlpha);
				mPaintShape.setAlpha(alpha);
				if( fShapeAlpha > 0 )
					draw_single(canvas, mPaintShape);
			}

			// Draw 2
			mPaintShape.setStyle(Paint.Style.STROKE);
			mPaintShape.setStrokeWidth(fShapeWidth);
			mPaintShape.setAlpha( (int)(255 * fShapeStokeAlpha) );
			// A zero stroke width skips the outline, the angle wedges and the caps.
			if( fShapeWidth > 0 && nShapeType != BKOBJ_SHAPE_DRAWTEXT ) {
				switch (nShapeType) {
				// The angle marker's vertex is point 1; a triangle with angles gets a wedge at
				// each of its three corners.
				case BKOBJ_SHAPE_ANGLER:// 4
				{
					draw_angle(pos[1], pos[0], pos[2], canvas, mPaintShape);
				}
				break;

				case BKOBJ_SHAPE_TRIANGLE_ANGLER: // 8
				{
					draw_angle(pos[0], pos[1], pos[2], canvas, mPaintShape);
					draw_angle(pos[1], pos[0], pos[2], canvas, mPaintShape);
					draw_angle(pos[2], pos[0], pos[1], canvas, mPaintShape);
				}
				break;
				}

				// The outline is drawn twice. First DST_OUT at full alpha clears the pixels under
				// it, fill included, then the color is drawn at fShapeStokeAlpha, so a translucent
				// stroke shows its own alpha instead of blending with the fill.
				Xfermode oldMode = mPaintShape.getXfermode();
				mPaintShape.setAlpha(255);
				mPaintShape.setXfermode(
						new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				draw_single(canvas, mPaintShape);
				mPaintShape.setXfermode(oldMode);
				mPaintShape.setColor(nShapeColor);
				mPaintShape.setAlpha( (int)(255 * fShapeStokeAlpha) );
				draw_single(canvas, mPaintShape);
				mPaintShape.setStyle(Paint.Style.FILL);

				// The caps use the same clear-then-paint sequence, in FILL style.
				oldMode = mPaintShape.getXfermode();
				mPaintShape.setXfermode(
						new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				mPaintShape.setAlpha(255);
				draw_apex(canvas, mPaintShape);
				mPaintShape.setXfermode(oldMode);

				mPaintShape.setAlpha( (int)(255 * fShapeStokeAlpha) );
				draw_apex(canvas, mPaintShape);
			}

			// Text and angle numbers come last so they sit above the shape; the numbers use the
			// same vertex order as the wedges.
			switch (nShapeType) {
				case BKOBJ_SHAPE_DRAWTEXT: {// 9
					draw_single(canvas, mPaintShape);
					break;
				}
				case BKOBJ_SHAPE_ANGLER:// 4
				{
					draw_angle_text(pos[1], pos[0], pos[2], canvas, mPaintShape);
				}
				break;

				case BKOBJ_SHAPE_TRIANGLE_ANGLER: // 8
				{
					draw_angle_text(pos[0], pos[1], pos[2], canvas, mPaintShape);
					draw_angle_text(pos[1], pos[0], pos[2], canvas, mPaintShape);
					draw_angle_text(pos[2], pos[0], pos[1], canvas, mPaintShape);
				}
				break;
			}
		} else {
			// Mask...
			if( bSelected ) {
				mPaintShape.setStyle(Paint.Style.STROKE);
				mPaintShape.setColor(Color.WHITE);
				mPaintShape.setStrokeWidth(5);
			} else {
				mPaintShape.setStyle(Paint.Style.FILL);
				mPaintShape.setARGB((int)(255 * fShapeAlpha),(int)(255 * fShapeAlpha),(int)(255 * fShapeAlpha),(int)(255 * fShapeAlpha));
				
			}
			draw_single(canvas, mPaintShape );
		}

		if( bSelected )  {
			if( bGuideLine )
				draw_guideline(canvas, mPaintShape);
		}
	}

	/**
	 * Keeps a four-point shape a box after one corner moved, by having the two corners that share
	 * its edges copy its x and y. Moving corner 0 sets corner 2's x and corner 3's y; moving 1
	 * sets 3's x and 2's y. An index of -1 changes nothing.
	 */
	private void normalize_point() {
		if (nShapeType == BKOBJ_SHAPE_CIRCLE || getMaxPoint() == 4) {
		switch (nLastEventType_resizePos) {
		case 0:
			poObject[2].x = poObject[nLastEventType_resizePos].x;
			poObject[3].y = poObject[nLastEventType_resizePos].y;
			break;
		case 1:
			poObject[3].x = poObject[nLastEventType_resizePos].x;
			poObject[2].y = poObject[nLastEventType_resizePos].y;
			break;
		case 2:
			poObject[0].x = poObject[nLastEventType_resizePos].x;
			poObject[1].y = poObject[nLastEventType_resizePos].y;
			break;
		case 3:
			poObject[1].x = poObject[nLastEventType_resizePos].x;
			poObject[0].y = poObject[nLastEventType_resizePos].y;
			break;
		}
		}
	}

	//DragEvent
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and move are handled; other actions, and every down, return false. The
		// bounding box is taken before this event is applied, so the clamping below works from the
		// position left by the previous event.
		Rect rectCrop = getCrop();
		boolean bWorked = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN: {
			// Each down starts a new sub-path at the touch point in the same Path, so repeated
			// strokes on one item accumulate.
			if (getMaxPoint() == 0) {
				
				if( pathFreedraw == null ) {
					pathFreedraw = new Path();
					pathFreedraw_closed = false;
				}
				pathFreedraw.moveTo(event.getX(), event.getY());
				point_last[0].set((int) event.getX(), (int) event.getY());
			} else {
				// A copy of the down event becomes the reference for move deltas. The previous
				// copy is recycled first, and obtain is needed because the framework may reuse the
				// event passed in.
				if( bkMotionEvent != null )
					bkMotionEvent.recycle();
				bkMotionEvent = MotionEvent.obtain(event);
				
				nDragType = measureEvent((int) event.getX(), (int) event.getY());
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (getMaxPoint() == 0) {
				// Moves extend the path only until it is marked closed; the last-point pair shifts
				// so [1] is the newest sample and [0] the one before.
				if( pathFreedraw != null && !pathFreedraw_closed ) {
					pathFreedraw.lineTo(event.getX(), event.getY());
					point_last[0].set(point_last[1].x, point_last[1].y);
					point_last[1].set((int) event.getX(), (int) event.getY());
				}
				bWorked = true;
			} else {

				// Only a hit recorded by measureEvent (1 or 2) drags; 0 or -1 leaves the move
				// ignored.
				if( nDragType > 0 ) {
					float diffX = event.getX() - bkMotionEvent.getX();
					float diffY = event.getY() - bkMotionEvent.getY();
					
					switch(nDragType) {
					case BKOBJ_DRAGEVENT_OBJSELECT: {
						// Clamps the delta so the bounding box stays between 0 and the root view's
						// right and bottom edges; a left edge of 10 with a delta of -25 becomes
						// -10, landing the box at 0.
						if (rectCrop.left + (int) diffX < 0) {
							diffX = -rectCrop.left;
						} else if (rectCrop.right + (int) diffX > mRootview
								.getRight()) {
							diffX = mRootview.getRight() - rectCrop.right;
						}

						if (rectCrop.top + (int) diffY < 0) {
							diffY = -rectCrop.top;
						} else if (rectCrop.bottom + (int) diffY > mRootview
								.getBottom()) {
							diffY = mRootview.getBottom() - rectCrop.bottom;
						}
						setOffset((int) diffX, (int) diffY);
						bWorked = true;
						break;
					}
					case BKOBJ_DRAGEVENT_POINTSELECT: {
						// The chosen point moves by the delta taken as a fraction of the view
						// size, and its box partners then follow.
						float diffX_f = diffX / mRootview.getWidth();
						float diffY_f = diffY / mRootview.getHeight();
						poObject[nLastEventType_resizePos].offset(diffX_f, diffY_f);
						normalize_point();
						bWorked = true;
						break;
					}
					}
					// The current event becomes the new reference, so each move applies only the
					// change since the previous one.
					bkMotionEvent.recycle();
					bkMotionEvent = MotionEvent.obtain(event);
				}
			}
			break;
		}
	}

					return bWorked;
	}
	
	public float _DegreeToRadian(float degree) {
		float radian = degree * (float) Math.PI / 180.0f;
		return radian;
	}

	/**
	 * Multiplying by 360/(2π) is the same as by 180/π; π gives 180.
	 */
	public float _RadianToDegree(float radian) {
		float degree = radian * 360.0f / ((float) Math.PI * 2);
		return degree;
	}
}
