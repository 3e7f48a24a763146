/*
 * Robolectric tests of BKVRenderGL's capture and recording calls. One test uses a view that never
 * gets a surface. It expects capture to report error -1 at once, and recording calls to be refused
 * or to have no effect. The other tests give the view Robolectric's fake surface through
 * giveSurface and drive a frame by hand. They check for a capture bitmap of the view's size, and
 * for a full start, pause, resume and stop of a recording.
 */
package kr.velrovio.BKEncorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.File;

import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.iclooplayer.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The player's surface, BKVRenderGL, without a surface and with Robolectric's fake one. */
@RunWith(RobolectricTestRunner.class)
public class BKGLSurfaceViewCapturableTest {

    @Test
    public void withoutSurfaceCaptureFailsAndRecordIsRefused() {
        BKVRenderGL view = new BKVRenderGL(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener write a result. The assert right after
        // setCapture expects onError to have run synchronously with -1.
        final int[] error = {0};
        view.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
            public void onComplete(Bitmap bmp) { error[0] = 1; }
            public void onError(int nErrorCode) { error[0] = nErrorCode; }
        });
        assertEquals(-1, error[0]);

        // Without a surface there is no render thread. The recording calls below must not throw in
        // that state, and must leave isRecord, isPauseRecord and the last filename unset.
        assertNull(view.mRenderThread);
        assertFalse(view.startRecord(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp4").getPath(), 1280, 720, false));
        assertFalse(view.isRecord());
        view.pauseRecord(true);
        assertFalse(view.isPauseRecord());
        view.stopRecord();
        assertNull(view.getLastEncodeFilename());
    }

    /** Lays the view out and hands it Robolectric's fake surface, which starts the render thread. */
    private static ShadowSurfaceView.FakeSurfaceHolder giveSurface(BKVRenderGL view) {
        ShadowChoreographer.setPaused(true);	// frames run only when a test calls doFrame
        view.layout(0, 0, 320, 240);	// onRenderCreate reads the view size, as after a real layout
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated, as the system would call it when the
        // surface appears, before the size change is emitted.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(1, 320, 240);
        assertNotNull(view.mRenderThread);
        return holder;
    }

    @Test
    public void captureWithSurfaceGivesViewSizedBitmap() throws Exception {
        BKVRenderGL view = new BKVRenderGL(RuntimeEnvironment.getApplication());
        ShadowSurfaceView.FakeSurfaceHolder holder = giveSurface(view);
        final Bitmap[] got = {null};
        view.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
            public void onComplete(Bitmap bmp) { got[0] = bmp; }
            public void onError(int nErrorCode) {}
        });
        // The Choreographer is paused, so this manual frame is what renders and triggers the
        // capture. idleUntil then runs loopers until the listener has fired.
        view.doFrame(0);
        TestEnv.idleUntil(() -> got[0] != null);
        assertNotNull(got[0]);
        // The bitmap matches the 320x240 layout set in giveSurface.
        assertEquals(320, got[0].getWidth());
        assertEquals(240, got[0].getHeight());
        // Destroying the surface lets the render thread stop before the test ends.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
    }

    @Test
    public void recordStartPauseResumeStop() {
        BKVRenderGL view = new BKVRenderGL(RuntimeEnvironment.getApplication());
        ShadowSurfaceView.FakeSurfaceHolder holder = giveSurface(view);

        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4").getPath();
        assertTrue(view.startRecord(path, 1280, 720, false));
        assertTrue(view.isRecord());
        // A second start while a recording is running is refused.
        assertFalse(view.startRecord(path, 1280, 720, false));
        view.pauseRecord(true);
        assertTrue(view.isPauseRecord());
        view.pauseRecord(false);
        assertFalse(view.isPauseRecord());
        view.stopRecord();
        assertFalse(view.isRecord());
        assertEquals(path, view.getLastEncodeFilename());
        // The file must exist right after stopRecord, so the recording has to be written out
        // before stopRecord returns.
        assertTrue(new File(path).exists());

        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        // After surfaceDestroyed, the view has cleared its render thread.
        assertNull(view.mRenderThread);
    }
}
