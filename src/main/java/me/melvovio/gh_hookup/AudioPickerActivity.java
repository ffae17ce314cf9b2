/*
 * Lists audio files found on the device for multiple selection and returns the chosen ones to the
 * caller. The adapter reports each selection change back here, which shows or hides the done
 * button and updates the count in the toolbar subtitle. Search text from SearchLiveo is delayed
 * through a shared Handler and Runnable before it filters the adapter. Closing the search cancels
 * any pending filter and clears the search text. Done with a selection sets RESULT_OK with the
 * list under SOUL_DATA_TYPE_AUDIO.
 */
package me.melvovio.gh_hookup;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.melvovio.gh_hookup.ui.adapter.AudioPickerAdapter;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.AudioModel;

public class AudioPickerActivity extends BaseActivity
        implements MultiSelect.OnSelectionChangedListener<AudioModel>, SearchLiveo.OnHideSearchListener, SearchLiveo.OnSearchListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.search_view)
    SearchLiveo searchLiveo;
    @BindView(R.id.list_users)
    RecyclerView recyclerView;
    @BindView(R.id.fab_done)
    FloatingActionButton fabDone;

    /**
     * Created in setupComponents. runnable holds the pending search so a newer keystroke can
     * cancel it.
     */
    private Handler handler;
    private Runnable runnable;

    private AudioPickerAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);
        ButterKnife.bind(this);

        // Registers this activity as both the search listener and the hide-search listener.
        searchLiveo.with(this).hideSearch(this).build();

        // The order matters: the handler must exist before searches arrive. setupToolbar installs
        // the action bar before onClearSelection sets its subtitle. The adapter must exist before
        // listeners or menu actions use it.
        setupComponents();
        setupToolbar();
        initRecyclerView();
        initListeners();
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
                // Acts as a toggle: with 3 of 5 items selected it selects all, and with 5 of 5 it
                // clears the selection.
                if (listAdapter.getSelected().size() != listAdapter.getItemCount())
                    listAdapter.selectAll();
                else
                    listAdapter.clearSelection();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupComponents() {
        handler = new Handler();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.txt_select_audio);

        onClearSelection();
    }

    private void initRecyclerView() {
        listAdapter = new AudioPickerAdapter(this);
        listAdapter.setSelectionChangedListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);

        // load recyclerView
        listAdapter.setAudioModelList(FileUtil.getAudioListFromStorage(this));
    }

    private void initListeners() {
        fabDone.hide();
        fabDone.setOnClickListener(v -> {
            List<AudioModel> selectedAudios = listAdapter.getSelected();

            // With nothing selected the screen closes without setResult, so the caller receives
            // RESULT_CANCELED.
            if (selectedAudios.isEmpty()) {
                finish();
                return;
            }

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("SOUL_DATA_TYPE_AUDIO", (ArrayList<AudioModel>) selectedAudios);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void onSelectionChanged(int position, AudioModel item, boolean selected, int countSelected) {
        if (countSelected > 0) fabDone.show();
        else fabDone.hide();

        // The subtitle is the selected-count string formatted with the current count, e.g. 3.
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.format(getString(R.string.txt_selected_count), countSelected));
    }

    @Override
    public void onSelectionModeChanged(boolean isLongPress) {

    }

    @Override
    public void onClearSelection() {
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.format(getString(R.string.txt_selected_count), 0));
        fabDone.hide();
    }

    @Override
    public void hideSearch() {
        // Cancels a search still waiting out its delay, so it cannot reapply a filter after the
        // search was closed.
        if (runnable != null)
            handler.removeCallbacks(runnable);

        listAdapter.clearSearchText();
    }

    @Override
    public void changedSearch(CharSequence s) {
        runSearchHandler(s.toString());
    }

    private void runSearchHandler(String text) {
        if (runnable != null)
            handler.removeCallbacks(runnable);

        // Typing "ab" within 500 ms cancels the filter for "a", and only "ab" is applied.
        runnable = () -> listAdapter.setSearchText(text);
        handler.postDelayed(runnable, 500);
    }
}
