/*
 * Shows a bottom sheet with a five-column grid of the emoji strings from PhotoEditor.getEmojis,
 * and hands the tapped emoji to the registered EmojiListener before closing. setupDialog inflates
 * the layout, adds a sheet callback that dismisses once the sheet is swiped hidden, and attaches
 * the adapter. Every way of closing (cancel, dismiss or destruction) is passed on to the optional
 * dismiss listener. Both listeners are plain fields set by callers, so they should be set before
 * the sheet is shown.
 */
package me.melvovio.gh_hookup.ui.emoji;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.util.ArrayList;
import java.util.Objects;

import me.melvovio.gh_hookup.R;

public class EmojiListFragment extends BottomSheetDialogFragment {

    /**
     * Optional; when it is null a tap still closes the sheet but reports nothing.
     */
    private EmojiListener mEmojiListener;
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        callOnDismissListener(dialog);
    }

    /**
     * Cancel, dismiss and destruction each call the dismiss listener, so it can run more than once
     * for one closing and must tolerate repeated calls.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        callOnDismissListener(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No dialog is available at this point, so the listener gets null as its argument.
        callOnDismissListener(null);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.layout_emoji_list, null);
        dialog.setContentView(contentView);

        // Get bottom sheet behavior
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        // The cast relies on setContentView having placed the view inside a CoordinatorLayout
        // child, whose layout params carry the sheet behavior.
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            // Add callback
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RecyclerView emojiRv = contentView.findViewById(R.id.list_emoji);
        // Five columns per row, so for example twelve emojis fill rows of 5, 5 and 2.
        emojiRv.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        EmojiAdapter emojiAdapter = new EmojiAdapter();
        emojiRv.setAdapter(emojiAdapter);
    }

    public void setEmojiListener(EmojiListener emojiListener) {
        mEmojiListener = emojiListener;
    }

    /**
     * Swiping the sheet fully down reaches STATE_HIDDEN, which dismisses the fragment so the
     * dialog does not stay open while invisible; slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    private void callOnDismissListener(DialogInterface dialogInterface) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }
    }

    /**
     * A non-static inner class, so its holders can read mEmojiListener and call the fragment's
     * dismiss.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

        ArrayList<String> emojisList;

        EmojiAdapter() {
            // The fragment must be attached to an activity here, or requireNonNull throws
            // NullPointerException; setupDialog creates the adapter while the fragment is
            // attached.
            emojisList = PhotoEditor.getEmojis(Objects.requireNonNull(getActivity()));
        }

        @NonNull
        @Override
        public EmojiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_emoji, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiAdapter.ViewHolder holder, int position) {
            holder.txtEmoji.setText(emojisList.get(position));
        }

        @Override
        public int getItemCount() {
            return emojisList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView txtEmoji;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                txtEmoji = itemView.findViewById(R.id.text_emoji);
                // getLayoutPosition maps the tapped row back into emojisList, and the sheet closes
                // whether or not a listener is set.
                itemView.setOnClickListener(v -> {
                    if (mEmojiListener != null)
                        mEmojiListener.onEmojiClick(emojisList.get(getLayoutPosition()));
                    dismiss();
                });
            }
        }
    }

    public interface EmojiListener {
        void onEmojiClick(String emojiUnicode);
    }
}
