/*
 * Feeds a RecyclerView with one row per user's group of statuses, held in a list owned by the
 * adapter. Binding a row splits a ring into one portion per status, greys the portions the
 * signed-in user has viewed, and starts an asynchronous user lookup that fills in the name and a
 * preview of the row's last status. Callers change the list through add, update and remove; update
 * re-sorts by update time and refreshes every row. A click records the clicked position before it
 * calls the fragment listener, and a long click goes to an optional listener.
 */
package me.melvovio.gh_hookup.ui.status;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.ui.views.CircleStatusView;
import me.melvovio.gh_hookup.ui.views.RelativeTimeView;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class StatusModelListAdapter extends RecyclerView.Adapter<StatusModelListAdapter.ViewHolder> {

	private final Context mContext;
	private final List<StatusRowModel> statusRowModels;
	private final OnFragmentInteractionListener onFragmentInteractionListener;
	private final UserDatabase userDatabase;
	private OnAdapterItemLongClickListener<StatusModelListAdapter, StatusRowModel> onLongClickListener;
	/**
	 * Stays -1 until a row is clicked. It is set just before the fragment listener runs, so the
	 * listener can read which row was clicked.
	 */
	public int currentClickedPosition = -1;

	StatusModelListAdapter(Context context, OnFragmentInteractionListener onFragmentInteractionListener) {
		this.mContext = context;
		this.onFragmentInteractionListener = onFragmentInteractionListener;
		this.userDatabase = new UserDatabase(mContext);
		this.statusRowModels = new ArrayList<>();
	}

	public void setOnAdapterItemLongClickListener(
			OnAdapterItemLongClickListener<StatusModelListAdapter, StatusRowModel> onLongClickListener
	) {
		this.onLongClickListener = onLongClickListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_list_status, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final StatusRowModel currentStatusRowModel = statusRowModels.get(position);
		final List<StatusModel> statusModels = currentStatusRowModel.getStatusModels();
		// Every row must hold at least one status, or get(-1) throws.
		final StatusModel lastStatusModel = statusModels.get(statusModels.size() - 1);
		holder.statusRowModel = currentStatusRowModel;
		holder.circleBorderCount.setPortionsCount(statusModels.size());
		holder.textUserTime.setReferenceTime(currentStatusRowModel.getUpdated());
		int defaultColor = mContext.getResources().getColor(R.color.colorPrimary);
		int greyColor = mContext.getResources().getColor(R.color.grey);
		// The base colour is set on every bind, before the loop greys viewed portions by index.
		// For example, with three statuses where the user viewed the first two, portions 0 and 1
		// are grey and portion 2 keeps the primary colour.
		holder.circleBorderCount.setPortionsColor(defaultColor);
		// Grey out the portions of statuses the current user has already viewed
		for (int i = 0; i < statusModels.size(); i++) {
			if (statusModels.get(i).getViews().contains(Client.getUid())) {
				holder.circleBorderCount.setPortionColorForIndex(i, greyColor);
			}
		}
		// The name and preview are filled only when this lookup returns an existing user that
		// parses, and the holder still shows this row. On cancel, or if the user is missing, they
		// keep whatever the recycled holder showed.
		userDatabase.getUserInfo(currentStatusRowModel.getUserId(), new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// The reference comparison drops results that arrive after the holder has been
				// recycled for another row.
				if (dataSnapshot.exists() && holder.statusRowModel == currentStatusRowModel) {
					UserModel userModel = dataSnapshot.getValue(UserModel.class);
					if (userModel != null) {
						holder.textUserName.setText(userModel.getName());
						// Any type other than "STATUS_TEXT" is treated as an image, and its data
						// is passed to the Glide loader.
						if (!lastStatusModel.getType().equals("STATUS_TEXT")) {
							holder.imageUser.setVisibility(View.VISIBLE);
							holder.itemTextWrap.setVisibility(View.GONE);
							FileUtil.loadGlideImage(mContext, lastStatusModel.getData(), holder.imageUser);
						} else {
							holder.itemTextWrap.setVisibility(View.VISIBLE);
							holder.imageUser.setVisibility(View.GONE);
							// The colour string must be one Color.parseColor accepts, such as
							// "#RRGGBB"; otherwise it throws inside this callback.
							holder.itemText.setBackgroundColor(
									Color.parseColor(lastStatusModel.getColor())
							);
							holder.itemText.setText(lastStatusModel.getData());
						}
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
		// Listeners are attached again on each bind. The position is read at click time, so it
		// reflects moves made since the bind.
		holder.root.setOnClickListener(v -> {
			if (null != onFragmentInteractionListener) {
				currentClickedPosition = holder.getAdapterPosition();
				onFragmentInteractionListener.onFragmentInteraction(
						StatusModelListAdapter.this,
						holder.root);
			}
		});
		// Returns false, which leaves the long click unconsumed, when no listener is set. The row
		// passed on is the one captured at bind time.
		holder.root.setOnLongClickListener(v -> {
			return onLongClickListener != null && onLongClickListener
					.onItemLongClick(
							StatusModelListAdapter.this,
							currentStatusRowModel,
							holder.getAdapterPosition());
		});


	}

	@Override
	public int getItemCount() {
		return statusRowModels.size();
	}

	public List<StatusRowModel> getStatusRowModels() {
		return statusRowModels;
	}

	/**
	 * With notify false, the caller has to refresh the adapter itself; update relies on this and
	 * calls a full refresh after sorting.
	 */
	void add(StatusRowModel status, boolean notify) {
		statusRowModels.add(status);
		if (notify) {
			notifyItemInserted(statusRowModels.size() - 1);
		}
	}

	/**
	 * Replaces a row by user id, not by identity. For example, rows updated at 10 (user A) and 30:
	 * updating A to 40 gives the order 30, 40.
	 */
	void update(StatusRowModel statusRowModel) {
		remove(statusRowModel, false);
		add(statusRowModel, false);
		sortStatusRowModels();
	}

	private void sortStatusRowModels() {
		// Sorts by update time in ascending order, oldest first. Collections.sort is stable, so
		// rows with equal times keep their relative order.
		Collections.sort(statusRowModels, (u1, u2) -> new Date(u1.getUpdated()).compareTo(new Date(u2.getUpdated())));
		StatusModelListAdapter.this.notifyDataSetChanged();
	}

	/**
	 * Only the first row with the same user id is removed. The break is required, because
	 * continuing the for-each after a removal would throw ConcurrentModificationException.
	 */
	void remove(StatusRowModel statusRowModel, boolean notify) {
		for (StatusRowModel item : statusRowModels) {
			if (item.getUserId().equals(statusRowModel.getUserId())) {
				int i = statusRowModels.indexOf(item);
				statusRowModels.remove(i);
				if (notify) {
					notifyItemRemoved(i);
				}
				break;
			}
		}
	}

	/**
	 * Positions at or past the end are ignored, but a negative position reaches List.remove and
	 * throws.
	 */
	void remove(int position) {
		if (position < getItemCount()) {
			statusRowModels.remove(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * The old entries are copied in after the new one, so an existing value for key overwrites the
	 * new value. The new pair is therefore added only when key is absent.
	 */
	private void putStatusModel(Map<String, List<StatusModel>> oldMap, String key, List<StatusModel> value) {
		Map<String, List<StatusModel>> result = new HashMap<>();
		result.put(key, value);
		result.putAll(oldMap);
		oldMap.clear();
		oldMap.putAll(result);
		result.clear();
	}

	/**
	 * The annotated fields are filled by ButterKnife.bind in the constructor. statusRowModel is
	 * set on each bind and acts as the token the user lookup checks.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.image_user)
		CircleImageView imageUser;
		@BindView(R.id.wrap_text_content)
		View itemTextWrap;
		@BindView(R.id.text_content)
		AppCompatTextView itemText;
		@BindView(R.id.circle_border_count)
		CircleStatusView circleBorderCount;
		@BindView(R.id.text_user_name)
		TextView textUserName;
		@BindView(R.id.text_user_time)
		RelativeTimeView textUserTime;

		final View root;
		StatusRowModel statusRowModel;

		ViewHolder(View view) {
			super(view);
			root = view;
			ButterKnife.bind(this, view);
		}

		@Override
		public String toString() {
			// Throws if called before the first bind, while statusRowModel is still null.
			return super.toString() + " '" + statusRowModel.getUserId() + "'";
		}
	}

}
