/*
 * Pages through the status rows held by the viewer activity, building a new StoriesViewerFragment
 * from a row and its index whenever the pager asks for one. It also records which fragment is
 * primary so callers can reach the visible one. The count and the rows are read from the activity
 * on every call.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import me.melvovio.gh_hookup.StoriesViewerActivity;
import me.melvovio.gh_hookup.ui.stories.StoriesViewerFragment;

public class StoriesPagerAdapter extends FragmentStatePagerAdapter {
    private StoriesViewerFragment mCurrentFragment;
    private StoriesViewerActivity mContext;

    public StoriesPagerAdapter(StoriesViewerActivity context, FragmentManager fm) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return StoriesViewerFragment.newInstance(mContext.getStatusRowModelList().get(position), position);
    }

    @Override
    public int getCount() {
        return mContext.getStatusRowModelList().size();
    }

    public StoriesViewerFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this often. The cast holds because getItem only returns
        // StoriesViewerFragment instances.
        if (getCurrentFragment() != object) {
            mCurrentFragment = ((StoriesViewerFragment) object);

        }
        super.setPrimaryItem(container, position, object);
    }
}
