package me.melvovio.gh_hookup.ui.lifecycle.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that is its own LifecycleOwner, so observers registered against a row follow whether
 * that row is attached to the window.
 */
public abstract class LifecycleViewHolder
extends RecyclerView.ViewHolder
implements LifecycleOwner {

    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public LifecycleViewHolder(View itemView) {
        super(itemView);
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
    }

    public void onAppear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    /**
     * Observers tied to this owner, such as LiveData observers, are kept but inactive while the
     * state is CREATED, so a recycled row that is attached again gets their updates once more.
     */
    public void onDisappear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
