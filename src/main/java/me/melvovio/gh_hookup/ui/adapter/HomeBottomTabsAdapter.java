/*
 * Supplies the home screen pager with three fragments and their titles: chats, status and users at
 * positions 0, 1 and 2. A fragment is created on first request for its position and kept in a
 * SparseArray, so later getItem calls for that position return the same instance. The behavior
 * flag passed to the superclass moves only the currently shown fragment to the resumed state.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.chat.ChatModelListFragment;
import me.melvovio.gh_hookup.ui.status.StatusModelListFragment;
import me.melvovio.gh_hookup.ui.users.UserModelListFragment;

public class HomeBottomTabsAdapter extends FragmentPagerAdapter {

    public static final int POSITION_CHAT = 0;
    public static final int POSITION_STATUS = 1;
    public static final int POSITION_USER = 2;

    /**
     * The fragments this adapter created, so they belong to its fragment manager only.
     */
    private SparseArray<Fragment> tabFragments = new SparseArray<>();

    /**
     * Order must match the POSITION_ constants. Its length sets getCount, and getPageTitle throws
     * ArrayIndexOutOfBoundsException for a position outside 0 to 2.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.menu_chats, R.string.menu_status, R.string.menu_users};
    private final Context mContext;

    public HomeBottomTabsAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public Fragment getItem(int position) {
        // A fragment created earlier for this position is returned instead of a new one.
        if (tabFragments.get(position) != null)
            return tabFragments.get(position);

        switch (position) {
            case POSITION_STATUS:
                tabFragments.put(position, StatusModelListFragment.newInstance());
                break;

            case POSITION_USER:
                tabFragments.put(position, UserModelListFragment.newInstance());
                break;

            // Any position other than status or user, including POSITION_CHAT, gets a chat list
            // fragment.
            default:
                tabFragments.put(position, ChatModelListFragment.newInstance());
        }

        return tabFragments.get(position);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
