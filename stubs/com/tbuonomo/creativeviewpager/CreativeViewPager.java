// Replacement for the app's locally modified creative-viewpager (not served): the adapter's header
// items are swiped as large pages, its content items form a tappable strip below them.
package com.tbuonomo.creativeviewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.creativeviewpager.adapter.CreativePagerAdapter;
import com.tbuonomo.creativeviewpager.views.SoulPager;

public class CreativeViewPager extends LinearLayout {
    public interface OnPageChangedListener {
        void onPageChanged(int position);
    }

    private final SoulPager pager;
    private final LinearLayout strip;
    private CreativePagerAdapter adapter;
    private OnPageChangedListener onPageChangedListener;

    public CreativeViewPager(Context context) {
        this(context, null);
    }

    public CreativeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new SoulPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        strip = new LinearLayout(context);
        scroll.addView(strip);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
                if (onPageChangedListener != null) onPageChangedListener.onPageChanged(position);
            }
        });
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    /** Blocks swiping and strip taps while false. */
    public void setPagerEnabled(boolean enabled) {
        pager.setPagerEnabled(enabled);
    }

    public void setCreativeViewPagerAdapter(CreativePagerAdapter creativeAdapter) {
        adapter = creativeAdapter;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View item = adapter.instantiateContentItem(inflater, strip, i);
            item.setOnClickListener(v -> {
                if (pager.isPagerEnabled()) pager.setCurrentItem(position);
            });
            strip.addView(item);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = adapter.instantiateHeaderItem(inflater, container, position);
                // The adapter may hand back a cached view that is still attached elsewhere.
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        selectPage(0);
    }

    private void selectPage(int position) {
        for (int i = 0; i < strip.getChildCount(); i++)
            strip.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        if (adapter.isUpdatingBackgroundColor()) {
            Bitmap bitmap = adapter.requestBitmapAtPosition(position);
            if (bitmap != null) setBackgroundColor(Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0));
        }
    }
}
