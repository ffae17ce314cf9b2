package me.melvovio.gh_hookup.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.tbuonomo.creativeviewpager.views.SoulPager;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still works. The same pager as
 * {@link SoulPager}, under the name the sign-in screen uses.
 */
public class SoulViewPager extends SoulPager {

    public SoulViewPager(Context context) {
        super(context);
    }

    public SoulViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        setPagerEnabled(pagingEnabled);
    }
}
