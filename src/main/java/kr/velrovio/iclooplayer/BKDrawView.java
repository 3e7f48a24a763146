/*
 * Builds the drawing panel shown over the video, where tool buttons add shape, text and mosaic
 * items and the palettes and seekbars edit whichever item is selected. Each edit is written to the
 * item, saved as a preference and announced through onItemPropertyChanged, which sends a handler
 * message chosen by the item's mask type. onItemAdded reads those same preferences back, so a new
 * item starts with the last values the user picked. onItemSelectChanged switches between the
 * add-object tab and the property groups that fit the selected item. saveToBitmap renders each
 * mask layer into an alpha-only bitmap kept per layer in returnedBitmap, and getMaskBitmap later
 * reads it.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKSpectrumPalette;
import kr.velrovio.tools.BKTools;

/**
 * Button clicks from the inflated layout come to onClick here, while the palettes, seekbars and
 * fold button use their own listeners.
 */
public class BKDrawView extends BKBaseDrawView implements View.OnClickListener {
	/**
	 * Cache of mask bitmaps indexed directly by mask type; saveToBitmap fills a slot and
	 * getMaskBitmap returns it unchanged.
	 */
	private Bitmap[]	returnedBitmap;
	
	/**
	 * The background palette edits nShapeColor, which is the box color for text items and the line
	 * color for other shapes; the text palette edits nTextColor.
	 */
	BKSpectrumPalette mPaletteBkgColor = null, mPaletteTextColor = null;
	BKVideoBaseActivity	mRootActivity = null;

	final boolean USING_CORRECT_SURFACEVIEW = true;
	final int MAX_EFFECT_LAYER = 10;	// (1~10)
	/**
	 * Ends with onItemSelectChanged(null), so the panel opens on the add-object tab with no
	 * property groups shown.
	 */
	public BKDrawView(BKVideoBaseActivity rootActivity, Handler handler) {
		super(rootActivity, handler);
		returnedBitmap = new Bitmap[MAX_EFFECT_LAYER];
		mRootActivity = rootActivity;

		// The layout is inflated without a root and then added as this view's only child, so
		// findViewById on this view reaches its widgets.
		final View view = inflate(rootActivity, R.layout.viewmode_draw2, null);

		addView(view);
		
		mPaletteBkgColor = view.findViewById(R.id.paletteBkgColor);
		mPaletteBkgColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int nShapeColor) {
				// With nothing selected the pick is ignored and no preference is saved; the same
				// guard opens every seekbar callback below.
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					// 텍스트(9)는 배경색, 그 외의 Object는 도형 색으로 Pref 파일에 저장.
					if( _obj.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT )
						MainActivity.setPref("draw_textbkcolor", nShapeColor);
					else
						MainActivity.setPref("draw_color", nShapeColor);
					// The item is changed after the preference is saved; onItemPropertyChanged
					// then sends the update message and invalidate redraws the panel.
					_obj.nShapeColor = nShapeColor;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});
		mPaletteTextColor = view.findViewById(R.id.paletteTextColor);
		mPaletteTextColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int nTextColor) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					MainActivity.setPref("draw_textcolor", nTextColor);
					_obj.nTextColor = nTextColor;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});
		

		// The value is stored as is in fShapeWidth; text items skip the preference because
		// onItemAdded always gives them width 0.
		MainActivity.MapBKSeekbar(view, R.id.seekStrokeWidth, R.id.txtStrokeWidth, 0, null, new MainActivity.BKCallback() {
			@Override
			public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					if( _obj.nShapeType != BKObjectItem.BKOBJ_SHAPE_DRAWTEXT )
						MainActivity.setPref("draw_width", value);
					_obj.fShapeWidth = value;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});
		MainActivity.MapBKSeekbar(view, R.id.seekStrokeTransparent, R.id.txtStrokeTransparent, 0, "draw_stroke_alpha", new MainActivity.BKCallback() {
			@Override
			public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					if( _obj.nShapeType != BKObjectItem.BKOBJ_SHAPE_DRAWTEXT )
						MainActivity.setPref("draw_stroke_alpha", value);
					// Percent becomes a fraction, e.g. 60 gives 0.6; onItemSelectChanged
					// multiplies by 100 to put it back on the bar.
					_obj.fShapeStokeAlpha = value / 100.0f;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});

		// The solid-fill bar and the effect bar both write fShapeAlpha; the key is draw_alpha for
		// plain shapes and draw_effectvalue for mask items, the same keys onItemAdded reads with
		// defaults 40 and 50.
		MainActivity.MapBKSeekbar(view, R.id.seekSolidfill, R.id.txtSolidfill, 0, null, new MainActivity.BKCallback() {
			@Override
			public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					if( _obj.nMaskType == 0 )
						MainActivity.setPref("draw_alpha", value);
					else
						MainActivity.setPref("draw_effectvalue", value);
					_obj.fShapeAlpha = value / 100.0f;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});

		
		// Text size is stored unscaled and read back in onItemAdded with a default of 80.
		MainActivity.MapBKSeekbar(view, R.id.seekSizeText, R.id.txtSizeText, 0, null, new MainActivity.BKCallback() {
			@Override
			public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					MainActivity.setPref("draw_textsize", value);
					_obj.fTextSize = value;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});
		MainActivity.MapBKSeekbar(view, R.id.seekEffectValue, R.id.txtEffectValue, 0, null, new MainActivity.BKCallback() {
			@Override
			public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
				BKObjectItem _obj = getSelectedObject();
				if (_obj != null) {
					if( _obj.nMaskType == 0 )
						MainActivity.setPref("draw_alpha", value);
					else
						MainActivity.setPref("draw_effectvalue", value);

					_obj.fShapeAlpha = value / 100.0f;
					onItemPropertyChanged(_obj);
					invalidate();
				}
			}
		});
		

		// All these buttons share this class's onClick, which tells them apart by view id.
		findViewById(R.id.btnDrawFree).setOnClickListener(this);
		findViewById(R.id.btnDrawLine).setOnClickListener(this);
		findViewById(R.id.btnDrawRectangle).setOnClickListener(this);
		findViewById(R.id.btnDrawCircle).setOnClickListener(this);
		findViewById(R.id.btnDrawFreeArrow).setOnClickListener(this);
		findViewById(R.id.btnDrawLineArrow).setOnClickListener(this);
		findViewById(R.id.btnDrawTriangle).setOnClickListener(this);
		findViewById(R.id.btnDrawTriangleAngler).setOnClickListener(this);
		findViewById(R.id.btnDrawAngler).setOnClickListener(this);
		findViewById(R.id.btnDrawText).setOnClickListener(this);
		findViewById(R.id.btnModifyItemText).setOnClickListener(this);
		
		findViewById(R.id.btnDrawMosaic).setOnClickListener(this);
		findViewById(R.id.btnDrawUndo).setOnClickListener(this);
		findViewById(R.id.btnDrawRedo).setOnClickListener(this);
		findViewById(R.id.btnDrawEraseAll).setOnClickListener(this);
		findViewById(R.id.btnDeleteItem).setOnClickListener(this);

		findViewById(R.id.btnTextType01).setOnClickListener(this);
		findViewById(R.id.btnTextType02).setOnClickListener(this);
		findViewById(R.id.btnTextAlign01).setOnClickListener(this);
		findViewById(R.id.btnTextAlign02).setOnClickListener(this);
		findViewById(R.id.btnTextShadow01).setOnClickListener(this);
		findViewById(R.id.btnTextShadow02).setOnClickListener(this);
		
		final View drawView = this;
		// The fold button hides the panel; onItemSelectChanged shows it again when an item gets
		// selected while it is hidden.
		findViewById(R.id.btnViewFold).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showLayerAnim(drawView, false);
			}
		});

		onItemSelectChanged(null);
	}
	
	/**
	 * For null only the add-object tab shows. Otherwise the property groups are chosen first by
	 * mask type and then by shape type, and the item's current values are loaded into the palettes
	 * and seekbars.
	 */
	public void onItemSelectChanged(BKObjectItem item) {
		if (item == null) {
			findViewById(R.id.tab_addobjectroot).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_property).setVisibility(View.GONE);
			return;
		}
		if (!isVisibleLayer())
			BKDrawView.showLayerAnim(this, true);
		
		findViewById(R.id.tab_addobjectroot).setVisibility(View.GONE);
		findViewById(R.id.tab_property).setVisibility(View.VISIBLE);

		// Mask items show only the effect group; the color palette and text controls are hidden
		// for them.
		if( item.nMaskType > 0 ) {
			findViewById(R.id.tab_property_item_stroke).setVisibility(View.GONE);
			findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
			findViewById(R.id.tab_property_item_text).setVisibility(View.GONE);
			findViewById(R.id.tab_property_item_effect).setVisibility(View.VISIBLE);
			findViewById(R.id.btnModifyItemText).setVisibility(View.GONE);
			findViewById(R.id.tab_text_option).setVisibility(View.GONE);
			findViewById(R.id.paletteBkgColor).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tab_property_item_effect).setVisibility(View.GONE);
			findViewById(R.id.paletteBkgColor).setVisibility(View.VISIBLE);
			// Text items show the text and fill groups, but updateTextStyle then hides the fill
			// group again when nTextType is 0.
			if (item.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT) {
				findViewById(R.id.tab_property_item_stroke).setVisibility(View.GONE);
				findViewById(R.id.tab_property_item_text).setVisibility(View.VISIBLE);
				findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);
				findViewById(R.id.btnModifyItemText).setVisibility(View.VISIBLE);
				findViewById(R.id.tab_text_option).setVisibility(View.VISIBLE);
				updateTextStyle(item);
			} else {
				findViewById(R.id.tab_property_item_stroke).setVisibility(View.VISIBLE);
				findViewById(R.id.tab_property_item_text).setVisibility(View.GONE);
				findViewById(R.id.btnModifyItemText).setVisibility(View.GONE);
				findViewById(R.id.tab_text_option).setVisibility(View.GONE);
				// Fill is offered only when getMaxPoint returns 3 or 4, and the ANGLER shape is
				// left out even then.
				final int nMaxPoint = item.getMaxPoint();
				if( nMaxPoint == 3 || nMaxPoint == 4 ) {
					if( item.nShapeType == BKObjectItem.BKOBJ_SHAPE_ANGLER ) {
						findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
					} else {
						findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);
					}
				} else
					findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
			}
		}
		// Fractions go back to percent, e.g. fShapeStokeAlpha 0.6 sets progress 60; the fill bar
		// and effect bar both show fShapeAlpha.
		mPaletteBkgColor.setSelectedColor(item.nShapeColor);
		mPaletteTextColor.setSelectedColor(item.nTextColor);
		((SeekBar) findViewById(R.id.seekStrokeWidth)).setProgress((int)item.fShapeWidth);
		
		((SeekBar) findViewById(R.id.seekStrokeTransparent)).setProgress((int)(item.fShapeStokeAlpha * 100));
		((SeekBar) findViewById(R.id.seekSizeText)).setProgress((int)item.fTextSize);
		
		((SeekBar) findViewById(R.id.seekSolidfill)).setProgress((int)(item.fShapeAlpha * 100));
		((SeekBar) findViewById(R.id.seekEffectValue)).setProgress((int)(item.fShapeAlpha * 100));
	}
	
	/**
	 * Seeds a new item from the preferences the editors save, then hands it to the base class.
	 * Text items get a black default background, width 0 and stroke alpha 0. Other shapes default
	 * to white, width 5 and stroke alpha 100, which gives 1.0.
	 */
	public void onItemAdded(BKObjectItem item) {
		item.nTextColor = MainActivity.getPref("draw_textcolor", Color.WHITE);
		if( item.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT ) {
			item.nShapeColor = MainActivity.getPref("draw_textbkcolor", Color.BLACK);
			item.fShapeWidth = 0;
			item.fShapeStokeAlpha = 0.0f;
		} else {
			item.nShapeColor = MainActivity.getPref("draw_color", Color.WHITE);
			item.fShapeWidth = MainActivity.getPref("draw_width", 5);
			item.fShapeStokeAlpha = MainActivity.getPref("draw_stroke_alpha", 100) / 100.0f;
		}
		item.fTextSize = MainActivity.getPref("draw_textsize", 80);
		// The fill value defaults to 40, giving 0.4, for plain shapes and 50, giving 0.5, for mask
		// items.
		if( item.nMaskType == 0 )
			item.fShapeAlpha = MainActivity.getPref("draw_alpha", 40) / 100.0f;
		else
			item.fShapeAlpha = MainActivity.getPref("draw_effectvalue", 50) / 100.0f;

		// The base class is called only after every field is set, so it sees the seeded values.
		super.onItemAdded(item);
	}

	/**
	 * Nothing is sent when mHandler is null. A null item, as after erase-all, sends three messages
	 * so the plain drawing and the mosaic and blur layers are all refreshed.
	 */
	public void onItemPropertyChanged(BKObjectItem item) {
		if( mHandler != null ) {
			// 메시지 번호는 100 + 마스크 종류 (일반 도형은 112)
			if( item == null ) {
				mHandler.sendEmptyMessage(UPDATE_ITEM_DRAWING);
				mHandler.sendEmptyMessage(CHANGE_MASK_MOSAIC);
				mHandler.sendEmptyMessage(CHANGE_MASK_BLUR);
			} else {
				if( item.nMaskType == 0 ) {
					mHandler.sendEmptyMessage(UPDATE_ITEM_DRAWING);
				} else {
					// Mask items send CHANGE_MASK_EFFECT plus their mask type, e.g. a mosaic item
					// added with mask type 1 sends CHANGE_MASK_EFFECT + 1.
					mHandler.sendEmptyMessage(item.nMaskType + CHANGE_MASK_EFFECT);
				}
			}
		}
	}
	
	/**
	 * Returns the slot as it stands without rendering; it stays null until saveToBitmap has built
	 * that layer.
	 */
	public Bitmap getMaskBitmap(int nMaskType) {
		return returnedBitmap[nMaskType];
	}
	/**
	 * Renders all items of one mask layer into an alpha-only bitmap. It then crops that to the
	 * video drawing area and scales it to the capture size. It returns null when no item uses the
	 * layer, the view has no size or the crop fails.
	 */
	public Bitmap saveToBitmap(int nMaskType) {
		if( nMaskType < 1 && nMaskType > 10)
			return null;
		if( returnedBitmap == null )
			return null;
		ArrayList<BKObjectItem> curOBJLIST = getCurOBJLIST();
		if( curOBJLIST == null )
			return null;
		// 현재 계층을 사용하는 아이템이 없으면 생성하지 않는다.
		boolean hasEffect = false;
		// Stops at the first item on this layer; null entries are skipped here and again in the
		// draw loop.
		for(int k=0; k<curOBJLIST.size(); k++) {
			BKObjectItem _obj = curOBJLIST.get(k);
			if( _obj == null )
				continue;
			if( _obj.nMaskType == nMaskType ) {
				hasEffect = true;
				break;
			}
		}
		if( !hasEffect )
			return null;
		
		// The view width is rounded down to a multiple of 4, e.g. 1082 becomes 1080; a cached
		// bitmap of any other size is recycled and rebuilt.
		if( returnedBitmap[nMaskType] != null ) {
			// 캔버스 사이즈가 변했는지 여부 제크해서 변경되면 새로 생성하도록 한다.
			int backupwidth = (getWidth() / 4) * 4;
			int backupheight = getHeight();
			if( returnedBitmap[nMaskType].getWidth() != backupwidth || returnedBitmap[nMaskType].getHeight() != backupheight ) {
				returnedBitmap[nMaskType].recycle();
				returnedBitmap[nMaskType] = null;
			}
		}
		// Bitmap이 생성되지 않았다면 새로 만들어 시작한다.
		if( returnedBitmap[nMaskType] == null ) {
			int backupwidth = (getWidth() / 4) * 4;
			int backupheight = getHeight();
			// A view with zero width or height leaves the slot null, and the method then returns
			// null.
			if (backupwidth > 0 && backupheight > 0) {
				// 마스크용이므로 알파 채널(1byte)만 할당한다.
				returnedBitmap[nMaskType] = Bitmap.createBitmap(backupwidth, backupheight, Bitmap.Config.ALPHA_8);
			}
		}
		if( returnedBitmap[nMaskType] != null ) {
			// The cached bitmap is cleared on every call, so items removed since the last render
			// leave no trace.
			Canvas _CanvasOrg = new Canvas(returnedBitmap[nMaskType]);
			// 전체를 투명하게 지운다.
			_CanvasOrg.drawColor(0, PorterDuff.Mode.CLEAR);
			// Paired with the restore at the end of this block, so the item draws below cannot leave a
			// transform on this canvas.
			_CanvasOrg.save();

			// value describes the whole bitmap as {0, 0, width, height}, and measure_draw writes
			// its result into value2.
			final Matrix matrix = new Matrix();
			final float value[] = new float[4];
			final float value2[] = new float[4];
			value[0] = value[1] = 0.0f;
			value[2] = returnedBitmap[nMaskType].getWidth();
			value[3] = returnedBitmap[nMaskType].getHeight();
			// 화면상의 실제 그리기 영역을 계산한다.
			BKVideoActivity.pMain.mVSurface.measure_draw(value, value2);

			if (curOBJLIST != null) {
				// 해당 마스크 종류로 그려진 요소들만 canvas에 표시해 준다.
				for(int k=0; k<curOBJLIST.size(); k++) {
					BKObjectItem _obj = curOBJLIST.get(k);
					if( _obj == null )
						continue;
					// Only items on this layer are drawn, and the one whose index equals
					// nSelectedObjectID is flagged as selected.
					if( _obj.nMaskType == nMaskType ) {
						_obj.draw(_CanvasOrg, false, nSelectedObjectID == k);
					}
				}
			}

			// Draw 놈들은 전체 화면이 아니라 특정 영역에만 위치할 수 있다. 따라서 해당 영역만 Crop 시킴
			Rect _bound = new Rect(0, 0, 0, 0);
			// E.g. a 1080x1920 bitmap with value2 = {0, 420, 1080, 608} gives the crop
			// (0,420)-(1080,1028).
			_bound.left = Math.max((int) value2[0], 0);
			_bound.top = Math.max((int) value2[1], 0);
			// value2 is {x, y, w, h}; the edges are clamped to the bitmap, whose width is rounded
			// down to a multiple of 4.
			_bound.right = Math.min((int) (value2[0] + value2[2]), returnedBitmap[nMaskType].getWidth());
			_bound.bottom = Math.min((int) (value2[1] + value2[3]), returnedBitmap[nMaskType].getHeight());

			try {
				Log.d(TAG, String.format("saveToBitmap crop 2  (%d,%d - %d,%d)", _bound.left, _bound.top, _bound.right, _bound.bottom));
				// Bitmap.createBitmap throws IllegalArgumentException for an empty crop or one
				// outside the source; that case is caught below.
				Bitmap copiedBitmap = Bitmap.createBitmap(returnedBitmap[nMaskType], _bound.left, _bound.top, _bound.width(), _bound.height(), null, false);
				
				// The output is sized to the capture size from mVSurface, not to the screen.
				Bitmap bitmap2 = Bitmap.createBitmap(BKVideoActivity.pMain.mVSurface.getCapturedWidth(), BKVideoActivity.pMain.mVSurface.getCapturedHeight(), Bitmap.Config.ALPHA_8);
				Canvas _Canvas2 = new Canvas(bitmap2);
				_Canvas2.drawColor(0, PorterDuff.Mode.CLEAR);

				// 잘라낸 영역을 캡처 크기 기준의 위치와 크기로 환산한다.
				float u = Math.max(0, -value2[0] * bitmap2.getWidth() / value2[2]);
				float v = Math.max(0, -value2[1] * bitmap2.getHeight() / value2[3]);
				// u and v push the crop right or down when the area starts left of or above the
				// view. E.g. capture width 1920 and value2 x = -100, w = 1280: the crop is 1080
				// wide, u = 100*1920/1280 = 150, w = 1080*1920/1280 = 1620. With value2 {0, 420,
				// 1080, 608} and a 1920x1080 capture, u = v = 0 and the crop fills the whole
				// output.
				float w = copiedBitmap.getWidth() * bitmap2.getWidth() / value2[2];
				float h = copiedBitmap.getHeight() * bitmap2.getHeight() / value2[3];

				Log.d(TAG, String.format("saveToBitmap crop 3   new (%d,%d - %d,%d)", (int)(u), (int)(v), (int)w, (int)h));
				Log.d(TAG, String.format("saveToBitmap crop 3  (%d,%d - %d,%d)", (int)value2[0], (int)value2[1], (int)value2[2], (int)value2[3]));
				Log.d(TAG, String.format("saveToBitmap crop 4  (%d,%d - %d,%d)", (int)(u), (int)(value2[1]), (int)w, (int)(value2[3])));
				// The crop is stretched into the computed rectangle with no Paint, so the default
				// paint is used.
				_Canvas2.drawBitmap(copiedBitmap, new Rect(0,0,copiedBitmap.getWidth(),copiedBitmap.getHeight()), 
						new RectF(u, v, u + w, v + h), null);
				
				// The slot now holds the capture-sized bitmap; unless that matches the view size,
				// the next call's size check recycles it and allocates a new screen-sized one.
				returnedBitmap[nMaskType] = bitmap2;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "ERROR bitmap create");
				// On failure the slot keeps the screen-sized render, and null is returned.
				return null;
			}
			// Pairs with the save above; only reached when the crop succeeds.
			_CanvasOrg.restore();		// 이전 상태로 복원.
		}
		return returnedBitmap[nMaskType];
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnDeleteItem:
				// Deletes the item at the selected index.
				removeObject(getSelectedObjectIndex());
				return;
			case R.id.btnModifyItemText:
			// Add and modify share one dialog; modify fills the field with the item's text and
			// selects it, while add clears nSelectedObjectID first.
			case R.id.btnDrawText: {
				final AlertDialog.Builder alertDlg = new AlertDialog.Builder(BKVideoActivity.pMain);
				alertDlg.setTitle(BKVideoActivity.pMain.getString(R.string.title_addtext));
				final EditText input = new EditText(BKVideoActivity.pMain);
				alertDlg.setView(input);
				if( R.id.btnModifyItemText == v.getId() ) {
					BKObjectItem _objItem = getSelectedObject();
					input.setText(_objItem.strText);
					input.selectAll();
				} else
					nSelectedObjectID = -1;
				
				alertDlg.setPositiveButton(BKVideoActivity.pMain.getString(R.string.ok), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						// Text 입력후 확인버튼 클릭시 수행
						final String value = input.getEditableText().toString();
						// With no item selected, OK adds a new text item on the plain layer before
						// applying the text.
						BKObjectItem _objItem = getSelectedObject();
						if (_objItem == null) {
							_objItem = addNewObject(0, BKObjectItem.BKOBJ_SHAPE_DRAWTEXT);
						}
						// Unchanged text sends no message and does not redraw.
						if( _objItem != null && !_objItem.strText.equals(value) ) {
							_objItem.strText = value;
							onItemPropertyChanged(_objItem);
							invalidate();
						}
		      		}
				});
				alertDlg.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
		      		}
				});
				alertDlg.create().show();
				
				return;
			}

			case R.id.btnDrawFree:
				// The first argument of addNewObject is 0 for every plain tool and 1 only for the
				// mosaic button.
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_FREEDRAW);
				return;
			case R.id.btnDrawRectangle:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_RECT);
				return;
			case R.id.btnDrawCircle:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_CIRCLE);
				return;
			case R.id.btnDrawLine:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_LINE);
				return;
				
			case R.id.btnDrawFreeArrow:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_FREEDRAW_ARROW);
				return;
			case R.id.btnDrawLineArrow:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_LINE_ARROW);
				return;
			case R.id.btnDrawTriangle:
				addNewObject(0, BKObjectItem.BKOBJ_SHAPE_TRIANGLE);
				return;
			case R.id.btnDrawTriangleAngler:
			case R.id.btnDrawAngler: {
				// Both protractor tools need the ITEM_PREG_DRAWPROTRACTOR purchase; without it a
				// buy popup opens with a preview picked by which button was pressed.
				if( MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR) == false ) {
					int previewID = v.getId() == R.id.btnDrawTriangleAngler ? R.drawable.preview_item_protector2 : R.drawable.preview_item_protector;
					BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWPROTRACTOR, BKVideoActivity.pMain.getString(R.string.notice_buy_protector), previewID);
				} else {
					if (v.getId() == R.id.btnDrawTriangleAngler)
						addNewObject(0, 8);
					else
						addNewObject(0, 4);
				}
				return;
			}
						
			case R.id.btnDrawMosaic: {
				addNewObject(1, BKObjectItem.BKOBJ_SHAPE_RECT);
				return;
			}
			case R.id.btnDrawUndo:
				// Undo and redo move the history position by one step each way.
				setHistoryPos(getCurHistory() - 1);
				return;
			case R.id.btnDrawRedo:
				setHistoryPos(getCurHistory() + 1);
				return;
			case R.id.btnDrawEraseAll:
				// Erase-all waits for confirmation, then clears every item and passes null so all
				// three update messages go out.
				BKTools.AlertConfirmPopup(mContextParent, mContextParent.getString(R.string.notice_delete_all), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clear();
						onItemPropertyChanged(null);
					}
				});
				return;

			case R.id.btnTextType01:
			case R.id.btnTextType02: {
				final BKObjectItem _objItem = getSelectedObject();
				// 아래와 같이 하면 변경 가능성이 있다.
				final int selTextType = v.getId() - R.id.btnTextType01;
				if( selTextType == 1 && !BKVideoActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWTEXT) ) {
					BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT,
							BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
					return;
				}
				if (_objItem != null)
					_objItem.nTextType = selTextType;
				// These text-option buttons only redraw the view; they send no handler message.
				updateTextStyle(_objItem);
				invalidate();
				return;
			}
			case R.id.btnTextAlign01:
			case R.id.btnTextAlign02: {
				final BKObjectItem _objItem = getSelectedObject();
				// 아래와 같이 하면 변경 가능성이 있다.
				if (_objItem != null)
					_objItem.nTextAlign = v.getId() - R.id.btnTextAlign01;
				updateTextStyle(_objItem);
				invalidate();
				return;
			}
			case R.id.btnTextShadow01:
			case R.id.btnTextShadow02: {
				final BKObjectItem _objItem = getSelectedObject();
				// 아래와 같이 하면 변경 가능성이 있다.
				final int selTextShadow = v.getId() - R.id.btnTextShadow01;
				// Shadow 1 opens the buy popup only while banners show and the draw-text item is
				// not registered as purchased.
				if( selTextShadow == 1 && 
						MainActivity.isBannerShow() && !BKVideoActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT) ) {
					BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
					return;
				}
				if (_objItem != null)
					_objItem.nTextShadow = v.getId() - R.id.btnTextShadow01;
				updateTextStyle(_objItem);
				invalidate();
				return;
			}
		}
	}
	
	/**
	 * Each option pair shows only the button for the other value, e.g. nTextAlign 0 hides
	 * btnTextAlign01 and shows btnTextAlign02, whose click sets the alignment to 1. Values other
	 * than 0 and 1 leave the buttons as they were.
	 */
	void updateTextStyle( BKObjectItem objItem ) {
		switch( objItem.nTextType ) {
			case 0:
				findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
				findViewById(R.id.btnTextType01).setVisibility(View.GONE);
				findViewById(R.id.btnTextType02).setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTextType01).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTextType02).setVisibility(View.GONE);
				break;
		}

		// Text items keep the stroke group hidden, so the palette follows the fill group: text
		// type 0 hides it and type 1 shows it.
		if (findViewById(R.id.tab_property_item_stroke).getVisibility() == View.VISIBLE || findViewById(R.id.tab_property_item_solidfill).getVisibility() == View.VISIBLE) {
			findViewById(R.id.paletteBkgColor).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.paletteBkgColor).setVisibility(View.GONE);
		}

		switch( objItem.nTextAlign ) {
			case 0:
				findViewById(R.id.btnTextAlign01).setVisibility(View.GONE);
				findViewById(R.id.btnTextAlign02).setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.btnTextAlign01).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTextAlign02).setVisibility(View.GONE);
				break;
		}

		// The shadow pair follows the same pattern, hiding the button for the current value and
		// showing the one that switches to the other.
		switch( objItem.nTextShadow ) {
			case 0:
				findViewById(R.id.btnTextShadow01).setVisibility(View.GONE);
				findViewById(R.id.btnTextShadow02).setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.btnTextShadow01).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTextShadow02).setVisibility(View.GONE);
				break;
		}
		
	}
}
