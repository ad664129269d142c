/*
 * Shows a horizontal 0-100 progress dialog whose value is the average of several ProgressbarAction
 * values, each weighted by its estimated duration. While the fragment is resumed and actions are
 * set, a one-thread scheduler fires every REFRESH_INTERVAL ms and posts updateProgress to the UI
 * thread. onPause cancels that task and onDestroy shuts the scheduler down. The displayed value
 * only moves forward and is saved in instance state, so a recreated dialog resumes at the same
 * value.
 */
package com.branorix.team.touch.intelligentprgressbar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IntelligentProgressbarDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "message_key";
    /**
     * The tag is stored in the arguments so show(FragmentManager) reuses the tag the instance was
     * looked up by.
     */
    private static final String KEY_TAG = "tag_key";

    private static final int REFRESH_INTERVAL = 300;

    private static final String KEY_PROGRESS = "progress_key";
    private static final String TAG = IntelligentProgressbarDialog.class.getName();

    private int progress;
    /**
     * Not saved in instance state: after recreation it stays null until setActions is called
     * again, and onResume schedules nothing meanwhile.
     */
    private List<ProgressbarAction> actions;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    ScheduledFuture<?> taskHandle;

    public static IntelligentProgressbarDialog getInstance(FragmentManager fragmentManager,
            String tag) {
        IntelligentProgressbarDialog fragment = (IntelligentProgressbarDialog) fragmentManager
                .findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new IntelligentProgressbarDialog();
            Bundle args = new Bundle();
            args.putString(KEY_TAG, tag);
            fragment.setArguments(args);
            // Only a new fragment starts at 0; a found fragment keeps its current value.
            fragment.progress = 0;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the last value after recreation; onCreateDialog then applies it to the new
        // dialog.
        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(KEY_PROGRESS, 0);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        dialog.setProgress(progress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A null format hides the current/max count text beside the bar.
            dialog.setProgressNumberFormat(null);
        }
        // A maximum of 100 matches the 0-100 range of each action, so the weighted average maps
        // straight onto the bar.
        dialog.setMax(100);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actions != null) {
            scheduleUpdateTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (taskHandle != null) {
            // cancel(false) lets a tick that is already running finish but stops later ones;
            // onResume schedules a new task.
            taskHandle.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown the scheduler accepts no new tasks.
        scheduler.shutdown();
    }

    public void setProgress(int progress) {
        // The field is updated even without a dialog, so onCreateDialog and onSaveInstanceState
        // see the latest value.
        this.progress = progress;
        if (getDialog() != null)
            ((ProgressDialog) getDialog()).setProgress(progress);
    }

    public void setMessage(String message) {
        if (getDialog() != null)
            ((ProgressDialog) getDialog()).setMessage(message);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(KEY_MESSAGE, message);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(KEY_PROGRESS, progress);
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getArguments().getString(KEY_TAG));
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (actions == null || actions.size() == 0) {
            throw new IllegalStateException("You should set at least one action before showing "
                    + getClass().getSimpleName());
        }
        super.show(manager, tag);
    }

    private void updateProgress() {
        // Only started actions that advance automatically are moved forward by elapsed time;
        // manual actions keep the last value they were given.
        for (ProgressbarAction action : actions) {
            if (action.shouldIncrementProgressAutomatically() && action.isActionStarted()) {
                action.adjustProgressToCurrentTime();
            }
        }
        int ratio = 0;
        int enumerator = 0;
        int denominator = 0;
        for (ProgressbarAction action : actions) {
            denominator += action.getEstimatedActionDuration();
            enumerator += (action.getProgress() * action.getEstimatedActionDuration());
        }
        // Example: A estimated at 1000 ms and 50%, B at 3000 ms and 10%: enumerator
        // 50*1000+10*3000 = 80000, denominator 4000, ratio 20. The integer division truncates the
        // result.
        ratio = enumerator / denominator;
        // A lower ratio is ignored, so the bar never moves back when estimates grow.
        if (ratio > progress) {
            setProgress(ratio);
        }
    }

    private void scheduleUpdateTask() {
        // A task already running, when actions are set again while resumed, is replaced.
        if (taskHandle != null) {
            taskHandle.cancel(false);
        }
        // The first tick comes after one interval (300 ms), then one every 300 ms. Each tick posts
        // the work to the UI thread because it touches the dialog.
        taskHandle = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }

        }, REFRESH_INTERVAL, REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void setActions(List<ProgressbarAction> actions) {
        this.actions = actions;
        // When the fragment is not resumed, onResume schedules the task later instead.
        if (isResumed()) {
            scheduleUpdateTask();
        }
    }
}
