/*
 * Shows the current user's own stories in a RecyclerView, one row per StatusModel, either as an
 * image or as coloured text, with a status line underneath. The list given to setStatusModels is
 * reversed in place and rows are drawn in that order, so the delete action maps a row position
 * back to the story's index in the original order. Each bind picks a failed, sending or sent state
 * from the model's completion flag and from whether WorkManagerHelper has work scheduled for its
 * id. Tapping a row opens StoriesViewerActivity with that story, so userId and lastUpdated must be
 * set before then.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rey.material.widget.ProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.StoriesViewerActivity;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.WorkManagerHelper;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;

public class MyStoriesAdapter extends RecyclerView.Adapter<MyStoriesAdapter.ViewHolder> {

    private Context mContext;
    private List<StatusModel> statusModels;
    private String userId;
    private long lastUpdated;

    public MyStoriesAdapter(Context context) {
        mContext = context;
        statusModels = new ArrayList<>();
    }

    public List<StatusModel> getStatusModels() {
        return statusModels;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * The caller's own list is stored and reversed, so the caller sees it reversed too. Passing
     * the same list twice restores its first order.
     */
    public void setStatusModels(List<StatusModel> statusModels) {
        this.statusModels = statusModels;
        Collections.reverse(this.statusModels);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_list_status_self, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final StatusModel model = statusModels.get(position);
        if (model == null) return;

        if (!model.getType().equals("STATUS_TEXT")) {
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.itemTextWrap.setVisibility(View.GONE);

            FileUtil.loadGlideImage(mContext, model.getData(), holder.itemImage);
        } else {
            holder.itemTextWrap.setVisibility(View.VISIBLE);
            holder.itemImage.setVisibility(View.GONE);

            holder.itemText.setBackgroundColor(Color.parseColor(model.getColor()));
            holder.itemText.setText(model.getData());
        }

        boolean isWorkRunning = WorkManagerHelper.isWorkScheduled(model.getId(), mContext);
        // A story that is not completed and has no scheduled work counts as failed, and only
        // delete stays available. A completed story shows its view count and age. Anything else is
        // still sending.
        if (!model.isCompleted() && !isWorkRunning) { // failed request.
            holder.textViews.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.buttonDelete.setVisibility(View.VISIBLE);
            holder.textTime.setText(R.string.txt_sending_failed);
        } else if(model.isCompleted()) {
            holder.textViews.setVisibility(View.VISIBLE);
            holder.buttonDelete.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            // Exactly one view uses its own string. Every other count, zero included, goes through
            // the plural resource, with the count as both the quantity and the format argument.
            if(model.getViews().size() == 1) {
                holder.textViews.setText(R.string.txt_num1_view);
            } else {
                holder.textViews.setText(mContext.getResources().getQuantityString(R.plurals.txt_num_views, model.getViews().size(), model.getViews().size()));
            }
            holder.textTime.setText(TextUtil.timeElapsed(mContext, model.getAdded()));
        } else {
            holder.textViews.setVisibility(View.GONE);
            holder.buttonDelete.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.textTime.setText(R.string.txt_sending);

            // Progress is read as a percentage and the bar takes a fraction, so 45 becomes 0.45. A
            // progress of zero leaves the bar as it is.
            if (model.getProgress() > 0) {
                holder.progressBar.setProgress((float) model.getProgress() / 100);
            }
        }

        // The viewer starts at index 0 of a list built from this one story, together with userId
        // and lastUpdated.
        holder.root.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, StoriesViewerActivity.class);
            intent.putExtra("DATA_POSITION", 0);
            intent.putParcelableArrayListExtra("SOUL_DATA_TYPE_STATUS_ROW_LIST",
                    StatusDatabase.createStatusRowModelListFromStory(model, userId,lastUpdated));
            mContext.startActivity(intent);
        });

        // Deletion happens only after the user confirms. The index undoes the reversal from
        // setStatusModels: with three stories, row 0 removes stored index 2. It uses the position
        // captured at bind time and the uid from Client, not userId.
        holder.buttonDelete.setOnClickListener(view -> new AlertDialog.Builder(mContext)
                .setMessage(R.string.msg_delete_story_warning)
                .setNegativeButton(R.string.txt_cancel, null)
                .setPositiveButton(R.string.txt_delete, (dialogInterface, i) -> new StatusDatabase(mContext)
                        .removeStory(Client.getUid(), statusModels.size() - 1 - position))
                .show());
    }

    @Override
    public int getItemCount() {
        return statusModels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.image_thumbnail)
        CircleImageView itemImage;
        @BindView(R.id.wrap_text_content)
        View itemTextWrap;
        @BindView(R.id.text_content)
        AppCompatTextView itemText;
        @BindView(R.id.text_views)
        AppCompatTextView textViews;
        @BindView(R.id.text_time)
        AppCompatTextView textTime;
        @BindView(R.id.btn_delete)
        AppCompatImageButton buttonDelete;
        @BindView(R.id.progress_bar)
        ProgressView progressBar;

        /**
         * Kept so onBindViewHolder can attach the click that opens the viewer to the whole row.
         */
        private View root;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            ButterKnife.bind(this, itemView);
        }
    }
}
