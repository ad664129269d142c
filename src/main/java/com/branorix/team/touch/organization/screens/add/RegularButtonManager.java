/*
 * Sets up the navigation buttons for an ordinary wizard step: back gets the back label and a left
 * arrow, and next becomes visible with the next label and a right arrow.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

public class RegularButtonManager implements ButtonManager {

    @Override
    public void manageButtons(TextView backButton, TextView nextButton, Activity activity) {
        backButton.setText(R.string.back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.green_arrow_left_background), null,
                null, null);

        nextButton.setText(R.string.next_screen);
        // Next is made visible again because TeamInfoButtonManager hides it.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.green_arrow_right_background),
                null);
    }

}
