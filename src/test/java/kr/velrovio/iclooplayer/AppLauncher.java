package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, outside `mvn test` (see README):
 *   mvn -q test-compile exec:exec@run-app [-Dapp.file=PATH] [-Dapp.open=PATH] [-Dapp.steps=STEP,STEP...]
 * app.file puts a file into the phone's storage before the start; app.open opens a video with the app as another
 * app's "open with" does; steps are click:ID[@n] (the n-th view with that id), type:ID=TEXT and
 * answer:BUTTON (the showing dialog's button, by its
 * text or positive/negative/neutral). The permissions the splash asks for are granted as a user taps Allow, and
 * each activity that is started is followed. Prints the view tree, writes target/screenshot.png.
 * (Its name does not match surefire's *Test patterns, so `mvn test` does not run it.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private Activity current;
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        TestEnv.setUp();
        String file = System.getProperty("app.file", "");
        if (!file.isEmpty()) {
            File dest = new File(Environment.getExternalStorageDirectory(), new File(file).getName());
            Files.copy(new File(file).toPath(), dest.toPath());
            System.out.println("put " + dest);
        }
        String open = System.getProperty("app.open", "");
        if (!open.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open)), "video/*")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(view);
        } else {
            start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        }
        for (String step : System.getProperty("app.steps", "").split(",")) {
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            if (kv[0].equals("click")) {
                View v = view(kv[1]);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();  // a tap lands on the row
                System.out.println("click @id/" + kv[1] + " -> " + v.performClick());
            } else if (kv[0].equals("type")) {
                String[] it = kv[1].split("=", 2);
                ((TextView) view(it[0])).setText(it[1]);
            } else if (kv[0].equals("answer")) {
                answer(kv[1]);
            }
            settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
        dump(root, 0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String shot = System.getProperty("app.shot", "target/screenshot.png");
        try (FileOutputStream fos = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + shot);
    }

    /** Starts the activity that the intent resolves to, then follows the app until it rests. */
    private void start(Intent intent) throws Exception {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("start " + cls.getName());
        current = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
    }

    /** Runs the UI thread for a while; taps Allow on a permission request; follows a started activity. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("allow " + String.join(" ", asked.requestedPermissions));
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start " + cls.getName());
                current = Robolectric.buildActivity(cls, next).setup().get();
                i = 0;
            }
        }
    }

    /** The n-th view (1 = the first, in tree order) with that id, "ID" or "ID@n", in the showing dialog or the activity. */
    private View view(String idName) {
        String[] at = idName.split("@");
        int id = current.getResources().getIdentifier(at[0], "id", current.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) find(dialog.getWindow().getDecorView(), id, found);
        if (found.isEmpty()) find(current.getWindow().getDecorView(), id, found);
        return found.get(at.length > 1 ? Integer.parseInt(at[1]) - 1 : 0);
    }

    private static void find(View v, int id, List<View> found) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    private static void answer(String which) {
        Dialog d = ShadowDialog.getLatestDialog();
        int[] kinds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] names = {"positive", "negative", "neutral"};
        for (int i = 0; i < kinds.length; i++) {
            Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(kinds[i])
                    : d instanceof AlertDialog ? ((AlertDialog) d).getButton(kinds[i]) : null;
            if (b != null && (names[i].equals(which) || b.getText().toString().equalsIgnoreCase(which))) {
                System.out.println("answer " + b.getText() + " -> " + b.performClick());
                return;
            }
        }
        System.out.println("answer " + which + ": no such button");
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight())
                .append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " gone" : " hidden").append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
