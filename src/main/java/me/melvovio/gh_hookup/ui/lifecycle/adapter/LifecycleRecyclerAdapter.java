package me.melvovio.gh_hookup.ui.lifecycle.adapter;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import me.melvovio.gh_hookup.ui.lifecycle.viewholder.LifecycleViewHolder;

/**
 * Firebase adapter that drives each holder's lifecycle from window attachment. Attaching moves the
 * holder to STARTED and detaching moves it back to CREATED.
 */
public abstract class LifecycleRecyclerAdapter<M extends Parcelable, T extends LifecycleViewHolder>
extends FirebaseRecyclerAdapter<M, T> {

    /**
     * Initialize an adapter that listens to a Firebase query. See
     * {@link FirebaseRecyclerOptions} for configuration options.
     */
    public LifecycleRecyclerAdapter(FirebaseRecyclerOptions<M> options) {
        super(options);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull T holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAppear();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull T holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDisappear();
    }
}
