/*
 * Exposes a RestFragment to callers.
 */
package com.branorix.team.touch.organization.screens.add;

import com.branorix.team.touch.background.tasks.RestFragment;

public interface TaskExecutorProvider {

    RestFragment getTaskFragment();
}
