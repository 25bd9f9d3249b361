package com.dormerio.edifierdances.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dormerio.edifierdances.R;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app under Robolectric, as a phone would: it starts the manifest's
 * launcher activity, lets the main looper and the clock run while background threads (the network)
 * answer, starts each activity the app starts and closes each one it finishes, taps views, and
 * shows the screen (texts, PNG). Intents that no activity of the app takes (system settings, other
 * apps) are kept in {@link #outside}. Enqueued background work runs as the system would run it ({@link Jobs}).
 */
public class Phone {
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Starts the activity that the manifest names as MAIN/LAUNCHER and runs for a moment. The
     * manifest's permissions are granted, as by a user who taps Allow.
     */
    public Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = pm.getLaunchIntentForPackage(pkg);
        open(launcher);
        run(300);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper and the clock for about ms milliseconds of real time, following activities. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Runs until the top activity is of the given class, at most ms; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> type, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(top()) && System.currentTimeMillis() < end) run(50);
        return type.isInstance(top()) ? (T) top() : null;
    }

    /** Taps the view with this id in the top activity's window and lets the app react. */
    public void tap(int id) {
        View v = top().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        v.performClick();
        run(100);
    }

    /** Taps tab i of the main screen's bottom bar (its second child is the row of tabs). */
    public void tab(int i) {
        ViewGroup bar = top().getWindow().getDecorView().findViewById(R.id.navigationBar);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(i).performClick();
        run(200);
    }

    private void follow() {
        Jobs.run();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null && next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()) == null
                    || next.getComponent() != null && !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(next);
            } else {
                open(next);
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            outside.add(intent);
        }
    }

    /** Closes every activity, as when the app's task goes away, so none of them hears later events. */
    public void close() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    /** The texts of the visible text views on the top activity's window, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the top activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
