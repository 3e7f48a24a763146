/*
 * A FrameLayout that edits a list of shape items with undo history: mItemHistory holds snapshots
 * of the item list, nCurHistoryPos picks the live one, and getCurOBJLIST returns it. Edits change
 * the live list in place, set bChangedCurrentObjects, then call addHistory, which appends a copy
 * built from each item's clone() and makes it live. Touches go through measureItem to find the
 * item under the finger, change the selection, are forwarded to the selected item, and are
 * committed to history on ACTION_UP. Subclasses react through the onItem hook methods.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class BKBaseDrawView extends FrameLayout implements View.OnTouchListener {

	public static final int CHANGE_MASK_EFFECT	 	= 100;
	public static final int CHANGE_MASK_MOSAIC 		= 101;
	public static final int CHANGE_MASK_BLUR	 	= 102;
	public static final int CHANGE_MASK_HIGHLIGHT 	= 103;
	public static final int CHANGE_MASK_SHARPNESS	 = 104;
	public static final int CHANGE_MASK_EDGEDETECT 	= 105;

	public static final int CHANGE_SELECTED_ITEM 	= 111;
	public static final int UPDATE_ITEM_DRAWING 	= 112;

	public static final boolean USING_MEASURE_NEW = true;
	public static final boolean USING_MEASURE_NEW_DEBUGPREVIEW = false;

	public static final String TAG = BKBaseDrawView.class.getSimpleName();
	Context			mContextParent = null;
	Handler			mHandler = null;

	Bitmap			mBitmap = null;


	/**
	 * Empty hooks for subclasses; delete and add both fall through to onItemPropertyChanged, so
	 * overriding that one method also covers the other two.
	 */
	public void onItemSelectChanged(BKObjectItem item) {
	}
	public void onItemDelete(BKObjectItem item) {
		onItemPropertyChanged(item);
	}
	public void onItemAdded(BKObjectItem item) {
		onItemPropertyChanged(item);
	}
	public void onItemPropertyChanged(BKObjectItem item) {
	}

	public static final boolean USING_SHAPE_SELECT = false;

	Paint mPaintShapeMeasure = null;
	Bitmap mBitmapMeasure = null;

	/**
	 * setWillNotDraw(false) is needed because a FrameLayout otherwise skips onDraw; clear() can
	 * run here because the field initializers have already created mItemHistory.
	 */
	public BKBaseDrawView(Context context) {
		super(context);
		mContextParent = context;
		setWillNotDraw(false);
		this.setOnTouchListener(this);

		clear();
	}

	public BKBaseDrawView(Context context, Handler handler) {
		super(context);
		mContextParent = context;
		mHandler = handler;
		setWillNotDraw(false);
		this.setOnTouchListener(this);

		clear();
	}
	public BKBaseDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContextParent = context;
		setWillNotDraw(false);
		this.setOnTouchListener(this);

		clear();
	}

	boolean bUsingClip = false;

	/**
	 * Recycles the cached output bitmap and drops all history. With the position at -1,
	 * getCurOBJLIST returns null until the next addNewObject. The deselect hook fires only when
	 * something was selected.
	 */
	public void clear() {
		if (mBitmap!=null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mItemHistory.clear();
		nCurHistoryPos = -1;
		if (nSelectedObjectID!=-1) {
			nSelectedObjectID = -1;

			onItemSelectChanged(null);
		}
		this.invalidate();
	}

	public int getSelectedObjectIndex() { return nSelectedObjectID; }
	public BKObjectItem getSelectedObject() {
		return getObject(nSelectedObjectID);
	}

	/**
	 * Each entry is a whole snapshot of the items. nSelectedObjectID is an index into the live
	 * list, not a stable id, and -1 means none. bChangedCurrentObjects gates addHistory.
	 */
	ArrayList<ArrayList<BKObjectItem>> mItemHistory = new ArrayList<>();
	int nSelectedObjectID = -1;
	boolean bChangedCurrentObjects = false;
	int nCurHistoryPos = -1;

	public ArrayList<BKObjectItem> getCurOBJLIST() {
		// Out-of-range positions, such as -1 after clear, give null rather than throwing.
		if (nCurHistoryPos<0 || nCurHistoryPos>mItemHistory.size()-1)
			return null;

		return mItemHistory.get(nCurHistoryPos);
	}

	public int getObjectSize() {
		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list!=null)
			return list.size();
		return 0;
	}
	public BKObjectItem getObject(int nObjectID) {
		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list!=null && nObjectID>=0 && list.size()>nObjectID)
			return list.get(nObjectID);
		return null;
	}

	/**
	 * Adds an item of the given mask and shape type, records a history step, and selects the new
	 * item.
	 */
	public BKObjectItem addNewObject(int nMaskType, int nShapeType) {

		// With no history yet, an empty first entry is created so there is a list to add to. The
		// flag is forced because addHistory returns early without it.
		if (getCurHistory()<0) {
			bChangedCurrentObjects = true;
			addHistory();
		}

		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list==null)
			return null;

		BKObjectItem obj = new BKObjectItem(this, nMaskType, nShapeType);
		// The item goes into the live entry in place, then addHistory copies that list into a new
		// entry that becomes live.
		list.add(obj);

		onItemAdded(obj);
		bChangedCurrentObjects = true;
		addHistory();

		// The list is read again because addHistory moved the position. The returned item is the
		// new entry's element, filled from clone(), not obj itself.
		list = getCurOBJLIST();
		BKObjectItem item = list.get(list.size()-1);

		if (nSelectedObjectID!= list.size()-1) {
			nSelectedObjectID = list.size()-1;
			onItemSelectChanged(item);
		}
		onItemPropertyChanged(item);

		this.invalidate();
		return item;
	}
	public void removeObject(int nPos) {
		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list==null)
			return;
		// An out-of-range nPos is ignored, with no hooks and no history step.
		if (nPos>=0 && nPos<=list.size()-1) {
			onItemDelete(list.get(nPos));

			list.remove(nPos);
			bChangedCurrentObjects = true;

			// The selection is cleared only when the removed index was the selected one.
			if (nSelectedObjectID==nPos && nSelectedObjectID != -1) {
				nSelectedObjectID = -1;
				onItemSelectChanged(null);
			}
			onItemPropertyChanged(null);

			addHistory();
			invalidate();

		}
	}

	public void addHistory() {
		// This is a no-op unless something changed, so repeated calls after a single edit add only
		// one entry.
		if (!bChangedCurrentObjects) {
			return;
		}

		// Redo entries past the live one are dropped first. With 5 entries and position 2, entries
		// 4 and 3 are removed before the new one is appended at index 3.
		while (mItemHistory.size()-1 > nCurHistoryPos) {
			mItemHistory.remove(nCurHistoryPos+1);
		}

		// With no live list, the new entry is empty.
		ArrayList<BKObjectItem> list = new ArrayList<>();

		ArrayList<BKObjectItem> objs = getCurOBJLIST();
		if (objs!=null) {
			for (BKObjectItem obj : objs) {
				list.add(obj.clone());
			}
		}

		mItemHistory.add(list);
		nCurHistoryPos = mItemHistory.size()-1;

		bChangedCurrentObjects = false;
		Log.d(TAG, "History add : "+mItemHistory.size());
	}
	public int getCurHistory() { return nCurHistoryPos; }
	public void setHistoryPos(int nPos) {
		// A step back to the second-to-last entry moves one further back. With 4 entries, nPos 2
		// becomes 1.
		if (mItemHistory.size()-2 == nPos && nPos < nCurHistoryPos)
			nPos = nPos-1;

		Log.d(TAG, "History set : "+mItemHistory.size() + ", nPos:"+nPos+" /cur:"+getCurHistory());
		// Any negative position leaves no live list, so onDraw draws only the background.
		if (nPos<0) {
			nCurHistoryPos = -1;
			invalidate();
			return;
		}

		// A position past the last entry is ignored.
		if (nPos>mItemHistory.size()-1)
			return;

		ArrayList<BKObjectItem> list = mItemHistory.get(nPos);

		nCurHistoryPos = nPos;
		// The selection is dropped because its index may not exist in the chosen entry.
		if (nSelectedObjectID!=-1) {
			nSelectedObjectID = -1;
			onItemSelectChanged(null);
		}

		onItemPropertyChanged(null);

		invalidate();
	}

	/**
	 * Renders only items whose nMaskType is 0 into a cached ARGB_8888 bitmap the size of the view.
	 * It returns null for an empty or missing list. The returned bitmap is the shared cache, so
	 * the next call overwrites it and clear recycles it.
	 */
	public Bitmap getBitmap() {

		int nOutWidth = getWidth();
		int nOutHeight = getHeight();

		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list == null || list.size()<1)
			return null;

		// The cache is rebuilt whenever the view size no longer matches it.
		if (mBitmap != null) {
			if (getWidth() != mBitmap.getWidth() || getHeight() != mBitmap.getHeight())
			{
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		if (mBitmap == null)
		if (getWidth() > 0 && getHeight() > 0) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}

		// no bitmap yet while the view has no size
		if (mBitmap == null)
			return null;

		synchronized (mBitmap) {
			if (mBitmap!=null) {
				Canvas canvas = new Canvas(mBitmap);
				// The bitmap is wiped to transparent so items from the previous call do not
				// remain.
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);

				if (list != null) {
					for (int i=0; i<list.size(); i++) {
						BKObjectItem item = list.get(i);
						if (item!=null)
							if (item.nMaskType==0)
								item.draw(canvas, false, nSelectedObjectID==i);
					}
				}
			}
		}

		return mBitmap;
	}

	public void draw_to_canvas(Canvas canvas, boolean bPreview) {

		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list == null)
			return;


		// Clips away each item's crop rectangle and dims the rest with translucent black. The clip
		// stays on the canvas, so the items drawn below are also limited to the area outside the
		// crops.
		if (bUsingClip) {
			for (int i=0; i<list.size(); i++) {
				BKObjectItem item = list.get(i);
				canvas.clipRect(item.getCrop(), Region.Op.DIFFERENCE);
			}
			canvas.drawColor(0x70000000);
		}

		// Items are drawn in list order, so later items cover earlier ones; the selected index
		// gets the highlight flag.
		for (int i=0; i<list.size(); i++) {
			BKObjectItem item = list.get(i);
			if (item!=null)
				item.draw(canvas, bPreview, nSelectedObjectID==i);
		}
	}

	int nBKColor = 0x00000000;
	public void setBkColor(int nBKColor) { this.nBKColor = nBKColor; }
	@Override
	protected void onDraw(Canvas canvas) {

		// The background is painted first; by default it is fully transparent.
		canvas.drawColor(nBKColor);
		draw_to_canvas(canvas, true);
	}

	/**
	 * The view must contain a viewmode_root child. That child becomes visible when a show starts
	 * and gone when a hide ends, while the outer view is made visible in both cases.
	 */
	public static void showLayerAnim(final View view, final boolean bShow) {
		Animation anim = AnimationUtils.loadAnimation(view.getContext(), bShow?R.anim.fab_show:R.anim.fab_hide);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (bShow)
					view.findViewById(R.id.viewmode_root).setVisibility(VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (!bShow)
					view.findViewById(R.id.viewmode_root).setVisibility(GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		view.setVisibility(VISIBLE);
		view.findViewById(R.id.viewmode_root).startAnimation(anim);
	}


	/**
	 * Hit-tests from the last item down to the first, so the topmost item wins, and returns its
	 * index or -1.
	 */
	public int measureItem(float x, float y) {

		ArrayList<BKObjectItem> list = getCurOBJLIST();

		if (mPaintShapeMeasure == null)
			mPaintShapeMeasure = new Paint();

		mPaintShapeMeasure.setAlpha(255);
		mPaintShapeMeasure.setARGB(255, 255, 255, 255);
		mPaintShapeMeasure.setStyle(Paint.Style.FILL);

		if ((mBitmapMeasure==null || mBitmapMeasure.getWidth()!=getWidth() || mBitmapMeasure.getHeight()!=getHeight()) && getWidth()>0 && getHeight()>0) {
			mBitmapMeasure = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}

		for (int i=list.size()-1; i>=0; i--) {
			BKObjectItem item = list.get(i);

			int nMeasureType = item.measureEvent((int) x, (int) y);
			// A point hit selects any shape, but a hit on the object body selects only text and
			// rectangle shapes. Other shapes fall through to the pixel test.
			if (nMeasureType == BKObjectItem.BKOBJ_DRAGEVENT_POINTSELECT || (nMeasureType == BKObjectItem.BKOBJ_DRAGEVENT_OBJSELECT && (item.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT || item.nShapeType == BKObjectItem.BKOBJ_SHAPE_RECT)))
				return i;

			// draw the item alone and test the pixel under the touch point
			Canvas canvas = new Canvas(mBitmapMeasure);
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

			// The item is drawn alone in opaque white, widened by 30 pixels past its own width so
			// thin lines are easier to touch. Two-point shapes are drawn as strokes and all others
			// are filled.
			mPaintShapeMeasure.setStrokeWidth(item.fShapeWidth+30.0f);
			if (item.getMaxPoint()==2)
				mPaintShapeMeasure.setStyle(Paint.Style.STROKE);
			else
				mPaintShapeMeasure.setStyle(Paint.Style.FILL);

			item.draw_single(canvas, mPaintShapeMeasure);

			// Touches outside the bitmap skip the pixel test; any non-transparent pixel under the
			// touch counts as a hit.
			if ((int) x>=0 && (int) y>=0 && mBitmapMeasure.getWidth()>(int) x && mBitmapMeasure.getHeight()>(int) y) {
				if (mBitmapMeasure.getPixel((int) x, (int) y) != 0x00000000)
					return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		BKObjectItem selectedItem = getSelectedObject();
		BKObjectItem objitem = null;
		int nFoundItemID = -1;

		// An open freehand item takes every event until ACTION_UP closes its path, clears the
		// selection and commits a history step. It then returns false because nothing is selected.
		if (selectedItem != null && (selectedItem.nShapeType == BKObjectItem.BKOBJ_SHAPE_FREEDRAW||selectedItem.nShapeType == BKObjectItem.BKOBJ_SHAPE_FREEDRAW_ARROW) && !selectedItem.pathFreedraw_closed)
		{
			selectedItem.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				nSelectedObjectID = -1;

				selectedItem.pathFreedraw_closed = true;
				onItemSelectChanged(null);

				onItemPropertyChanged(null);
				bChangedCurrentObjects = true;
				addHistory();
			}
			invalidate();
			return (nSelectedObjectID!=-1);
		}

		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if (list==null) {
			// With no live list, addHistory only adds a step if a change is pending.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				addHistory();
			}
			return (nSelectedObjectID!=-1);
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_DOWN:
				onItemPropertyChanged(selectedItem);

				int x = (int)event.getX();
				int y = (int)event.getY();

				nFoundItemID = measureItem(x, y);


				// On DOWN the selection changes only when empty space is touched (deselect); on UP
				// it moves to whatever is under the finger. Example: item 0 is selected and DOWN
				// lands on item 2, so the DOWN goes to item 0, and the UP over item 2 selects it
				// and returns false without forwarding.
				if (nSelectedObjectID != nFoundItemID)
				{
					if (
							(event.getAction() == MotionEvent.ACTION_DOWN && nFoundItemID == -1)
					 ||
							(event.getAction() == MotionEvent.ACTION_UP)
					)
					{
						Log.d(TAG, String.format("SELECT CHANGED %d>%d", nSelectedObjectID,nFoundItemID));
						nSelectedObjectID = nFoundItemID;
						onItemSelectChanged(getSelectedObject());
						invalidate();
						return false;
					}
				}
				break;
		}

		if (nSelectedObjectID >=0 && list.size()>nSelectedObjectID)
			objitem = list.get(nSelectedObjectID);

		if (objitem != null) {
			// When the selected item reports a change from the event, the next addHistory will
			// record it.
			if (objitem.onTouchEvent(event)) {
				bChangedCurrentObjects = true;
				invalidate();
			}
		}


		if (event.getAction() == MotionEvent.ACTION_UP) {
			addHistory();
		}

		// The event is consumed while an item is selected or was just hit.
		return (nSelectedObjectID!=-1||nFoundItemID != -1);
	}


	/**
	 * True only when this view and its viewmode_root child are both visible; false if there is no
	 * such child.
	 */
	boolean isVisibleLayer() {
		if (getVisibility()==VISIBLE) {
			View root = findViewById(R.id.viewmode_root);
			if (root != null && root.getVisibility() == VISIBLE)
				return true;
		}
		return false;
	}
}
