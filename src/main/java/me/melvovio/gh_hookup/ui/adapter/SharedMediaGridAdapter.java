/*
 * Shows a grid of shared media files. setFileModelList stores the list and refreshes,
 * onCreateViewHolder inflates a cell, and onBindViewHolder picks the cell's look from the file's
 * type string. Images and videos load through FileUtil.loadGlideImage with a fallback icon for
 * their type while a spinner shows. Audio and voice entries get a fixed icon on a grey-blue
 * background. Each holder remembers the position it was last bound to, and its click and
 * long-click handlers pass the file at that position to the listeners set on the adapter.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.FileModel;

public class SharedMediaGridAdapter extends RecyclerView.Adapter<SharedMediaGridAdapter.ItemHolder> {
    private Context context;
    /**
     * Null until setFileModelList runs, and both getItemCount and onBindViewHolder dereference it,
     * so the list must be set before the RecyclerView asks for items.
     */
    private List<FileModel> fileModelList;
    private OnAdapterItemClickListener<SharedMediaGridAdapter, FileModel> onItemClickListener;
    private OnAdapterItemLongClickListener<SharedMediaGridAdapter, FileModel> onItemLongClickListener;

    public SharedMediaGridAdapter(Context context) {
        super();
        this.context = context;
    }

    public List<FileModel> getFileModelList() {
        return fileModelList;
    }

    /**
     * Keeps the caller's list as is and redraws every cell, so later edits to that list show only
     * after another notify call.
     */
    public void setFileModelList(List<FileModel> fileModelList) {
        this.fileModelList = fileModelList;
        notifyDataSetChanged();
    }

    public OnAdapterItemClickListener<SharedMediaGridAdapter, FileModel> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnAdapterItemClickListener<SharedMediaGridAdapter, FileModel> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnAdapterItemLongClickListener<SharedMediaGridAdapter, FileModel> getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(OnAdapterItemLongClickListener<SharedMediaGridAdapter, FileModel> onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_media_shared_grid, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        FileModel fileModel = fileModelList.get(position);
        // Saved for the click handlers, which read the file at this position when tapped rather
        // than when bound.
        holder.position = position;
        // Reset on every bind because holders are recycled and the audio branch changes the
        // background.
        holder.itemRoot.setBackgroundResource(R.color.white);
        if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_IMAGE")) {
            loadImage(holder.itemImage, holder.itemProgress, fileModel.getThumbnail(), R.drawable.ic_image_black_24dp);
        } else if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_AUDIO") ||
                fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_VOICE")) {
            holder.itemRoot.setBackgroundResource(R.color.quantum_bluegrey300);
            // Cancels an image load of an earlier bind, which would otherwise replace the icon.
            Glide.with(context).clear(holder.itemImage);
            holder.itemImage.setImageResource(R.drawable.ic_audio_black_24dp);
            holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.itemProgress.setVisibility(View.GONE);
        } else if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_VIDEO")) {
            // A video without a thumbnail falls back to loading its own URL, still with the
            // videocam icon as fallback.
            if (!TextUtils.isEmpty(fileModel.getThumbnail())) {
                loadImage(holder.itemImage, holder.itemProgress, fileModel.getThumbnail(), R.drawable.ic_videocam_black_24dp);
            } else {
                loadImage(holder.itemImage, holder.itemProgress, fileModel.getUrl(), R.drawable.ic_videocam_black_24dp);
            }
        }
    }

    /**
     * Shows the spinner, then hands loading to FileUtil.loadGlideImage with the given fallback
     * icon. Its callback hides the spinner and sets CENTER_CROP when passed true or CENTER_INSIDE
     * when passed false.
     */
    private void loadImage(AppCompatImageView view, View progressBar, String link, int typeIconResource) {
        progressBar.setVisibility(View.VISIBLE);
        FileUtil.loadGlideImage(context,
                link,
                typeIconResource,
                view,
                isCenterCrop -> {
                    progressBar.setVisibility(View.GONE);
                    if (isCenterCrop) {
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return fileModelList.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        View itemRoot;
        /**
         * Is -1 until the first bind, and afterwards holds the adapter position this holder last
         * showed.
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

            // Does nothing when no item click listener is set. The listener is looked up at click
            // time, so it can be set after holders already exist.
            itemRoot.setOnClickListener(v -> {
                if (getOnItemClickListener() != null) {
                    getOnItemClickListener().onItemClick(
                            SharedMediaGridAdapter.this,
                            fileModelList.get(this.position),
                            this.position);
                }
            });

            itemRoot.setOnLongClickListener(v -> {
                if (getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(
                            SharedMediaGridAdapter.this,
                            fileModelList.get(this.position),
                            this.position);
                    // Returning true marks the long press as consumed. With no listener, false is
                    // returned so the view's default handling continues.
                    return true;
                } else return false;
            });
        }
    }
}
