/*
 * Test support: starts the stand-ins in stubs/, launches MainActivity under Robolectric, lets the
 * main looper run beside the real worker threads, reads what the screen shows and presses keys.
 */
package tv.dramerel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.dramerel.stubs.Stubs;

final class AppRun {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppRun() {
        Stubs.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Started, then signed in with the provider stand-in's demo login, on home. */
    static AppRun signedIn() {
        AppRun app = new AppRun();
        app.click("Sign in with a username instead");
        app.type(app.activity.getWindow().getDecorView(), "demo", "demo");
        app.click("Sign in");
        app.until(15000, () -> MainActivity.HOME.equals(app.activity.screen) && app.screen().contains("All movies"));
        return app;
    }

    /** Fills the text fields under the view, in order. */
    void type(View root, String... texts) {
        java.util.List<View> fields = new java.util.ArrayList<>();
        fieldsIn(root, fields);
        for (int i = 0; i < texts.length; i++) ((EditText) fields.get(i)).setText(texts[i]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fieldsIn(View view, java.util.List<View> out) {
        if (view instanceof EditText) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fieldsIn(((ViewGroup) view).getChildAt(i), out);
    }

    View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new View(activity) : dialog.getWindow().getDecorView();
    }

    /** Waits until the open dialog shows the text. */
    boolean dialogShows(String text) {
        return until(15000, () -> {
            StringBuilder out = new StringBuilder();
            collect(dialog(), out);
            return out.toString().contains(text);
        });
    }

    /** Runs the main looper for about the given time, or until the condition holds. */
    boolean until(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Waits until the screen shows the text. */
    boolean shows(String text) {
        return until(15000, () -> screen().contains(text));
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A remote key, down and up, through the activity's dispatchKeyEvent. */
    void key(int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first shown view whose text is the given one. */
    boolean click(String text) {
        return click(activity.getWindow().getDecorView(), text);
    }

    boolean click(View root, String text) {
        View view = find(root, text);
        if (view == null) return false;
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            // A row of a list is clicked through the list, as a remote's OK does.
            if (target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int at = list.getPositionForView(target);
                list.performItemClick(target, at, list.getItemIdAtPosition(at));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            target = (View) target.getParent();
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
