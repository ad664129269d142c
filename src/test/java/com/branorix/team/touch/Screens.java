package com.branorix.team.touch;

import android.app.Activity;
import android.content.Intent;

import com.branorix.team.touch.background.tasks.RestFragmentTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts activities as Android would and ends them after the test, once their requests are done,
 * so that nothing of theirs reaches the next test.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        RestFragmentTest.awaitRequestsDone();
        Ui.settle(controller.get());
        return controller.get();
    }

    public void finish() {
        RestFragmentTest.awaitRequestsDone();
        Ui.settle();
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        Ui.settle();
    }
}
