/*
 * Runs media reading, thumbnail extraction, the big-file frame list and the swing trace dialog
 * through the Java classes the app uses, on a 1 s clip copied from test resources. copy writes
 * each input into the app's files dir with REPLACE_EXISTING, so every test starts from a fresh
 * copy whatever ran before. The dialog test builds MainActivity, opens popup_makePoseTracer, polls
 * until its fields are filled, presses make and checks the written file.
 */
package kr.velrovio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kr.velrovio.iclooplayer.TestEnv.idleUntil;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kr.velrovio.iclooplayer.BKVideoBaseActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The native stand-ins through the Java classes, as the app calls them, on a 1 s 160x120 clip. */
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {

    /**
     * Files under getFilesDir with a fixed name; a second copy with the same name replaces the
     * first.
     */
    private static File copy(InputStream in, String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    private static File clip() throws Exception {
        return copy(NativeJobsTest.class.getResourceAsStream("/native/clip.mp4"), "clip.mp4");
    }

    @Test
    public void getMediadataReadsDurationAndSize() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BKTools.BKMetaData m = BKTools.getMediadata(ctx, clip().getPath());
        // The test expects nProcess 1 for a readable file, and 2 for the missing file checked
        // further down.
        assertEquals(1, m.nProcess);
        // 1000 ms matches the 1 s clip, and 160x120 matches its frame size.
        assertEquals(1000, m.lDuration);
        assertEquals(160, m.lVideoWidth);
        assertEquals(120, m.lVideoHeight);

        assertEquals(2, BKTools.getMediadata(ctx, new File(ctx.getFilesDir(), "none.mp4").getPath()).nProcess);
        Bitmap thumb = new BKCore().extractThumbnailBitmap(clip().getPath(), "");
        assertEquals(160, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
    }

    @Test
    public void bigSampleOpensWithItsFrames() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The raw default01 resource is copied out under a .big name, because setImageList takes a
        // path.
        File big = copy(ctx.getResources().openRawResource(R.raw.default01), "default01.big");
        BKThumsAdaptor adaptor = new BKThumsAdaptor(ctx, null, null);
        adaptor.setImageList(big.getPath());
        assertTrue(adaptor.isLoaded());
        // Eight frames, so 7 is the last index. Each item is a byte array that BitmapFactory can
        // decode, here to 180x320.
        assertEquals(8, adaptor.getItemCount());
        byte[] frame = adaptor.getItem(7);
        Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        assertEquals(180, bmp.getWidth());
        assertEquals(320, bmp.getHeight());

        // A null path must unload the list.
        adaptor.setImageList(null);
        assertFalse(adaptor.isLoaded());
    }

    @Test
    public void swingTraceDialogGetsParametersAndWritesOutput() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String src = clip().getPath();
        // The output path is worked out before the dialog runs, so the file can be checked after
        // it closes.
        File out = new File(BKTools.getPoseFilename(main, src));
        // Going by the comment below, section 1 runs from 0 to 300 ms, which at 10 frames/s is 3
        // frames.
        BKVideoBaseActivity.popup_makePoseTracer(main, src, null, 0, 300, 600, 1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // idleUntil keeps running the looper until the make button is enabled, that is, until the
        // dialog has worked out its parameters.
        assertTrue(idleUntil(() -> dialog.findViewById(R.id.btnMake).isEnabled()));
        // 10 frames/s: section 1 is 3 frames, so a sample every frame and a reference every 2.
        assertEquals("1", ((EditText) dialog.findViewById(R.id.editSR01)).getText().toString());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.editRI01)).getText().toString());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.editRI03)).getText().toString());

        dialog.findViewById(R.id.btnMake).performClick();
        // Making the file closes the dialog. The output must exist and be exactly as long as the
        // source clip.
        assertTrue(idleUntil(() -> !dialog.isShowing()));
        assertTrue(out.exists());
        assertEquals(new File(src).length(), out.length());
    }
}
