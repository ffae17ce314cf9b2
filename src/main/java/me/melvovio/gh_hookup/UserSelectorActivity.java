/*
 * Lets the user pick users from a live database list and returns the chosen users to the caller.
 * Intent extras set the title, preselected ids, ids to hide, and whether an empty pick is allowed;
 * missing lists become empty, and a missing signed-in uid finishes the activity. A value listener
 * added in initListeners rebuilds the adapter on every change, skipping hidden and unlistable
 * users. The done button returns the selection on the received intent with RESULT_OK, selection
 * callbacks update the subtitle count and done button, and search text reaches the adapter after a
 * 500 ms debounce.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.liveo.searchliveo.SearchLiveo;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.melvovio.gh_hookup.ui.adapter.SelectableUserListAdapter;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class UserSelectorActivity extends BaseActivity implements MultiSelect.OnSelectionChangedListener<UserModel>, SearchLiveo.OnHideSearchListener, SearchLiveo.OnSearchListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.search_view)
    SearchLiveo searchLiveo;
    @BindView(R.id.list_users)
    RecyclerView recyclerView;
    @BindView(R.id.fab_done)
    FloatingActionButton fabDone;

    private Context mContext;
    private Intent intentReceived;
    private UserDatabase userDatabase;
    private SelectableUserListAdapter listAdapter;

    /**
     * Handler and pending runnable implement the search debounce; runnable is the last scheduled
     * search, or null.
     */
    private Handler handler;
    private Runnable runnable;

    private String currentUserId;
    private String intentReceivedTitle;
    private ArrayList<String> preselectedUserIds;
    private ArrayList<String> excludedUserIds;
    /**
     * Without the intent extra, a non-empty selection is required before the done button appears.
     */
    private boolean allowEmptySelection = false;

    private ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Clearing first makes each snapshot replace the whole list instead of adding to it.
            listAdapter.clear();

            // A missing or childless snapshot leaves the list empty and keeps the preselected ids
            // for a later load.
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    UserModel userModel = data.getValue(UserModel.class);

                    if (SoulDatabase.isUserCanBeListed(mContext, userModel)) {
                        // Hidden ids are dropped; preselected ids are added already selected.
                        if (!excludedUserIds.contains(userModel.getId())) {
                            listAdapter.add(userModel, preselectedUserIds.contains(userModel.getId()));
                        }
                    }
                }

                // Preselection applies only to the first load that has users; later snapshots add
                // users unselected.
                preselectedUserIds.clear();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selector);

        ButterKnife.bind(this);

        // This activity receives both search text changes and the search-hide event.
        searchLiveo.with(this).hideSearch(this).build();

        // setupComponents reads the uid before parseIntent checks it. initRecyclerView must come
        // before initListeners, whose database listener fills the adapter.
        setupComponents();
        parseIntent(getIntent());
        setupToolbar();
        initRecyclerView();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors initListeners, which adds the listener only when the uid is set.
        if (this.currentUserId != null) {
            this.userDatabase.removeValueEventListener(this.valueEventListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_user_selection, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;

            case R.id.action_search:
                searchLiveo.show();

                return true;

            case R.id.action_select_all:
                // Toggle: with 5 users and 3 selected it selects all; with 5 of 5 selected it
                // clears the selection.
                if (listAdapter.getSelected().size() != listAdapter.getItemCount()) {
                    listAdapter.selectAll();
                } else {
                    listAdapter.clearSelection();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupComponents() {
        this.mContext = this;
        this.userDatabase = new UserDatabase(this);
        this.currentUserId = Client.getUid();
        this.handler = new Handler();
    }

    private void parseIntent(Intent intent) {
        // Returning here leaves both id lists null; the database listener that reads them is only
        // added when the uid is set.
        if (currentUserId == null) {
            finish();

            return;
        }

        if (intent != null) {
            this.intentReceived = intent;

            if (intent.hasExtra("SOUL_DATA_TYPE_TITLE")) {
                this.intentReceivedTitle = intent.getStringExtra("SOUL_DATA_TYPE_TITLE");
            }

            if (intent.hasExtra("DATA_PRESELECT_LIST")) {
                this.preselectedUserIds = intent.getStringArrayListExtra("DATA_PRESELECT_LIST");
            }

            if (intent.hasExtra("DATA_EXCLUDED_LIST")) {
                this.excludedUserIds = intent.getStringArrayListExtra("DATA_EXCLUDED_LIST");
            }

            if (intent.hasExtra("DATA_ALLOW_EMPTY")) {
                this.allowEmptySelection = intent.getBooleanExtra("DATA_ALLOW_EMPTY", false);
            }
        }

        // Ensures there is always an intent to carry the result back.
        if (this.intentReceived == null) {
            this.intentReceived = new Intent();
        }

        if (this.preselectedUserIds == null) {
            this.preselectedUserIds = new ArrayList<>();
        }

        if (this.excludedUserIds == null) {
            this.excludedUserIds = new ArrayList<>();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);

        if (this.intentReceivedTitle != null) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(this.intentReceivedTitle);
        }

        // Starts the subtitle at a count of zero and hides the done button when an empty pick is
        // not allowed.
        onClearSelection();
    }

    private void initRecyclerView() {
        this.listAdapter = new SelectableUserListAdapter(this);
        this.listAdapter.setSelectionChangedListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);
    }

    private void initListeners() {
        if (!this.allowEmptySelection) {
            fabDone.hide();
        } else {
            fabDone.show();
        }

        fabDone.setOnClickListener((view) -> {
            List<UserModel> selectedUsers = listAdapter.getSelected();

            // With nothing selected and empty not allowed, the activity closes without setting a
            // result, so the caller gets the default RESULT_CANCELED.
            if (selectedUsers.isEmpty() && !allowEmptySelection) {
                finish();

                return;
            }

            // The received intent is reused, so its original extras go back with the selection.
            intentReceived.putParcelableArrayListExtra("SOUL_DATA_TYPE_USER", (ArrayList) selectedUsers);

            setResult(RESULT_OK, intentReceived);
            finish();
        });

        if (this.currentUserId != null) {
            this.userDatabase.addValueEventListener(this.valueEventListener);
        }
    }

    @Override
    public void onSelectionChanged(int adapterPosition, UserModel model, boolean selected, int selectedCount) {
        // When an empty pick is allowed, the done button stays visible whatever the count.
        if (!this.allowEmptySelection) {
            if (selectedCount > 0) {
                fabDone.show();
            } else {
                fabDone.hide();
            }
        }

        Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.format(getString(R.string.txt_selected_count), selectedCount));
    }

    @Override
    public void onSelectionModeChanged(boolean isSelecting) {
    }

    @Override
    public void onClearSelection() {
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.format(getString(R.string.txt_selected_count), 0));

        if (!this.allowEmptySelection) {
            fabDone.hide();
        }
    }

    /**
     * Drops any pending search and removes the filter, so a late runnable cannot bring the filter
     * back after the search closes.
     */
    @Override
    public void hideSearch() {
        if (this.runnable != null) {
            this.handler.removeCallbacks(this.runnable);
        }

        this.listAdapter.clearSearchText();
    }

    @Override
    public void changedSearch(CharSequence charSequence) {
        runSearchHandler(charSequence.toString());
    }

    /**
     * Debounce: typing "a" and then "ab" within 500 ms removes the first runnable, so only "ab" is
     * applied, 500 ms after the last change.
     */
    private void runSearchHandler(final String searchText) {
        if (this.runnable != null) {
            this.handler.removeCallbacks(this.runnable);
        }

        this.runnable = () -> this.listAdapter.setSearchText(searchText);

        this.handler.postDelayed(this.runnable, 500);
    }

}
