/*
 * Runs the whole app in one Robolectric test as a scripted session. launch copies the requested
 * files into external storage and starts either the launcher activity or a VIEW intent. It then
 * replays app.steps, prints the view tree of the showing dialog or activity, and saves a PNG of
 * it. A stack of ActivityControllers mirrors the back stack, with current as its top activity.
 * settle runs after every start and every step: it answers permission requests, pushes started
 * activities, pops finished ones and prints toasts not yet printed. Views are found by resource id
 * name, first in the newest dialog owned by current and then in the activity's window.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, outside `mvn test` (see README):
 *   mvn -q test-compile exec:exec@run-app [-Dapp.file=[FOLDER=]PATH,...] [-Dapp.open=PATH] [-Dapp.deny=true]
 *       [-Dapp.steps=STEP,STEP...]
 * app.file puts files into the phone's storage (its root, or FOLDER there) before the start; app.open opens a video
 * with the app as another app's "open with" does; steps are click:ID[@n] (the n-th view with that id; in a
 * ListView row, the list's item click), longclick:ID[@n], type:ID=TEXT (type:=TEXT: the showing dialog's text
 * field), answer:BUTTON (the showing dialog's button, by its text or positive/negative/neutral), back,
 * drag:ID=x1,y1,x2,y2 (one finger, in the view's own pixels), wait:MS and rotate. The permissions the splash asks
 * for are granted as a user taps Allow (Deny with app.deny), and each activity that is started is followed, back to
 * the one below when it finishes. Prints each toast after the step that showed it, then the view tree, and writes
 * target/screenshot.png.
 * (Its name does not match surefire's *Test patterns, so `mvn test` does not run it.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * The activity on top of stack; every step handler and helper acts on it.
     */
    private Activity current;
    /**
     * The newest controller is on top: pushed when an activity starts, popped when it finishes
     * with another below it.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * The request already answered, compared by identity, because getLastRequestedPermission keeps
     * returning it until a new request is made.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * How many shown toasts are already printed, so each toast is printed once across settle
     * calls.
     */
    private int toastsPrinted;

    public static void main(String[] args) {
        // Failure traces go to stderr; the exit code is 0 only when launch passed.
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        TestEnv.setUp();
        // Entries are comma-separated. The empty default gives one empty entry, which is skipped.
        for (String file : System.getProperty("app.file", "").split(",")) {
            if (file.isEmpty()) continue;
            // With limit 2, "clips=/tmp/a.mp4" gives folder "clips" and source /tmp/a.mp4, while
            // "/tmp/a.mp4" gives one part and the storage root. The last element is always the
            // source.
            String[] at = file.split("=", 2);
            File src = new File(at[at.length - 1]);
            File dir = at.length > 1 ? new File(Environment.getExternalStorageDirectory(), at[0]) : Environment.getExternalStorageDirectory();
            dir.mkdirs();
            File dest = new File(dir, src.getName());
            // Files.copy with no options throws if the destination already exists.
            Files.copy(src.toPath(), dest.toPath());
            System.out.println("put " + dest);
        }
        String open = System.getProperty("app.open", "");
        if (!open.isEmpty()) {
            // The package is set, so only this app's activities can resolve the intent.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open)), "video/*")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(view);
        } else {
            start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        }
        // steps are split at the commas that begin a step, so that drag's numbers keep theirs
        for (String step : System.getProperty("app.steps", "").split(",(?=(click|longclick|type|answer|back|drag|wait|rotate)(:|,|$))")) {
            if (step.isEmpty()) continue;
            // Once the last activity is destroyed, no later step can run against it.
            if (current.isDestroyed()) {
                System.out.println("the app is closed: " + step + " and the steps after it are not run");
                break;
            }
            // Limit 2 keeps any ':' inside typed text.
            String[] kv = step.split(":", 2);
            if (kv[0].equals("click") || kv[0].equals("longclick")) {
                System.out.println(step + " -> " + tap(view(kv[1]), kv[0].equals("longclick")));
            } else if (kv[0].equals("type")) {
                // "type:=hello" leaves it[0] empty, so the text goes to the showing dialog's first
                // field.
                String[] it = kv[1].split("=", 2);
                ((TextView) (it[0].isEmpty() ? dialogField() : view(it[0]))).setText(it[1]);
            } else if (kv[0].equals("answer")) {
                answer(kv[1]);
            } else if (kv[0].equals("back")) {
                Dialog dialog = shownDialog();
                if (dialog != null) dialog.onBackPressed();
                else current.onBackPressed();
                System.out.println("back");
            } else if (kv[0].equals("drag")) {
                String[] it = kv[1].split("=", 2);
                String[] xy = it[1].split(",");
                drag(view(it[0]), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[2]), Float.parseFloat(xy[3]));
            } else if (kv[0].equals("wait")) {
                // wait:120 sleeps 50, 50 and 20 ms of real time and advances the looper by the
                // same amounts, so background threads and posted work both move on.
                for (long left = Long.parseLong(kv[1]); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                }
            } else if (kv[0].equals("rotate")) {
                // land is true when the screen is not already landscape, so each rotate flips the
                // orientation.
                boolean land = current.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                // configurationChange recreates the activity, so current must be replaced with the
                // new instance.
                current = stack.peek().configurationChange().get();
                System.out.println("rotate " + (land ? "landscape" : "portrait"));
            }
            settle();
        }
        if (current.isDestroyed()) {
            System.out.println("the app is closed: no screen to show");
            return;
        }
        Dialog dialog = shownDialog();
        // A showing dialog is dumped and captured instead of the activity beneath it.
        View root = dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
        dump(root, 0);
        // Math.max(1, ...) because Bitmap.createBitmap rejects a zero width or height, as an
        // unlaid-out root would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The app.shot property overrides the default output path.
        String shot = System.getProperty("app.shot", "target/screenshot.png");
        try (FileOutputStream fos = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + shot);
    }

    /** Starts the activity that the intent resolves to, then follows the app until it rests. */
    private void start(Intent intent) throws Exception {
        // The first match is taken; an intent that resolves to nothing throws here.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("start " + cls.getName());
        // setup takes the activity through create, start and resume before it becomes current.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        current = stack.peek().get();
        settle();
    }

    /** Runs the UI thread for a while; taps Allow on a permission request; follows a started activity; prints new toasts. */
    private void settle() throws Exception {
        // Twenty rounds of 50 ms each. Setting i back to 0 after a start or a finish gives the new
        // top activity a full 20 rounds.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                boolean deny = Boolean.getBoolean("app.deny");
                // Grants only when allowing, so later permission checks agree with the result
                // codes passed on below.
                if (!deny) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                System.out.println((deny ? "deny " : "allow ") + String.join(" ", asked.requestedPermissions));
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            // getNextStartedActivity removes the intent it returns, so each start is followed
            // once.
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents with no component, such as implicit ones to other apps, are not followed.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start " + cls.getName());
                // A finishing activity is destroyed as it is replaced; otherwise it is stopped and
                // kept below the new one.
                if (current.isFinishing()) stack.pop().pause().stop().destroy();
                else stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, next).setup());
                current = stack.peek().get();
                i = 0;
            } else if (current.isFinishing() && stack.size() > 1) {
                System.out.println("finish " + current.getClass().getName());
                stack.pop().pause().stop().destroy();
                // The activity below is restarted and resumed, as when a user comes back to it.
                current = stack.peek().restart().resume().get();
                i = 0;
            } else if (current.isFinishing() && !current.isDestroyed()) {
                System.out.println("finish " + current.getClass().getName() + ": the app is closed");
                stack.peek().pause().stop().destroy();
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            // The text is read from the shadow's "text" field by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
        }
    }

    /** The n-th view (1 = the first, in tree order) with that id, "ID" or "ID@n", in the showing dialog or the activity. */
    private View view(String idName) {
        // "btnPlay@2" gives the id name btnPlay and n = 2.
        String[] at = idName.split("@");
        int id = current.getResources().getIdentifier(at[0], "id", current.getPackageName());
        Dialog dialog = shownDialog();
        List<View> found = new ArrayList<>();
        // The activity window is searched only when the dialog holds no matching view.
        if (dialog != null) find(dialog.getWindow().getDecorView(), id, found);
        if (found.isEmpty()) find(current.getWindow().getDecorView(), id, found);
        int n = at.length > 1 ? Integer.parseInt(at[1]) : 1;
        // find counts only views whose own visibility is VISIBLE, so a visible view inside a
        // hidden parent still counts.
        if (found.size() < n) throw new IllegalStateException("no visible view @id/" + idName);
        return found.get(n - 1);
    }

    /** A tap or long press on the view; it lands on the first clickable view up from it, or as a list's item click. */
    private static boolean tap(View v, boolean longPress) {
        // Climbs to the first clickable (or long-clickable) ancestor, unless it meets a list row
        // first.
        while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                if (!longPress) return list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                // A long press on a row calls the list's listener directly; with no listener it
                // returns false.
                return l != null && l.onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
            }
            v = (View) v.getParent();
        }
        // If no clickable ancestor exists, the click is performed on the root anyway.
        return longPress ? v.performLongClick() : v.performClick();
    }

    /** One finger pressed at (x1, y1) of the view, moved in ten steps of 20 ms, lifted at (x2, y2); through its window. */
    private void drag(View v, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        // The view's window offset turns its own pixels into window coordinates, because the
        // events go in through the window.
        v.getLocationInWindow(at);
        Dialog dialog = shownDialog();
        // The dialog gets the events only when the view lives in the dialog's decor view.
        boolean inDialog = dialog != null && v.getRootView() == dialog.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // i = 0 is DOWN at the start, 1 to 10 are MOVEs that reach the end at 10, and 11 is UP
        // there, since f is capped at 1. With x1 = 0 and x2 = 100, the moves land at 10, 20, ...,
        // 100.
        for (int i = 0; i <= 11; i++) {
            float f = Math.min(i, 10) / 10f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // downTime stays fixed for the whole gesture. The event time comes from the uptime
            // clock, which idleFor advances by 20 ms a step.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x1 + (x2 - x1) * f, at[1] + y1 + (y2 - y1) * f, 0);
            if (inDialog) dialog.dispatchTouchEvent(e);
            else current.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("drag " + x1 + "," + y1 + " -> " + x2 + "," + y2);
    }

    /** The first text field of the showing dialog. */
    private View dialogField() {
        List<View> found = new ArrayList<>();
        // View.NO_ID acts as a wildcard in find, so this collects every visible view in tree
        // order.
        find(shownDialog().getWindow().getDecorView(), View.NO_ID, found);
        for (View v : found) if (v instanceof EditText) return v;
        throw new IllegalStateException("the showing dialog has no text field");
    }

    private static void find(View v, int id, List<View> found) {
        // Only the view's own visibility is checked, not its parents'.
        if ((v.getId() == id || id == View.NO_ID) && v.getVisibility() == View.VISIBLE) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** The newest dialog that shows over the current activity; else null. */
    private Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            // Newest first: the first dialog that is still showing and belongs to current wins.
            if (shown.get(i).isShowing() && c == current) return shown.get(i);
        }
        return null;
    }

    private void answer(String which) {
        Dialog d = shownDialog();
        int[] kinds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] names = {"positive", "negative", "neutral"};
        for (int i = 0; i < kinds.length; i++) {
            // Handles both AppCompat and platform alert dialogs; any other dialog gives no
            // buttons.
            Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(kinds[i])
                    : d instanceof AlertDialog ? ((AlertDialog) d).getButton(kinds[i]) : null;
            // Matches the kind name or, ignoring case, the button's own text.
            if (b != null && (names[i].equals(which) || b.getText().toString().equalsIgnoreCase(which))) {
                System.out.println("answer " + b.getText() + " -> " + b.performClick());
                return;
            }
        }
        // An unmatched answer is only printed; the run goes on.
        System.out.println("answer " + which + ": no such button");
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        // Ids with a zero top byte, such as those from View.generateViewId, are not resource ids
        // and have no entry name.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                // Resources.NotFoundException is a RuntimeException, so an id with no entry is
                // printed in hex.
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
