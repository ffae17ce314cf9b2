// Replacement for StfalconImageViewer, which the registry does not serve: a full-screen dialog
// paging through the images (filled by the caller's loader) under an optional overlay view.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class StfalconImageViewer<T> {
    public interface ImageLoader<T> {
        void loadImage(ImageView imageView, T image);
    }

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Builder<T> builder;
    private final Dialog dialog;
    private final ViewPager pager;
    private List<T> images;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        images = builder.images;
        Context context = builder.context;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(builder.backgroundColor);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                builder.loader.loadImage(imageView, images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        });
        pager.setCurrentItem(builder.startPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
            }
        });
        root.addView(pager);
        if (builder.overlayView != null) root.addView(builder.overlayView);
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
    }

    public void show(boolean animate) {
        dialog.show();
        View root = (View) pager.getParent();
        if (animate && builder.transitionView != null) {
            // Grows out of the thumbnail that was tapped.
            int[] location = new int[2];
            builder.transitionView.getLocationOnScreen(location);
            float scale = Math.max(0.1f, builder.transitionView.getWidth() / (float) builder.context.getResources().getDisplayMetrics().widthPixels);
            root.setPivotX(location[0] + builder.transitionView.getWidth() / 2f);
            root.setPivotY(location[1] + builder.transitionView.getHeight() / 2f);
            root.setScaleX(scale);
            root.setScaleY(scale);
            root.animate().scaleX(1f).scaleY(1f).setDuration(200);
        }
    }

    public void close() {
        dialog.dismiss();
    }

    public void updateImages(List<T> images) {
        this.images = images;
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setCurrentPosition(int position) {
        pager.setCurrentItem(position);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private ImageView transitionView;
        private int backgroundColor = 0xFF000000;
        private int startPosition;
        private View overlayView;
        private OnImageChangeListener imageChangeListener;

        public Builder(Context context, List<T> images, ImageLoader<T> loader) {
            this.context = context;
            this.images = images;
            this.loader = loader;
        }

        public Builder<T> withTransitionFrom(ImageView view) {
            transitionView = view;
            return this;
        }

        public Builder<T> withBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlayView = view;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public StfalconImageViewer<T> show(boolean animate) {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.show(animate);
            return viewer;
        }
    }
}
