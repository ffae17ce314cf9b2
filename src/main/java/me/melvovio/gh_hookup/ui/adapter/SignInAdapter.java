/*
 * Supplies a view pager with the four phone sign-in pages in fixed order: phone input,
 * verification, profile, finished. Both constructors run init, which builds the four fragments
 * once per adapter. As a result getCount is always four, and getItem hands back those same
 * instances.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.ui.signin.phone.SignInFinishedFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInPhoneInputFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInPhoneVerifyFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInProfileFragment;

public class SignInAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<Fragment> fragmentList;

    /**
     * Only the current fragment is resumed.
     */
    public SignInAdapter(Context context, FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        init(context);
    }

    /**
     * Allows choosing the pager's fragment lifecycle behavior.
     */
    public SignInAdapter(Context context, FragmentManager fm, int behavior) {
        super(fm, behavior);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // An anonymous ArrayList subclass filled in its instance initializer, where the order of
        // the adds is the page order.
        fragmentList = new ArrayList<Fragment>() {
            {
                this.add(SignInPhoneInputFragment.newInstance());
                this.add(SignInPhoneVerifyFragment.newInstance());
                this.add(SignInProfileFragment.newInstance());
                this.add(SignInFinishedFragment.newInstance());
            }
        };
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for an item only when its fragment manager has no fragment
        // tagged for that position. An index outside 0 to 3 throws.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

}
