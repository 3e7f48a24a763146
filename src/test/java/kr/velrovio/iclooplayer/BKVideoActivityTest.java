/*
 * Drives BKVideoActivity and BKVideoCompareActivity under Robolectric on a 1 s clip copied from
 * test resources, using the intent that StartPlayer queues on MainActivity. setUp resets TestEnv
 * and the static database handle, builds MainActivity and copies the clip. start then builds the
 * player from the queued intent and waits until core 0 reports a status above zero. Tests press
 * buttons with click, send touches, or read private fields by reflection, then check the core, the
 * surface renderer, the draw layer, dialogs and SQLite tables. A few tests build adaptors or draw
 * items directly, without a player.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static kr.velrovio.iclooplayer.TestEnv.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.S_BKMEDIAINFO;
import kr.velrovio.tools.BKBigFileAdaptor;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The player's jobs, started as StartPlayer starts it, on the 1 s 160x120 test clip. */
@RunWith(RobolectricTestRunner.class)
public class BKVideoActivityTest {
    MainActivity main;
    File clip;
    /**
     * Kept so a test can drive the lifecycle, as playControlTimerStopsWithPlayer does when it
     * destroys the player.
     */
    ActivityController<? extends BKVideoBaseActivity> player;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // Cleared so the database handle is opened fresh in each test rather than reused from an
        // earlier one.
        BKFileFinderAdaptor.mDB = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        // REPLACE_EXISTING because every test copies to the same path.
        Files.copy(getClass().getResourceAsStream("/native/clip.mp4"), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** StartPlayer's intent, run until onRunPlayer(0) has filled the bar or the compare cores. */
    BKVideoBaseActivity start(String file2) throws Exception {
        BKVideoBaseActivity.StartPlayer(main, clip.getPath(), file2, false);
        Intent it = shadowOf(main).getNextStartedActivity();
        // A null second file must start the single player; any other value starts the compare
        // player.
        Class<? extends BKVideoBaseActivity> cls = (file2 == null) ? BKVideoActivity.class : BKVideoCompareActivity.class;
        assertEquals(cls.getName(), it.getComponent().getClassName());
        player = Robolectric.buildActivity(cls, it).setup();
        BKVideoBaseActivity p = player.get();
        // A core status above zero is taken as the file being open.
        assertTrue(idleUntil(() -> p.getBKCore(0).getStatus() > 0));
        // Ten more rounds of real 20 ms sleeps and idles let work posted from background threads
        // reach the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return p;
    }

    void click(BKVideoBaseActivity p, int id) {
        p.findViewById(id).performClick();
        // Runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openShowsDurationOnBar() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        S_BKMEDIAINFO info = new S_BKMEDIAINFO();
        p.getBKCore(0).getMediaInfo(info);
        assertEquals(1000, info.duration);
        assertEquals(BKTools.getStringFromTime(1000, true), ((TextView) p.findViewById(R.id.textDuration)).getText().toString());
        // Going by NativeJobsTest's comment, the clip has 10 frames a second, so the 1 s clip
        // gives a bar of 10 steps.
        assertEquals(10, ((SeekBar) p.findViewById(R.id.controlbar_seekbar)).getMax());
    }

    void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point make a short tap. The 1000 ms idle lets any
        // delayed tap handling run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void tapTogglesPlayControl() throws Exception {
        // The preference is set before start, as in jogDialStepsVideo, so the player reads it when
        // it opens.
        MainActivity.setPref("nevershow_guide02", 1);
        BKVideoActivity p = (BKVideoActivity) start(null);
        View root = p.findViewById(R.id.rootview);
        assertEquals(View.VISIBLE, p.mPlayControl.getVisibility());
        tap(root, root.getWidth() / 2f, root.getHeight() / 4f);  // the video above the jog dial
        assertEquals(View.GONE, p.mPlayControl.getVisibility());
        tap(root, root.getWidth() / 2f, root.getHeight() / 4f);
        assertEquals(View.VISIBLE, p.mPlayControl.getVisibility());
    }

    @Test
    public void speedAndSeekChangeCore() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        BKCore core = p.getBKCore(0);
        click(p, R.id.btnPause);
        // Speeds are checked while paused: up to 0.1, then SpeedUp2 to 0.2, then SpeedDown back to
        // 0.1.
        click(p, R.id.btnSpeedUp);
        assertEquals(0.1f, core.getPlaySpeed(), 0.001f);
        click(p, R.id.btnSpeedUp2);
        assertEquals(0.2f, core.getPlaySpeed(), 0.001f);
        click(p, R.id.btnSpeedDown);
        assertEquals(0.1f, core.getPlaySpeed(), 0.001f);
        click(p, R.id.btnPause);
        // From 200 ms, the forward jump must end near 1000 (the clip's end) and the back jump near
        // 0, each within 150 ms.
        core.seekTime(200);
        click(p, R.id.btnMoveFoward3);
        assertEquals(1000, core.getCurrentTime(), 150);
        click(p, R.id.btnMoveBack3);
        assertEquals(0, core.getCurrentTime(), 150);
    }

    @Test
    public void sectionRepeatSetsReplay() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        BKCore core = p.getBKCore(0);
        click(p, R.id.btnModeSectionRepeat);
        click(p, R.id.btnPause);
        // Marking at 200 ms and then at 600 ms must start section play, with replay type 1 at
        // normal speed.
        core.seekTime(200);
        click(p, R.id.btnSectionrepeatMake);
        core.seekTime(600);
        click(p, R.id.btnSectionrepeatMake);
        assertEquals(BKVideoBaseActivity.VIDEO_MODE_SECTION_PLAYING, p.getPlayMode());
        assertEquals(1, core.getSectionReplayType());
        assertEquals(1f, core.getPlaySpeed(), 0.001f);
    }

    @Test
    public void bookmarkPanelAddsToDb() throws Exception {
        // Registers the clip in TB_FILE_INFO so that bookmarks have a file row to refer to.
        BKFileFinderAdaptor.addSingleItem(clip.getParent(), clip.getPath(), clip.length());
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeBookmark);
        click(p, R.id.btnBookmarkAdd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("top");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery("select description from TB_BOOKMARK", null);
        assertTrue(c.moveToFirst());
        assertEquals("top", c.getString(0));
        c.close();
        assertEquals(1, ((ListView) p.findViewById(R.id.bmlistview)).getAdapter().getCount());
        // opening another file in the player hands it to the bookmark panel
        File other = new File(Environment.getExternalStorageDirectory(), "movies/clip2.mp4");
        other.getParentFile().mkdirs();
        Files.copy(clip.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        click(p, R.id.btnModeOpenfolder);
        // The popup's content holds the RecyclerView as its first child.
        RecyclerView list = (RecyclerView) ((ViewGroup) main.mPopupDialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(idleUntil(() -> list.getChildCount() > 0));
        // The first row is a folder. Clicking it switches the adaptor out of folder mode, and the
        // first file row is then clicked.
        list.getChildAt(0).performClick();
        assertTrue(idleUntil(() -> !((BKFileFinderAdaptor) list.getAdapter()).isFolderMode() && list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        assertEquals(other.getPath(), p.strFileURLMain);
        // The bookmark list must now belong to the new file, which has no bookmarks.
        assertEquals(0, ((ListView) p.findViewById(R.id.bmlistview)).getAdapter().getCount());
    }

    @Test
    public void bookmarkRowShowsItsOwnThumbnail() throws Exception {
        BKFileFinderAdaptor.addSingleItem(clip.getParent(), clip.getPath(), clip.length());
        android.database.sqlite.SQLiteDatabase db = BKFileFinderAdaptor.getDB().getWritableDatabase();
        db.execSQL("insert into TB_BOOKMARK (file_key, position) values (99, 5)");  // another file's takes row id 1
        ContentValues cv = new ContentValues();
        cv.put("position", 100);
        cv.put("thumb", BKTools.getByteFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Inserted with no file_key, then tied by the update below to the clip's rec_key. The
        // subquery expects TB_FILE_INFO to hold one row.
        db.insert("TB_BOOKMARK", null, cv);
        db.execSQL("update TB_BOOKMARK set file_key=(select rec_key from TB_FILE_INFO) where position=100");
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeBookmark);
        ListView list = p.findViewById(R.id.bmlistview);
        assertTrue(idleUntil(() -> list.getChildCount() == 1));
        ImageView image = list.getChildAt(0).findViewById(R.id.videoImage);
        // The thumbnail is set asynchronously, so the test polls until a drawable appears.
        assertTrue(idleUntil(() -> image.getDrawable() != null));
    }

    @Test
    public void ghostBrowserTabsBackAndPages() throws Exception {
        // the system makes the fragment anew without arguments
        assertNotNull(new FragmentFactory().instantiate(getClass().getClassLoader(), BKBigfileFragment.class.getName()));
        BKVideoActivity p = (BKVideoActivity) start(null);
        p.popupBigFilelist(null);
        p.getSupportFragmentManager().executePendingTransactions();
        BKBigfileFragment f = (BKBigfileFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        f.mViewPager.setCurrentItem(2, false);  // the third tab, its page not made yet
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) p.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertTrue(f.mCurFragment instanceof BKWebViewFragment);
        // Popping the back stack must remove the browser's page fragments as well.
        p.getSupportFragmentManager().popBackStackImmediate();
        for (Fragment page : p.getSupportFragmentManager().getFragments())
            assertFalse(page instanceof BKWebViewFragment || page instanceof BKFileListFragment);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")  // a phone's screen, as the start command's
    public void jogDialStepsVideo() throws Exception {
        MainActivity.setPref("nevershow_guide02", 1);
        BKVideoActivity p = (BKVideoActivity) start(null);
        BKCore core = p.getBKCore(0);
        click(p, R.id.btnPause);
        core.seekTime(500);
        View root = p.findViewById(R.id.rootview), dial = p.findViewById(R.id.imgJogCtrl);
        // A radius of 0.4 of the width keeps the touches inside the dial's edge.
        float cx = dial.getLeft() + dial.getWidth() / 2f, cy = dial.getTop() + dial.getHeight() / 2f, r = dial.getWidth() * 0.4f;
        long t = SystemClock.uptimeMillis();
        // from the dial's lower edge, just above the play bar, a quarter turn clockwise
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy + r, 0));
        // Moving from the bottom point (cx, cy + r) to the left point (cx - r, cy) is a quarter
        // turn clockwise on screen, where y grows downward.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx - r, cy, 0));
        // Starting from 500 ms, the clockwise turn must step the video forward.
        assertTrue(core.getCurrentTime() > 500);
    }

    @Test
    public void openWithPlayerAddsBookmark() throws Exception {
        MainActivity.g_main = null;  // opened from another app: no main screen, so no list opened the DB
        BKFileFinderAdaptor.mDB = null;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip), main, BKVideoActivity.class);
        // This intent has only the data URI and no "file" extra.
        BKVideoActivity p = Robolectric.buildActivity(BKVideoActivity.class, view).setup().get();
        assertTrue(idleUntil(() -> p.getBKCore(0).getStatus() > 0));
        click(p, R.id.btnModeBookmark);
        click(p, R.id.btnBookmarkAdd);
        // No description is typed, so the bookmark is saved with whatever the dialog holds by
        // default.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery("select count(*) from TB_BOOKMARK", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void recordingNamedAfterSourceOpensItsProperties() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        // Pauses Robolectric's choreographer so frame callbacks do not run on their own during the
        // record and stop clicks.
        ShadowChoreographer.setPaused(true);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(p.mVSurface)).getFakeSurfaceHolder();
        // The surface callbacks are fired by hand, so the renderer has a surface to record from.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        click(p, R.id.btnRecord2);
        // The recording is named after the source, with "_icloo.mp4" added to its base name.
        assertEquals("clip_icloo.mp4", new File(p.mVSurface.getLastEncodeFilename()).getName());
        main.adapter.setFilelistType(1);  // with the list in tag mode too, the new file is found and its properties open
        click(p, R.id.btnRecordStop2);
        p.getSupportFragmentManager().executePendingTransactions();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKFilePropertyFragment);
        // The callbacks are told the surface is gone once the test is done.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
    }

    @Test
    public void drawPanelAddsShape() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeDraw);
        click(p, R.id.btnDrawRectangle);
        assertEquals(1, p.mDrawLayerView.getObjectSize());
        // Undo must remove the rectangle and redo must bring it back.
        click(p, R.id.btnDrawUndo);
        assertEquals(0, p.mDrawLayerView.getObjectSize());
        click(p, R.id.btnDrawRedo);
        assertEquals(1, p.mDrawLayerView.getObjectSize());
        BKObjectItem item = p.mDrawLayerView.getObject(0);
        // clone must carry the closed flag of a freehand path.
        item.pathFreedraw = new android.graphics.Path();
        item.pathFreedraw_closed = true;
        assertTrue(item.clone().pathFreedraw_closed);
    }

    void stroke(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // i = 0 is DOWN, 1 to 5 are MOVEs reaching the end point, and 6 is UP there, with events
        // 20 ms apart.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 5) / 5f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeStrokeIsAnUndoStep() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeDraw);
        click(p, R.id.btnDrawFree);
        stroke(p.mDrawLayerView, 40, 40, 120, 90);
        click(p, R.id.btnDrawFree);
        stroke(p.mDrawLayerView, 60, 120, 200, 60);
        click(p, R.id.btnDrawUndo);  // takes back the second stroke only
        assertNotNull(p.mDrawLayerView.getObject(0).pathFreedraw);
    }

    @Test
    public void mosaicMaskFollowsMovedVideo() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeDraw);
        click(p, R.id.btnDrawMosaic);
        p.mVSurface.setDrawOffset(0, 0.25f, 0f);  // the video moved right, partly off the view
        Bitmap mask = p.mDrawLayerView.saveToBitmap(1);
        // The mask must keep the captured frame's size even when the video is moved partly off the
        // view.
        assertEquals(p.mVSurface.getCapturedWidth(), mask.getWidth());
        assertEquals(p.mVSurface.getCapturedHeight(), mask.getHeight());
    }

    @Test
    public void textItemDrawsOnceInsideItsBox() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // Laid out at 320x200 so the item has a parent with a size.
        root.layout(0, 0, 320, 200);
        BKObjectItem item = new BKObjectItem(root, 0, BKObjectItem.BKOBJ_SHAPE_DRAWTEXT);
        item.strText = "WW";
        item.nTextAlign = 2;  // right
        item.nTextType = 1;   // filled background
        item.fShapeAlpha = 0.5f;
        List<Float> textX = new ArrayList<>();
        List<Rect> boxes = new ArrayList<>();
        // The Canvas overrides record the text x positions and the boxes instead of drawing them.
        item.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { textX.add(x); }
            @Override public void drawRect(Rect r, Paint paint) { boxes.add(new Rect(r)); }
        }, false, false);
        assertEquals(1, boxes.size());  // the translucent background is drawn once, as is the text
        assertEquals(1, textX.size());
        assertEquals(boxes.get(0).right, textX.get(0), 0.5f);  // right-aligned at the box's right edge
    }

    @Test
    public void playControlTimerStopsWithPlayer() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        // Private fields are read by reflection to reach the position-update handler and its
        // runnable.
        Field h = BKPlayControl.class.getDeclaredField("mHandlerUpdatePos");
        Field r = BKPlayControl.class.getDeclaredField("updateTimerThread");
        h.setAccessible(true);
        r.setAccessible(true);
        Handler handler = (Handler) h.get(p.mPlayControl);
        Runnable timer = (Runnable) r.get(p.mPlayControl);
        // The timer is pending while the player runs and must be removed once the player is
        // destroyed.
        assertTrue(handler.hasCallbacks(timer));
        player.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(timer));
    }

    @Test
    public void clearAllDropsMosaicMask() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeDraw);
        click(p, R.id.btnDrawMosaic);
        // Configure slot 2 reads 1 once a mosaic exists and -1 after erase-all is confirmed.
        assertEquals(1, p.mVSurface.getConfigure(2));
        click(p, R.id.btnDrawEraseAll);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, p.mDrawLayerView.getObjectSize());
        assertEquals(-1, p.mVSurface.getConfigure(2));
    }

    @Test
    public void colourPanelSendsValuesToRenderer() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeColor);
        SeekBar red = p.findViewById(R.id.seekbarColor1);
        // A progress of 80 must reach the renderer as 0.8 in color[0], that is, progress / 100.
        shadowOf(red).getOnSeekBarChangeListener().onProgressChanged(red, 80, true);
        shadowOf(Looper.getMainLooper()).idle();
        float[] color = new float[5];
        p.mVSurface.getColor(color);
        assertEquals(0.8f, color[0], 0.001f);
    }

    @Test
    public void ghostPickLoadsBigFrames() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeGhost);
        ViewGroup list = (ViewGroup) ((ViewGroup) main.mPopupDialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(idleUntil(() -> list.getChildCount() > 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with an empty title are skipped, and the first titled row is picked.
            if (((TextView) list.getChildAt(i).findViewById(R.id.videoTitle)).getText().length() > 0) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        BKThumsAdaptor thumbs = (BKThumsAdaptor) ((RecyclerView) p.findViewById(R.id.listGhostThums)).getAdapter();
        assertTrue(thumbs.isLoaded());
        assertTrue(thumbs.getItemCount() > 1);
        assertEquals(BKVideoBaseActivity.VIDEO_MODE_GHOST, p.getPlayMode());
    }

    /** The ghost list reloads off the UI thread, reads the number after a stored "enc:" and is swapped in by the handler. */
    @Test
    public void ghostReloadReadsEncTypeAndSwapsOnUiThread() throws Exception {
        BKFileFinderAdaptor.getDB().getWritableDatabase().execSQL(
                "insert into TB_GHOSTFILE_INFO (foldername, filename, size, minetype) values (?, ?, 1, 'big;enc:2')",
                new Object[]{clip.getParent(), clip.getPath()});
        BKBigFileAdaptor ghosts = new BKBigFileAdaptor(new RecyclerView(main), null);
        // Keeps a reference to the shown list. The reload thread must not replace mDataSet until
        // the handler swaps it on the main looper.
        ArrayList<BKTools.BKMetaData> shown = ghosts.mDataSet;
        Thread reload = new Thread(ghosts::reload);
        reload.start();
        reload.join();
        // After join the old list is still in place; only the idle below swaps the new one in.
        assertSame(shown, ghosts.mDataSet);
        shadowOf(Looper.getMainLooper()).idle();
        BKTools.BKMetaData item = null;
        for (BKTools.BKMetaData m : ghosts.mDataSet)
            if (clip.getPath().equals(m.strFilename)) item = m;
        assertNotNull(item);
        assertEquals(2, item.nEncType);
    }

    /** The server ghost list, filled off the UI thread, is swapped in by the handler; the shown list stays whole until then. */
    @Test
    public void ghostServerListSwapsOnUiThread() throws Exception {
        BKBigFileAdaptor2 ghosts = new BKBigFileAdaptor2(new RecyclerView(main), 1, null);
        BKURLTools.BKDownList list = new BKURLTools.BKDownList();
        list.mList = new ArrayList<>();
        BKURLTools.BKDownItemInfo info = new BKURLTools.BKDownItemInfo();
        info.title = "ghost1";
        info.price = 0;
        list.mList.add(info);
        // The first fill is swapped in by the idle, giving one shown item.
        ghosts.reload_fromData(list);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<BKTools.BKMetaData> shown = ghosts.mDataSet;
        // The same info is added a second time, so the next reload holds two items.
        list.mList.add(info);
        Thread reload = new Thread(() -> ghosts.reload_fromData(list));
        reload.start();
        reload.join();
        assertSame(shown, ghosts.mDataSet);
        // While the reload waits for the main looper, the shown list must keep its single item.
        assertEquals(1, shown.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ghosts.getItemCount());
    }

    @Test
    public void swingSetupHandsFourTimesToMain() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        // Marks the swing tracer as bought, so the click below opens the tracer instead of the buy
        // prompt.
        BKBillingActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_SWINGTRACER, 1);
        // the frame the GL thread would draw over the whole view
        p.mVSurface.measure_draw(new float[]{0, 0, p.mSwingDrawLayerView.getWidth(), p.mSwingDrawLayerView.getHeight()}, new float[4]);
        click(p, R.id.btnModeSwingTracer);
        click(p, R.id.btnPause);
        // Five clicks at 0, 200, 400, 600 and 800 ms. The last time, 800, must appear in
        // editValue4 of the dialog shown afterwards.
        for (int t = 0; t <= 800; t += 200) {
            p.getBKCore(0).seekTime(t);
            click(p, R.id.btnSwingMake);
        }
        // The final click must finish the player.
        assertTrue(p.isFinishing());
        // 900 ms lets delayed work run until the dialog that holds the times appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("800", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editValue4)).getText().toString());
    }

    @Test
    public void deniedSwingTracerOpensPurchasePrompt() throws Exception {
        BKVideoActivity p = (BKVideoActivity) start(null);
        click(p, R.id.btnModeSwingTracer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.notice_buy_swingtrace), ((TextView) dialog.findViewById(R.id.txtDescription)).getText().toString());
    }

    @Test
    public void compareOpensBothFiles() throws Exception {
        File second = new File(clip.getParent(), "clip2.mp4");
        Files.copy(clip.toPath(), second.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BKVideoBaseActivity p = start(second.getPath());
        assertTrue(p.getBKCore(1).getStatus() > 0);
        // Both files must be loaded as textures on the shared surface.
        assertEquals(2, p.mVSurface.getLoadedTextureCount());
        assertNotNull(p.findViewById(R.id.chkJogMain));
    }

    @Test
    public void unreadableFileClosesPlayer() throws Exception {
        // A path that does not exist, so opening it must fail.
        clip = new File(clip.getParent(), "none.mp4");
        BKVideoBaseActivity.StartPlayer(main, clip.getPath(), null, false);
        BKVideoActivity p = Robolectric.buildActivity(BKVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls until the player finishes, then checks the open-error toast.
        assertTrue(idleUntil(p::isFinishing));
        assertEquals(p.getString(R.string.error_open_video), ShadowToast.getTextOfLatestToast());
    }
}
