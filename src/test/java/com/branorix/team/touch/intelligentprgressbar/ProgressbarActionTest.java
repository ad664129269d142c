/*
 * Checks that a progress of 50 set right after starting, with an estimated duration of 1000, does
 * not stop adjustProgressToCurrentTime from keeping it at 50 or above.
 */
package com.branorix.team.touch.intelligentprgressbar;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressbarActionTest {

    @Test
    public void progressReportedAtTheStartStillLetsTimeMoveItOn() {
        ProgressbarAction action = new ProgressbarAction(false);
        action.setEstimatedActionDuration(1000);
        action.startProgress();
        action.setProgress(50);

        action.adjustProgressToCurrentTime();

        assertTrue(action.getProgress() >= 50);
    }
}
