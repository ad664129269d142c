/*
 * Services the list fragment needs from its host: applying team colors, showing a logo, handling
 * deletion of the current organization, and running its requests.
 */
package com.branorix.team.touch.organization.screens.list;

import android.graphics.Bitmap;

import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

public interface OrganizationListManager {
    void changeTeamColors(int colorOne, int colorTwo);

    void onCurrentOrganizationDeleted(Organization organization);

    void setLogo(Bitmap logo);

    RestFragment getTaskFragment();
}
