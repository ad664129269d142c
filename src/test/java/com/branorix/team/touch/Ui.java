package com.branorix.team.touch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Works a screen as a person would: what is on screen, taps and typing.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * Lets the main looper run, with the clock moving on, so that pages and animations settle.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Settles, then draws the activity's window as a frame would (scrolls such as a pager's move on
     * when drawn).
     */
    public static void settle(Activity activity) {
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            settle();
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                    Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * The view with the id that is on screen (pages of a pager out of sight are not).
     */
    public static View shown(View root, int id) {
        List<View> found = new ArrayList<View>();
        collect(root, found);
        for (View view : found) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    public static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    public static void click(Activity activity, int id) {
        settle(activity);
        View view = shown(activity, id);
        assertNotNull("nothing on screen with id " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        settle(activity);
    }

    public static void type(Activity activity, int id, String text) {
        settle(activity);
        ((EditText) shown(activity, id)).setText(text);
    }

    /**
     * Views on screen of a kind, in layout order.
     */
    public static <T extends View> List<T> shownViews(View root, Class<T> kind) {
        List<View> found = new ArrayList<View>();
        collect(root, found);
        List<T> views = new ArrayList<T>();
        for (View view : found) {
            if (kind.isInstance(view)) {
                views.add(kind.cast(view));
            }
        }
        return views;
    }

    /**
     * Taps the row of the list on screen that shows the text.
     */
    public static void clickRow(Activity activity, String text) {
        settle(activity);
        for (TextView view : shownViews(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals(text)) {
                View row = view;
                while (!(row.getParent() instanceof ListView)) {
                    row = (View) row.getParent();
                }
                ListView list = (ListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle(activity);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Pulls the view down from its top, as a finger would to refresh it.
     */
    public static void pullDown(Activity activity, View view) {
        settle(activity);
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x, 400, 0));
        settle(activity);
    }

    /**
     * Answers the picker that the activity (or one of its fragments) started last with the image
     * file, as a gallery app would.
     */
    public static void pickImage(Activity activity, File image) {
        settle(activity);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle(activity);
    }

    /**
     * Waits until no progress dialog of the activity's is showing, as a person waits for a
     * spinner to go.
     */
    public static void awaitNoProgress(Activity activity) {
        TestServer.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                    return false;
                }
            }
            return true;
        });
        settle(activity);
    }

    /**
     * A small image file of one colour.
     */
    public static File imageFile(int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The texts on screen, in layout order.
     */
    public static List<String> texts(View root) {
        List<View> found = new ArrayList<View>();
        collect(root, found);
        List<String> texts = new ArrayList<String>();
        for (View view : found) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        settle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || !fragment.isAdded() ? null : (AlertDialog) fragment.getDialog();
    }

    private static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
