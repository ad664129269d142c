/*
 * Sets up the buttons for the final preview step: back gets the back label and a left arrow, and
 * next becomes visible with the create label and a right arrow.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

public class TeamPreviewButtonManager implements ButtonManager {

    @Override
    public void manageButtons(TextView backButton, TextView nextButton, Activity activity) {
        backButton.setText(R.string.back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.green_arrow_left_background), null,
                null, null);

        nextButton.setText(R.string.create);
        // Next is made visible again because TeamInfoButtonManager hides it.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.green_arrow_right_background),
                null);
    }

}
