package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * A FragmentStatePagerAdapter whose saved pages may be gone when it is restored: a page that the
 * fragment manager no longer holds is made again by getItem, instead of the restore failing with
 * "Fragment no longer exists". It reads the manager's active list, hence this package.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final FragmentManagerImpl fragmentManager;

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = (FragmentManagerImpl) fm;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            for (String key : bundle.keySet().toArray(new String[0])) {
                if (key.startsWith("f") && !isActive(bundle.getInt(key, -1))) {
                    bundle.remove(key);
                }
            }
        }
        super.restoreState(state, loader);
    }

    private boolean isActive(int index) {
        return fragmentManager.mActive != null && index >= 0 && index < fragmentManager.mActive.size()
                && fragmentManager.mActive.get(index) != null;
    }
}
