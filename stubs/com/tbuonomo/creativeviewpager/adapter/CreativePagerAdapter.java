// Part of the replacement for the app's modified creative-viewpager (not served): what the pager
// asks of its adapter. Header items are the large pages, content items the small strip below.
package com.tbuonomo.creativeviewpager.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface CreativePagerAdapter {
    int getCount();

    View instantiateHeaderItem(LayoutInflater inflater, ViewGroup container, int position);

    View instantiateContentItem(LayoutInflater inflater, ViewGroup container, int position);

    /** When true, the pager's background takes the mean colour of {@link #requestBitmapAtPosition}. */
    boolean isUpdatingBackgroundColor();

    Bitmap requestBitmapAtPosition(int position);
}
