/*
 * Shows images kept in Firebase Storage as a grid. Each bind looks up its reference's download URL
 * asynchronously, caches it in a SparseArray keyed by adapter position, and loads it with Glide
 * behind a spinner and a no_picture placeholder. Replacing or removing entries clears that cache,
 * because positions then point at different references. Taps report the cached URL, while long
 * presses report the StorageReference itself.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;

public class StorageImagesAdapter extends RecyclerView.Adapter<StorageImagesAdapter.ItemHolder> {
    private Context context;
    private List<StorageReference> storageReferenceList;
    /**
     * Download URLs are keyed by adapter position, not by reference, so an entry is valid only
     * until the list next changes.
     */
    private SparseArray<String> storageReferenceUrl = new SparseArray<>();
    private OnAdapterItemClickListener<StorageImagesAdapter, String> onItemClickListener;
    /**
     * Clicks report the URL string and long clicks the StorageReference, so only long clicks work
     * before a cell's URL has arrived.
     */
    private OnAdapterItemLongClickListener<StorageImagesAdapter, StorageReference> onItemLongClickListener;

    public StorageImagesAdapter(Context context) {
        super();
        this.context = context;
        // Starts empty so getItemCount returns 0 before a list is set.
        this.storageReferenceList = new ArrayList<>();
    }

    public void setStorageReferenceList(List<StorageReference> storageReferenceList) {
        // The caller's list is kept, not copied, and remove() takes entries out of that same list
        // object.
        this.storageReferenceList = storageReferenceList;
        storageReferenceUrl.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnAdapterItemClickListener<StorageImagesAdapter, String> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnAdapterItemLongClickListener<StorageImagesAdapter, StorageReference> onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_storage_image, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        StorageReference itemFile = getItem(position);
        holder.position = position;

        // On a cache miss the cell shows the placeholder and spinner while the URL is fetched. The
        // URL is cached under this position before the image loads, so later binds skip the
        // lookup; a failed lookup leaves the placeholder. The URL is kept only while the position
        // still holds this reference, and loaded only while the holder still shows it.
        String uri = storageReferenceUrl.get(position, null);
        if (TextUtils.isEmpty(uri)) {
            holder.itemImage.setImageResource(R.drawable.no_picture);
            holder.itemProgress.setVisibility(View.VISIBLE);
            // Runs after the lookup finishes, possibly after the holder was recycled. For example,
            // if the holder bound for position 3 now shows position 7, the URL is still cached
            // under 3 but is not loaded into that holder.
            itemFile.getDownloadUrl().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null
                        && storageReferenceList.indexOf(itemFile) == position) {
                    storageReferenceUrl.put(position, task.getResult().toString());
                    if (holder.position == position)
                        loadImage(holder.itemImage, holder.itemProgress, task.getResult().toString());
                }
            });
        } else {
            loadImage(holder.itemImage, holder.itemProgress, storageReferenceUrl.get(position));
        }
    }

    private void loadImage(ImageView view, View progressBar, String url) {
        progressBar.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> builder = Glide.with(context)
                .load(url)
                .error(R.drawable.no_picture)
                .placeholder(R.drawable.no_picture);
        // The spinner hides on both success and failure. Returning false in both cases lets Glide
        // still put the image or the error drawable into the view.
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(view);
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from the list.
     */
    private StorageReference getItem(int position) {
        return storageReferenceList.get(position);
    }

    @Override
    public int getItemCount() {
        return storageReferenceList.size();
    }

    /**
     * Removes the entry. The cells after it move up, so their positions and cached URLs are bound again.
     */
    public void remove(int position) {
        // Removes by index, since the argument is an int. The whole cache must be cleared because,
        // after removing position 2, the reference that was at 3 sits at 2 while its URL is still
        // keyed under 3.
        storageReferenceList.remove(position);
        storageReferenceUrl.clear();
        notifyDataSetChanged();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        View itemRoot;
        /**
         * Is -1 until the first bind, and both click handlers ignore the tap while it is -1.
         */
        int position = -1;
        @BindView(R.id.item_image)
        AppCompatImageView itemImage;
        @BindView(R.id.progress_bar)
        View itemProgress;

        ItemHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            ButterKnife.bind(this, itemRoot);

            itemRoot.setOnClickListener(v -> {
                if (onItemClickListener == null) return;
                // A tap before the URL for this position is cached does nothing.
                if (position != -1 &&
                        !TextUtils.isEmpty(storageReferenceUrl.get(position, null))) {
                    onItemClickListener.onItemClick(StorageImagesAdapter.this,
                            storageReferenceUrl.get(position), position);
                }
            });

            itemRoot.setOnLongClickListener(v -> {
                if (onItemLongClickListener == null) return false;
                if (position == -1) return false;
                onItemLongClickListener.onItemLongClick(StorageImagesAdapter.this, storageReferenceList.get(position), position);
                return true;
            });
        }
    }
}
