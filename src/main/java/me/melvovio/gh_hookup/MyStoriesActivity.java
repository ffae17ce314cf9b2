/*
 * Shows the signed-in user's own stories in a list that follows database changes. onCreate binds
 * the views, creates the StatusDatabase and attaches the adapter to the list. The listener is
 * added in onResume and removed in onPause, so updates arrive only between those two calls. Each
 * snapshot is mapped to a StatusRowModel and pushed into the adapter; with no data, the list is
 * emptied.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import me.melvovio.gh_hookup.ui.adapter.MyStoriesAdapter;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;

public class MyStoriesActivity extends BaseActivity implements ValueEventListener {
  /**
   * Filled by ButterKnife.bind in onCreate; it stays null before that call.
   */
  @BindView(R.id.list_status)
  RecyclerView recyclerView;
  private MyStoriesAdapter myStoriesAdapter;
  private Context mContext;
  private StatusDatabase statusDatabase;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_stories);
    // Binding must follow setContentView, because the lookups search the layout just set;
    // initRecyclerView must come after binding, since it uses recyclerView.
    ButterKnife.bind(this);

    // statusDatabase is created here, and onResume needs it, which is safe because onCreate always
    // runs before the first onResume.
    setupComponents();

    initRecyclerView();
  }

  /**
   * Set listener on resume
   */
  @Override
  protected void onResume() {
    super.onResume();
    statusDatabase.addMyStoriesListener(this);
  }

  /**
   * Remove listener on pause
   */
  @Override
  protected void onPause() {
    super.onPause();
    statusDatabase.removeMyStoriesListener(this);
  }

  @Override
  public void onDataChange(DataSnapshot dataSnapshot) {
    updateStatusList(dataSnapshot);
  }

  @Override
  public void onCancelled(DatabaseError databaseError) {

  }

  /**
   * Initialize all the non-UI components
   */
  private void setupComponents() {
    mContext = this;
    statusDatabase = new StatusDatabase(this);
  }

  private void initRecyclerView() {
    myStoriesAdapter = new MyStoriesAdapter(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    recyclerView.setAdapter(myStoriesAdapter);
  }

  /**
   * When the snapshot exists and maps to a model, the adapter gets its stories, user id and update
   * time, and the early return skips the reset. If it is missing or maps to null, only the stories
   * list is replaced with an empty one, and the earlier user id and update time stay as they were.
   */
  private void updateStatusList(DataSnapshot dataSnapshot) {
    if (dataSnapshot.exists()) {
      StatusRowModel statusRowModel = dataSnapshot.getValue(StatusRowModel.class);
      if (statusRowModel != null) {
        myStoriesAdapter.setStatusModels(statusRowModel.getStatusModels());
        myStoriesAdapter.setUserId(statusRowModel.getUserId());
        myStoriesAdapter.setLastUpdated(statusRowModel.getUpdated());
        return;
      }
    }
    myStoriesAdapter.setStatusModels(new ArrayList<>());
  }
}
