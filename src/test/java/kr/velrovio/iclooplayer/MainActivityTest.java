/*
 * Robolectric tests drive the main screen through its own views and then check the files,
 * preferences and database tables the app keeps behind it. setUp drops any cached file database,
 * prepares the shared test environment and writes one video file into the movies folder. Each test
 * then opens the screen (most through openFolder), clicks views, and calls settle so that work
 * posted from background threads reaches the UI before anything is asserted. texts flattens a view
 * tree into its visible strings, so most list checks work by matching text rather than by
 * position.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLLinkAdaptor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs: the list, settings, the property panel, compare, the swing-trace message. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The file written by setUp for each test; later tests compare paths and renamed names against
     * it.
     */
    File video;

    @Before
    public void setUp() throws Exception {
        // Cleared before the environment is set up so that no database handle cached in a static
        // field from an earlier test is reused.
        BKFileFinderAdaptor.mDB = null;
        TestEnv.setUp();
        video = putVideo("swing1.mp4");
    }

    /**
     * Writes 1024 zero bytes under external storage in a folder named movies. The content is not a
     * playable video; it only has to exist where the file scan looks.
     */
    static File putVideo(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "movies");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1024]);
        }
        return f;
    }

    /**
     * Twenty rounds of a 50 ms sleep followed by draining the main looper, about one second in
     * all. This gives background threads time to post their results and lets those posts run
     * before the test asserts.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first walk that adds the text of every TextView, and of any subclass such as EditText,
     * in the order the children appear.
     */
    static void texts(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    /** The main screen showing the files of the folder that holds the test video. */
    MainActivity openFolder() throws Exception {
        // In folder mode the list must show the movies folder. The click goes to the first child,
        // so this only opens the folder while movies is the first entry.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(texts(main.mListView).contains("movies"));
        main.mListView.getChildAt(0).performClick();
        settle();
        return main;
    }

    @Test
    public void listShowsFilePutIntoStorage() throws Exception {
        MainActivity main = openFolder();
        assertTrue(texts(main.mListView).contains("swing1.mp4"));
        TextView resolution = main.mListView.getChildAt(0).findViewById(R.id.videoResolution);
        // Checks that the resolution line has not been collapsed: its height must be at least the
        // height of one line of text.
        assertTrue(resolution.getHeight() >= resolution.getLineHeight());
        main.onBackPressed();
        settle();
        // Pressing Back from inside a folder returns the adapter to folder mode rather than
        // closing the screen.
        assertTrue(main.adapter.isFolderMode());
    }

    @Test
    public void settingsWritePrefsAndListFollows() throws Exception {
        MainActivity main = openFolder();
        // The grid starts with two columns when no view preference has been stored.
        assertEquals(2, ((GridLayoutManager) main.mListView.getLayoutManager()).getSpanCount());
        main.findViewById(R.id.btnMainSettings).performClick();
        settle();
        main.findViewById(R.id.btnFileviewList).performClick();
        main.findViewById(R.id.setting_icon01).performClick();
        settle();
        // Choosing the list layout and confirming stores 0 under view_option; the second argument
        // is the default returned when nothing is stored.
        assertEquals(0, MainActivity.getPref("view_option", 2));
        assertEquals(0, MainActivity.getSettingInfo(11));
        // The list then redraws with a single column and still shows the same file.
        assertEquals(1, ((GridLayoutManager) main.mListView.getLayoutManager()).getSpanCount());
        assertTrue(texts(main.mListView).contains("swing1.mp4"));
    }

    @Test
    public void propertyPanelRenamesTagsAndDeletes() throws Exception {
        MainActivity main = openFolder();
        main.mListView.getChildAt(0).findViewById(R.id.btnFileprop).performClick();
        settle();
        ((EditText) main.findViewById(R.id.txtFilename)).setText("Swing's");
        ((EditText) main.findViewById(R.id.txtTag1)).setText("golf");
        ((EditText) main.findViewById(R.id.txtTag2)).setText("tagname");
        // an onStop renames; the panel then shows the new name
        BKFilePropertyFragment frag = (BKFilePropertyFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Calling these two directly stands in for the panel's own lifecycle, so the typed name is
        // kept in the field before Save is pressed.
        frag.updateFileinfo();
        frag.updateData();
        assertEquals("Swing's", ((EditText) main.findViewById(R.id.txtFilename)).getText().toString());
        // Save stores and closes the panel
        main.findViewById(R.id.btnSave).performClick();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        // The apostrophe in the new name checks that renaming and the later SQL lookups survive
        // quoting; the .mp4 extension is kept from the old name.
        File renamed = new File(video.getParent(), "Swing's.mp4");
        assertTrue(renamed.exists());
        assertTrue(texts(main.mListView).contains("Swing's.mp4"));
        Cursor c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery(
                "select tags from TB_FILE_INFO where filename=?", new String[]{renamed.getPath()});
        assertTrue(c.moveToFirst());
        // The stored tag string joins the two typed tags with # separators, exactly as asserted
        // here.
        assertEquals("#golf#tagname##", c.getString(0));
        c.close();
        // a tag spelt like a column is still added to the tag list
        c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery("select count(*) from TB_HASHTAG_LIST where tagname='tagname'", null);
        c.moveToFirst();
        // Exactly one row, so the tag was stored once and its spelling did not clash with the
        // column name in the query.
        assertEquals(1, c.getInt(0));
        c.close();

        // Adds a bookmark for every file row, so the final count also shows that deleting a file
        // removes its bookmarks.
        BKFileFinderAdaptor.getDB().getWritableDatabase().execSQL(
                "insert into TB_BOOKMARK (file_key, position) select rec_key, 100 from TB_FILE_INFO");
        main.mListView.getChildAt(0).findViewById(R.id.btnFileprop).performClick();
        settle();
        main.findViewById(R.id.btnDelete).performClick();
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(renamed.exists());
        assertEquals(0, main.adapter.getItemCount());
        c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery(
                "select (select count(*) from TB_FILE_INFO) + (select count(*) from TB_BOOKMARK)", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void tagListsShowWhatTheyCount() throws Exception {
        MainActivity main = openFolder();
        // a folder the scan does not list, filled out of name order
        File dir = new File(main.getFilesDir(), "x");
        dir.mkdirs();
        for (String name : new String[]{"z.mp4", "a.mp4"}) {
            new File(dir, name).createNewFile();
            BKFileFinderAdaptor.addSingleItem(dir.getPath(), dir + "/" + name, 1);
        }
        // Clears the tags of every row, including swing1.mp4 from setUp.
        BKFileFinderAdaptor.getDB().getWritableDatabase().execSQL("update TB_FILE_INFO set tags='####'");
        main.adapter.setFilelistType(1);
        // With list type 1 the first folder entry counts three files: swing1.mp4 plus the two
        // added here.
        assertEquals(3, main.adapter.setFolder().get(0).nFileCountInFolder);
        // All three files have empty tags, so TAG_EMPTY returns three.
        assertEquals(3, main.adapter.setPath(BKFileFinderAdaptor.TAG_EMPTY).size());

        BKFileFinderAdaptor.getDB().getWritableDatabase().execSQL("update TB_FILE_INFO set tags='#golf###' where foldername='" + dir + "'");
        // Sort column 1 in ascending order must put a.mp4 before z.mp4 even though z.mp4 was added
        // first.
        MainActivity.setPref("view_sortcolumn", 1);
        MainActivity.setPref("view_sortasc", 1);
        ArrayList<BKTools.BKMetaData> files = main.adapter.setPath("golf");
        assertEquals(dir + "/a.mp4", files.get(0).strFilename);
        assertEquals(dir + "/z.mp4", files.get(1).strFilename);
    }

    /** A background rescan hands its new list to the UI thread; the shown list stays whole until then. */
    @Test
    public void rescanSwapsListOnUiThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Keeps a reference to the list the adapter is showing, so the test can tell whether the
        // reload changed it in place.
        ArrayList<BKTools.BKMetaData> shown = main.adapter.mDataSet;
        int before = shown.size();
        putVideo("swing2.mp4");
        Thread scan = new Thread(main.adapter::reload);
        scan.start();
        scan.join();
        // After the background reload has fully finished, the adapter still holds the same list
        // with the same size; the new list is only installed once the main looper runs.
        assertSame(shown, main.adapter.mDataSet);
        assertEquals(before, shown.size());
        settle();
        // After settling, the list shows the text "2", expected to reflect the two videos now in
        // the folder.
        assertTrue(texts(main.mListView).contains("2"));
    }

    /** A link list reloaded off the UI thread is swapped in by the handler; the shown list stays whole until then. */
    @Test
    public void linkReloadSwapsListOnUiThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMainLink).performClick();
        BKURLLinkAdaptor links = (BKURLLinkAdaptor) ((RecyclerView) main.mPopupDialog.findViewById(R.id.listURLLink)).getAdapter();
        links.addLink("https://video.example/a", "a");
        settle();
        ArrayList<BKTools.BKMetaData> shown = links.mDataSet;
        assertEquals(1, shown.size());
        // The static call stores the second link without going through this adapter, so only
        // reload can bring it into view.
        BKURLLinkAdaptor.addsLink("https://video.example/b", "b");
        Thread reload = new Thread(links::reload);
        reload.start();
        reload.join();
        assertSame(shown, links.mDataSet);
        assertEquals(1, shown.size());
        settle();
        assertEquals(2, links.getItemCount());
    }

    @Test
    public void dbListTitlesTaggedFilesByName() throws Exception {
        MainActivity main = openFolder();
        BKFileFinderAdaptor.getDB().getWritableDatabase().execSQL("update TB_FILE_INFO set tags='#golf###'");
        // Cleared for the same reason as in setUp, but for the list's own cached database.
        BKDBList.mDB = null;
        BKDBList list = new BKDBList(main);
        main.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.initListLayout(1);
        list.setPath("golf");
        settle();
        // The title shows the bare file name of the tagged file, not its full path.
        assertEquals("swing1.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.videoTitle)).getText().toString());
    }

    @Test
    public void twoPickedFilesStartComparePlayer() throws Exception {
        File second = putVideo("swing3.mp4");
        MainActivity main = openFolder();
        // Compare mode turns the next two item clicks into picks; the second pick starts the
        // compare player.
        main.findViewById(R.id.btnMainCompare).performClick();
        main.mListView.getChildAt(0).performClick();
        main.mListView.getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BKVideoCompareActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<String> files = new ArrayList<>();
        files.add(started.getStringExtra("file"));
        files.add(started.getStringExtra("file2"));
        // The order of the two extras is not fixed, so both paths are checked by membership.
        assertTrue(files.contains(video.getPath()));
        assertTrue(files.contains(second.getPath()));
    }

    @Test
    public void typedLinkPlaysServedVideoAndIsListed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMainLink).performClick();
        View popup = main.mPopupDialog.getWindow().getDecorView();
        popup.findViewById(R.id.btnURLLinkPlay).performClick();
        settle();
        // Pressing Play with an empty field starts nothing and shows only the empty-link toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.main_link_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) popup.findViewById(R.id.txtURLLink)).setText("https://video.example/watch?v=swing01");
        popup.findViewById(R.id.btnURLLinkPlay).performClick();
        // Waits until the play click has started an activity, which may happen only after
        // background work.
        assertTrue(TestEnv.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        BKVideoActivity p = Robolectric.buildActivity(BKVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Builds the started player from the same Intent and waits until its first core reports a
        // status above zero.
        assertTrue(TestEnv.idleUntil(() -> p.getBKCore(0).getStatus() > 0));
        settle();
        // The duration label must match the time string the player builds for 1000 ms.
        assertEquals(BKTools.getStringFromTime(1000, true), ((TextView) p.findViewById(R.id.textDuration)).getText().toString());
        // The played link is added to the popup's list under a title rather than under its URL.
        assertTrue(texts(popup.findViewById(R.id.listURLLink)).contains("Sample swing 1"));
    }

    @Test
    public void message400OpensSwingTraceDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BKVideoBaseActivity.BKVideoPoseSet set = new BKVideoBaseActivity.BKVideoPoseSet();
        set.strFilename = video.getPath();
        // A message with what set to 400 and a pose set naming the test video as its object.
        main.mHandler.sendMessage(Message.obtain(main.mHandler, 400, set));
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog that opens must contain the btnMake button.
        assertNotNull(dialog.findViewById(R.id.btnMake));
    }
}
