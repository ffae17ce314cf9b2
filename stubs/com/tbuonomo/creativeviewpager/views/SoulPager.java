// Part of the replacement for the app's modified creative-viewpager (not served): a ViewPager whose
// swiping can be switched off.
package com.tbuonomo.creativeviewpager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SoulPager extends ViewPager {
    private boolean pagerEnabled = true;

    public SoulPager(Context context) {
        super(context);
    }

    public SoulPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerEnabled(boolean enabled) {
        pagerEnabled = enabled;
    }

    public boolean isPagerEnabled() {
        return pagerEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagerEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagerEnabled && super.onTouchEvent(ev);
    }
}
