/*
 * A RecyclerView adapter over an in-memory list of users that the list fragment edits through add,
 * update and remove, all matched by user id. Binding sets the name at once and then loads the
 * user's settings asynchronously. renderUserModel then asks SoulDatabase three separate questions:
 * whether to show the online badge, the about text and the picture. Each answer is applied only if
 * the holder still shows the same user. Clicks on the row or the picture pass the holder's current
 * user to the interaction listener.
 */
package me.melvovio.gh_hookup.ui.users;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

/**
 * Adapter for user display list
 */
public class UserModelListAdapter extends RecyclerView.Adapter<UserModelListAdapter.ViewHolder> {

    private final List<UserModel> userModelList;
    private final Context mContext;
    private final OnFragmentInteractionListener onFragmentInteractionListener;
    /**
     * Shared by every bind for the settings loads and the visibility checks.
     */
    private UserDatabase userDatabase;

    /**
     * Create an adapter
     *
     * @param context adapter view context
     * @param onFragmentInteractionListener listener for listening to a user click
     */
    UserModelListAdapter(final Context context, final OnFragmentInteractionListener onFragmentInteractionListener) {
        mContext = context;
        this.onFragmentInteractionListener = onFragmentInteractionListener;
        userModelList = new ArrayList<>();
        userDatabase = new UserDatabase(context, true);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_users, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserModel userModel = userModelList.get(position);
        // Set before the async lookups start; their callbacks compare it with their own user to
        // notice that a recycled holder now shows someone else.
        holder.userModel = userModel;
        holder.textUserName.setText(userModel.getName());
        // Each bind issues a fresh settings load, so rebinding a position after update queries
        // again.
        userDatabase.loadUserSettings(userModel.getId(), new SimpleValueListener() {
            @Override
            public void onSnapshot(final DataSnapshot dataSnapshot) {
                // A missing settings node is passed as null, and renderUserModel replaces it with
                // a default settings object.
                renderUserModel(userModel, dataSnapshot.exists() ? dataSnapshot.getValue(UserSettingsModel.class) : null, holder, position);
            }
        });

        if (onFragmentInteractionListener != null) {
            // Reads holder.userModel at click time rather than the captured user, so a recycled
            // holder reports whoever it shows now.
            holder.root.setOnClickListener(v -> onFragmentInteractionListener.onFragmentInteraction(holder.userModel, v));
            holder.imageUser.setOnClickListener(v -> onFragmentInteractionListener.onFragmentInteraction(holder.userModel, v));
        }
    }

    /**
     * Each check decides one view on its own. Every branch sets the view explicitly, so a reused
     * holder does not keep a previous user's badge, about text or picture, and a check that
     * returns after the holder was rebound to another user sets nothing.
     */
    private void renderUserModel(final UserModel userModel, final UserSettingsModel settings, final ViewHolder holder, final int position) {
        // Gives the three checks a non-null settings object even when none is stored.
        final UserSettingsModel userSettingsModel = settings == null ? new UserSettingsModel() : settings;
        SoulDatabase.onlineCanBeShown(userModel.getId(), userSettingsModel, userDatabase, show -> {
            // A holder rebound to another user meanwhile is left to that user's own lookups.
            if (holder.userModel != userModel) return;
            if (show) {
                final long online = userModel.getOnline();
                // online is a millisecond timestamp. A user last seen 15 s ago (15000 <= 20000)
                // gets the badge, one seen 25 s ago does not, and 0 means no time was recorded, so
                // the badge is hidden.
                if (online != 0 && new Date().getTime() - online <= 20 * 1000) {
                    holder.imageOnline.setVisibility(View.VISIBLE);
                } else {
                    holder.imageOnline.setVisibility(View.GONE);
                }
            } else {
                holder.imageOnline.setVisibility(View.GONE);
            }
        });

        SoulDatabase.aboutCanBeShown(userModel.getId(), userSettingsModel, userDatabase, show -> {
            if (holder.userModel != userModel) return;
            if (show) {
                // An empty about text is hidden even when it is allowed, so no blank line appears.
                if (!TextUtils.isEmpty(userModel.getAbout())) {
                    holder.textUserAbout.setText(userModel.getAbout());
                    holder.textUserAbout.setVisibility(View.VISIBLE);
                } else {
                    holder.textUserAbout.setVisibility(View.GONE);
                }
            } else {
                holder.textUserAbout.setVisibility(View.GONE);
            }
        });

        SoulDatabase.pictureCanBeShown(userModel.getId(), userSettingsModel, userDatabase, show -> {
            if (holder.userModel != userModel) return;
            if (show) {
                FileUtil.loadGlideImage(mContext, userModel.getPhoto(), holder.imageUser);
            } else {
                // A hidden picture is replaced by the placeholder, so a recycled holder does not
                // keep the previous user's photo.
                holder.imageUser.setImageResource(R.drawable.no_picture);
            }
        });
    }


    @Override
    public int getItemCount() {
        return userModelList.size();
    }

    void add(final UserModel userModel) {
        userModelList.add(userModel);
        // The new item is last, so with 3 items before, the list has 4 and position 3 is
        // announced.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Works as an upsert: a matching id replaces the entry in place and refreshes that row,
     * otherwise the user is appended.
     */
    void update(final UserModel userModel) {
        for (final UserModel userModel2 : userModelList) {
            if (userModel2.getId().equals(userModel.getId())) {
                final int index = userModelList.indexOf(userModel2);
                userModelList.set(index, userModel);
                notifyItemChanged(index);
                // Returning right after set leaves the loop before it can continue, and only the
                // first entry with that id is replaced.
                return;
            }
        }
        add(userModel);
    }

    /**
     * Null input and unknown ids leave the list unchanged.
     */
    void remove(final UserModel userModel) {
        if (userModel == null) return;
        for (final UserModel userModel2 : userModelList) {
            if (userModel2.getId().equals(userModel.getId())) {
                final int index = userModelList.indexOf(userModel2);
                userModelList.remove(index);
                notifyItemRemoved(index);
                // Returning at once after removing from the list being iterated keeps the for-each
                // iterator from advancing over the changed list.
                return;
            }
        }
    }

    /**
     * View holder for the user account display
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_user)
        CircleImageView imageUser;

        @BindView(R.id.image_online)
        CircleImageView imageOnline;

        @BindView(R.id.text_user_name)
        TextView textUserName;

        @BindView(R.id.text_user_about)
        TextView textUserAbout;

        /**
         * The whole row view, used as a click target next to the picture.
         */
        final View root;
        UserModel userModel;

        ViewHolder(final View view) {
            super(view);
            this.root = view;
            ButterKnife.bind(this, view);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + userModel.getName() + "'";
        }
    }
}
