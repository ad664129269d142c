package com.branorix.team.touch.intelligentprgressbar;

/**
 * One unit of work with progress 0-100 and an estimated duration in ms. In automatic mode progress
 * follows elapsed time. Manual progress reports refine the estimate.
 */
public class ProgressbarAction {
    private boolean incrementProgressOnlyManually;
    private long actionStartTime;
    private volatile int progress;
    private boolean actionStarted;
    private volatile int estimatedActionDuration;

    private final Object LOCK = new Object();

    public ProgressbarAction(boolean incrementProgressOnlyManually) {
        this.incrementProgressOnlyManually = incrementProgressOnlyManually;
        progress = 0;
        actionStarted = false;
        // -1 means unset, and getEstimatedActionDuration throws until it is set.
        estimatedActionDuration = -1;
    }

    public void startProgress() {
        actionStarted = true;
        actionStartTime = System.currentTimeMillis();
    }

    protected boolean shouldIncrementProgressAutomatically() {
        return !incrementProgressOnlyManually;
    }

    private void adjustActionDurationEstimate() {
        // Skipped at 0% to avoid dividing by zero.
        if (progress != 0) {
            int timePassed = (int) (System.currentTimeMillis() - actionStartTime);
            // Example: 2000 ms elapsed at 40% gives an estimate of 2000 * 100 / 40 = 5000 ms. It is
            // at least 1 ms, since progress in the start's millisecond would make it 0 and
            // adjustProgressToCurrentTime divides by it.
            estimatedActionDuration = Math.max(1, (int) (timePassed * 100.0f / progress));
        }
    }

    /**
     * if incrementProgressOnlyManually === false then calling this method will assure that all
     * progress that was to be done in estimatedActionDuration up to this point will be reported
     */
    protected void adjustProgressToCurrentTime() {
        synchronized (LOCK) {
            int timeFromActionStart = (int) (System.currentTimeMillis() - actionStartTime);
            // Example: 1500 ms into a 5000 ms estimate gives 30. An unset estimate of -1 yields a
            // negative value, which the check below ignores.
            int pr = (timeFromActionStart * 100) / estimatedActionDuration;
            if (pr > 0 && pr > progress) {
                // Capped at 100. Passes false so the time-derived value does not feed back into
                // the estimate.
                setProgress(Math.min(pr, 100), false);
            }
        }
    }

    /**
     * @param progress is a value between 0 and 100
     * @param adjustCurrentEstimate if set to false, action duration estimate won't be adjusted,
     *            even if the value of incrementProgressOnlyManually is set to true
     */
    private void setProgress(int progress, boolean adjustCurrentEstimate) {
        // The lock is reentrant, so the call from adjustProgressToCurrentTime, which already holds
        // it, does not block.
        synchronized (LOCK) {
            if (progress < 0 || progress > 100) {
                throw new IllegalArgumentException("Progress should be in range [0,100]");
            }
            if (!actionStarted) {
                throw new IllegalArgumentException(
                        "You should call startProgress() before setting progress");
            }
            this.progress = progress;
            if (adjustCurrentEstimate) {
                adjustActionDurationEstimate();
            }
        }
    }

    public boolean isActionStarted() {
        return actionStarted;
    }

    public int getProgress() {
        return progress;
    }

    public int getActionDuration() {
        return (int) (System.currentTimeMillis() - actionStartTime);
    }

    public void setEstimatedActionDuration(int estimatedActionDuration) {
        this.estimatedActionDuration = estimatedActionDuration;
    }

    public void setProgress(int progress) {
        setProgress(progress, true);
    }

    public int getEstimatedActionDuration() {
        if (estimatedActionDuration == -1) {
            throw new RuntimeException(
                    "Did you forget to call setEstimatedActionDuration(int duration)?");
        }
        return estimatedActionDuration;
    }
}
