package kr.velrovio.iclooplayer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's server jobs against the in-process server stand-in, reached through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /** MainActivity after its device-info check (started by onResume) has finished. */
    MainActivity startMain() throws Exception {
        BKFileFinderAdaptor.mDB = null;
        TestEnv.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the check directly and blocking on get sets the device-info fields before
        // startMain returns. If 20 s pass first, get throws TimeoutException and the test fails.
        main.new CheckRegAsyncTask().execute().get(20, TimeUnit.SECONDS);
        // Runs the callbacks that the task posted to the main looper, such as its onPostExecute.
        // Without this, they would still be queued when the test reads the fields.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void deviceInfoFillsUrls() throws Exception {
        startMain();
        assertTrue(MainActivity.CHECKED_DEVICE_INFO);
        assertEquals("http://service.example/player/ghost_upload.html", MainActivity.mDeviceInfo.ghost_upload_url);
        assertEquals("http://service.example/player/ghost_download.html", MainActivity.mDeviceInfo.ghost_download_url);
        assertEquals(MainActivity.mDeviceInfo.ghost_download_url, MainActivity.strGhostDownloadURL);
        assertEquals("http://parser.example:5080/parse_full.php", MainActivity.mDeviceInfo.streamparse_url_new);
    }

    @Test
    public void featureDateNeverUnlocks() throws Exception {
        MainActivity main = startMain();
        // Asks the server directly, with an auth body holding only uuid and package.
        // makeAuthResult unwraps the encoded reply into JSON text.
        String reply = BKTools.makeAuthResult(BKTools.requestURL("http://service.example/player/get_device_info2.html",
                "authinfo=" + BKTools.makeAuthString(main, "{ \"uuid\":\"t\", \"package\":\"p\" }")));
        JSONObject features = new JSONObject(reply).getJSONObject("feature_info");
        // Every feature date in the reply must fail checkExpireDate. After that, none of the
        // listed billing items may report as usable.
        for (Iterator<String> it = features.keys(); it.hasNext(); )
            assertFalse(BKTools.checkExpireDate(features.getString(it.next())));
        for (String key : new String[]{BKBillingActivity.ITEM_PREG_BANNER, BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR,
                BKBillingActivity.ITEM_PREG_DRAWTEXT, BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK,
                BKBillingActivity.ITEM_PREG_REMOVE_RECTIMELIMIT, BKBillingActivity.ITEM_PREG_RECFHD,
                BKBillingActivity.ITEM_PREG_SWINGTRACER, BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD,
                BKBillingActivity.ITEM_PREG_REMOVE_REWARDADS})
            assertFalse(key, BKBillingActivity.isCanUses(key));
    }

    @Test
    public void uploadMakesOfferedGhost() throws Exception {
        startMain();
        BKVideoActivity player = Robolectric.buildActivity(BKVideoActivity.class).get();
        player.strFileTitle = "upload test";
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        String jpg = BKTools.getPrivatePath(player.getApplicationContext()) + "/croptemp.jpg";
        assertTrue(BKTools.saveBitmap(bmp, jpg));

        // A result of 0 means the ghost was made. The page check below expects the price '50',
        // which the server gives to a request of type 1.
        assertEquals(0, player.reqMakeGhost(1, jpg));
        String page = BKURLTools.requestURL(MainActivity.mDeviceInfo.ghost_download_url);
        // The page writes each ghost as onclickDownload(url, title, price), so the title and the
        // price close the call.
        assertTrue(page, page.contains("'upload test', '50')"));
    }

    @Test
    public void downloadLandsInGhostList() throws Exception {
        startMain();
        String page = BKURLTools.requestURL(MainActivity.mDeviceInfo.ghost_download_url);
        // Matches the first ghost priced 0 on the page. Group 1 is its file URL, group 2 its title
        // and group 3 the price.
        Matcher m = Pattern.compile("onclickDownload\\('([^']*)', '([^']*)', '(0)'\\)").matcher(page);
        assertTrue(page, m.find());

        // Calls the page's download handler directly, with the same three arguments the page
        // button passes.
        new BKJavaInterface(null).onclickDownload(m.group(1), m.group(2), m.group(3));
        shadowOf(Looper.getMainLooper()).idle();
        // Reduces the URL to the bare file name, for example .../ghosts/a/ghostx.big gives ghostx,
        // to match the stored path.
        String name = m.group(1).replaceAll(".*/", "").replace(".big", "");
        // The row may appear only later, so this polls up to 100 times at 100 ms, about 10 s,
        // before the final assertion.
        for (int i = 0; i < 100 && ghostRows(name) == 0; i++) Thread.sleep(100);
        assertEquals(1, ghostRows(name));
    }

    static int ghostRows(String name) {
        // The % wildcards allow any folder before /proswing/ and any characters between the name
        // and .big. The try block closes the cursor.
        try (Cursor c = BKFileFinderAdaptor.getDB().getReadableDatabase().rawQuery(
                "select count(*) from TB_GHOSTFILE_INFO where filename like ?", new String[]{"%/proswing/" + name + "%.big"})) {
            // count(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
