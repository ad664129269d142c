/*
 * start shows the launch screen and then runs each step in order through perform. perform acts on
 * the current activity, waits for requests, settles the screen, follows any activity that was
 * started and calls show. show makes its controller the current one and prints and saves that
 * screen. Because current and screenNumber carry over from step to step, each step acts on the
 * screen the previous one left.
 */
package com.branorix.team.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.branorix.team.touch.authorization.screens.AuthorizationActivity;
import com.branorix.team.touch.background.tasks.RestFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on Robolectric, its host here: starts the stand-in team server, then launches
 * the manifest's launcher activity as Android would, and does the host's part from there on: it
 * starts the activities that the app starts, delivers links as VIEW intents, and shows the screen
 * (its texts, printed, and a picture in target/screens/). The person's part comes as steps in the
 * system property "steps", separated by ";": "click ID", "type ID TEXT", "ok" (a dialog's
 * positive button), "back", and "link EMAIL" (opens the last link that the server e-mailed there).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamTouchHost {

    /**
     * The controller whose activity the steps act on. show, followStartedActivity and a link that
     * launches a new authorization screen all replace it.
     */
    private ActivityController<? extends Activity> current;

    /**
     * Numbers the pictures 00.png, 01.png and so on for this run.
     */
    private int screenNumber;

    @Test
    public void start() throws IOException {
        // Null text and link leave the server's tokens without a system-information message,
        // unless the server was already created earlier in the run, since start builds it only
        // once.
        System.out.println("Team server at " + TestServer.start(null, null).getUrl());
        show(Robolectric.buildActivity(AuthorizationActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(), "start");
        String steps = System.getProperty("steps", "");
        // Blank pieces, such as the one that an empty property or a doubled ";" gives, are skipped
        // instead of failing as unknown steps.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                perform(step.trim());
            }
        }
    }

    private void perform(String step) throws IOException {
        // At most three words, so a type step's text keeps its spaces: "type name Ann Lee" types
        // "Ann Lee".
        String[] words = step.split(" ", 3);
        Activity activity = current.get();
        switch (words[0]) {
        case "click":
            Ui.click(activity, id(activity, words[1]));
            break;
        case "type":
            Ui.type(activity, id(activity, words[1]), words.length > 2 ? words[2] : "");
            break;
        case "ok":
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            break;
        case "back":
            activity.onBackPressed();
            break;
        case "link":
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TestServer.lastLink(words[1])));
            // An authorization screen that is still open gets the link through onNewIntent;
            // otherwise a new one is launched with the link as its intent.
            if (activity instanceof AuthorizationActivity && !activity.isFinishing()) {
                current.newIntent(link);
            } else {
                current = Robolectric.buildActivity(AuthorizationActivity.class, link).setup();
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        // Requests are awaited before started activities are followed, so that an activity the app
        // starts once a request finishes is already queued.
        RestFragmentTest.awaitRequestsDone();
        Ui.settle(current.get());
        followStartedActivity();
        show(current, step);
    }

    /**
     * Starts the activity that the current one asked for, as Android would.
     */
    @SuppressWarnings("unchecked")
    private void followStartedActivity() {
        Intent started = shadowOf(current.get()).getNextStartedActivity();
        // An intent without a component is meant for another app, so it is only printed.
        if (started == null || started.getComponent() == null) {
            if (started != null) {
                System.out.println("(the app asked another app for: " + started + ")");
            }
            return;
        }
        try {
            // The class is loaded by the component's name, and a name that doesn't load ends the
            // run with an IllegalStateException.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            current = Robolectric.buildActivity(activityClass, started).setup();
            RestFragmentTest.awaitRequestsDone();
            Ui.settle(current.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(ActivityController<? extends Activity> controller, String step) throws IOException {
        current = controller;
        Activity activity = controller.get();
        Ui.settle(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println();
        System.out.println("== after \"" + step + "\": " + activity.getClass().getSimpleName());
        for (String text : Ui.texts(root)) {
            System.out.println("   " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog of this activity is printed, so a dialog left over from an earlier
        // screen isn't listed.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("   [dialog] " + Ui.texts(dialog.getWindow().getDecorView()));
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        File picture = new File(folder, String.format("%02d.png", screenNumber++));
        // Sizes of at least 1 keep createBitmap from failing on a window that has no size yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + picture.getPath());
    }

    private static int id(Activity activity, String name) {
        // An unknown name gives 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
