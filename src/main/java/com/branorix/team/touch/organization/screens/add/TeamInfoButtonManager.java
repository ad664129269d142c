/*
 * Sets up the buttons for the team info step: next is hidden, and back becomes cancel with no
 * drawables and 4 dp of drawable padding.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.utils.Utils;

public class TeamInfoButtonManager implements ButtonManager {

    @Override
    public void manageButtons(TextView backButton, TextView nextButton, Activity activity) {
        nextButton.setVisibility(View.GONE);
        backButton.setText(R.string.cancel);
        backButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // convertDpToPixel returns a float, which the cast truncates to whole pixels.
        backButton.setCompoundDrawablePadding((int) Utils.convertDpToPixel(4.0F, activity));
    }

}
