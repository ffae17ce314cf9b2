/*
 * Shows one row per user id. Each bind first resets the row to a placeholder, then makes a chain
 * of asynchronous reads: the user's record, then their settings, then whether the photo may be
 * shown. The photo is loaded only if that last check allows it. Holders are reused, so a row can
 * be bound again before an earlier answer arrives. The row's tag therefore holds the id it was
 * last bound to, and each callback checks that tag before writing. A null list gives zero rows.
 */
package me.melvovio.gh_hookup.emp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class ViewsAdapter extends RecyclerView.Adapter<ViewsAdapter.StatusViewsHolder> {
  private List<String> list;
  private Context context;
  /**
   * Created once per adapter and shared by the lookups of every row.
   */
  private UserDatabase userDatabase;

  public ViewsAdapter(Context context, List<String> list) {
    this.list = list;
    this.context = context;
    userDatabase = new UserDatabase(context, true);
  }

  @Override
  public StatusViewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_views_bottom_sheet, parent, false);

    return new StatusViewsHolder(view);
  }

  @Override
  public void onBindViewHolder(StatusViewsHolder holder, int position) {

    String userId = list.get(position);
    // Placeholder text and picture that stay if the user record is missing, has no id, or the read
    // is cancelled, or while the photo may not be shown.
    holder.textView.setText("loading ...");
    // The tag records which id this holder now shows, so the callbacks below can drop answers
    // meant for an earlier binding.
    holder.itemView.setTag(userId);
    // Clearing the view in Glide cancels any image request still pending for the holder's previous
    // user, so that image cannot land after the placeholder is set.
    Glide.with(context).clear(holder.circleImageView);
    holder.circleImageView.setImageResource(R.drawable.no_picture);

    userDatabase.getUserInfo(
        userId,
        new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {

            final UserModel userModel = snapshot.getValue(UserModel.class);

            // A record without an id is skipped, since the id is needed to load settings and check
            // the photo. So is an answer for a row that has since been bound to another viewer.
            if (userModel != null && userModel.getId() != null
                && userId.equals(holder.itemView.getTag())) {
              holder.textView.setText(userModel.getName());

              // Settings are read by the record's own id, not the row id. A failed settings read
              // is ignored by SimpleValueListener, which leaves the placeholder picture.
              userDatabase.loadUserSettings(
                  userModel.getId(),
                  new SimpleValueListener() {

                    @Override
                    public void onSnapshot(DataSnapshot dataSnapshot) {
                      UserSettingsModel userSettingsModel =
                          UserDatabase.settingsModel(dataSnapshot);
                      // Only load the photo if the user's privacy settings allow it
                      SoulDatabase.pictureCanBeShown(
                          userModel.getId(),
                          userSettingsModel,
                          userDatabase,
                          canBeShown -> {
                            // The tag is checked a second time because this answer comes even
                            // later than the user record.
                            if (canBeShown && userId.equals(holder.itemView.getTag())) {
                              FileUtil.loadGlideImage(
                                  context, userModel.getPhoto(), holder.circleImageView);
                            }
                          });
                    }
                  });
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {}
        });
  }

  @Override
  public int getItemCount() {
    // A null list, as passed by ViewsBottomSheet when it has no status, shows an empty list.
    return list != null ? list.size() : 0;
  }

  public static class StatusViewsHolder extends RecyclerView.ViewHolder {

    private CircleImageView circleImageView;
    private TextView textView;

    public StatusViewsHolder(View itemView) {
      super(itemView);
      circleImageView = itemView.findViewById(R.id.circleImageView);
      textView = itemView.findViewById(R.id.textView);
    }
  }
}
