/*
 * Contract for setting up a form's back and next buttons for a given activity.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.widget.TextView;

public interface ButtonManager {
    public void manageButtons(TextView backButton, TextView nextButton, Activity activity);
}
