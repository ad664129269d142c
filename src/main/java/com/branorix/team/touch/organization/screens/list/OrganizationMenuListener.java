/*
 * Host callback run whenever the user taps an organization row.
 */
package com.branorix.team.touch.organization.screens.list;

import com.branorix.team.touch.shared.managers.database.organization.Organization;

public interface OrganizationMenuListener {
    void onOrganizationClick(Organization organization);
}
