/*
 * Bottom sheet that lists the ids in a status's views list. It shows their count and hands the
 * same list to ViewsAdapter in a vertical list with dividers. While the sheet is resumed, it
 * pauses the progress view of the StoriesViewerFragment instance, and it resumes that view when
 * the sheet pauses.
 */
package me.melvovio.gh_hookup.emp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.stories.StoriesViewerFragment;
import me.melvovio.gh_hookup.util.model.StatusModel;

public class ViewsBottomSheet extends BottomSheetDialogFragment {

  private final String TAG = getClass().getSimpleName();
  private StatusModel statusModel;

  /**
   * With this constructor statusModel stays null, so the sheet shows no count and an empty list.
   */
  public ViewsBottomSheet() {}

  public ViewsBottomSheet(StatusModel statusModel) {
    this.statusModel = statusModel;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.views_bottom_sheet, container, false);
    TextView noOfViews = v.findViewById(R.id.no_of_views);
    if (statusModel != null) {
      // The count is the size of the views list; for example, three viewer ids give "Viewed by 3".
      noOfViews.setText("Viewed by " + statusModel.getViews().size());
    }
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    RecyclerView recyclerView = v.findViewById(R.id.recyclerView2);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(
        new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
    ViewsAdapter adapter =
        new ViewsAdapter(requireActivity(), statusModel != null ? statusModel.getViews() : null);
    recyclerView.setAdapter(adapter);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The story progress stays paused for as long as the sheet is in the foreground; onPause
    // undoes this.
    StoriesViewerFragment.getInstance().storiesProgressView.pause();
  }

  @Override
  public void onPause() {
    super.onPause();
    StoriesViewerFragment.getInstance().storiesProgressView.resume();
  }
}
