package me.melvovio.gh_hookup.ui.text;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.util.Objects;

import me.melvovio.gh_hookup.R;

/**
 * <p>A convenience class to create and show a Text Editor Dialog. This class can be used to show a
 * Text Editor Dialog whenever required. It also provide the text color selection while
 * entering text.</p>
 *
 * @see ColorSeekBar
 */
public class TextEditorDialogFragment extends DialogFragment {
    private static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";
    private EditText mAddTextEditText;
    private InputMethodManager mInputMethodManager;
    private DialogInterface.OnDismissListener onDismissListener;
    private int mColorCode;
    private TextEditor mTextEditor;
    private TextView mAddTextDoneTextView;
    private ColorSeekBar mColorSeekBar;

    /**
     * Callback on Text Editor listener
     */
    public interface TextEditor {
        void onDone(final String inputText, final int colorCode);
    }

    /**
     * Dismiss, cancel and destroy all notify the listener, so one close can reach it more than
     * once. Listeners must tolerate repeats.
     */
    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        callOnDismissListener(dialog);
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        callOnDismissListener(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes null as the dialog here, so the listener must accept a null argument.
        callOnDismissListener(null);
    }

    /**
     * Show the Dialog
     *
     * @param activity Activity Instance
     * @param inputText text to show on first request
     * @param colorCode text color code to show on first request
     * @return return {@link TextEditorDialogFragment} instance
     */
    public static TextEditorDialogFragment show(
            @NonNull final AppCompatActivity activity,
            final String inputText,
            @ColorInt final int colorCode) {
        // Initial text and colour go in the arguments Bundle rather than fields, so they survive
        // the fragment being recreated.
        final Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        final TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    /**
     * Show the Dialog
     *
     * @param activity Activity instance
     * @return return {@link TextEditorDialogFragment} instance
     */
    public static TextEditorDialogFragment show(@NonNull final AppCompatActivity activity) {
        // Defaults to empty text in R.color.white.
        return show(activity, "", ContextCompat.getColor(activity, R.color.white));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists only from onStart. Making it full screen and transparent lets
        // the inflated layout draw the whole backdrop.
        final Dialog dialog = getDialog();
        //noinspection ConstantConditions
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow())
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_text, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddTextEditText = view.findViewById(R.id.add_text_edit_text);
        mInputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        mAddTextDoneTextView = view.findViewById(R.id.add_text_done_tv);

        mColorSeekBar = view.findViewById(R.id.color_slider);
        // After setup, the slider is the only thing that changes mColorCode, and the colour is
        // reported through onDone.
        mColorSeekBar.setOnColorChangeListener((position, value, colorCode) -> {
            mColorCode = colorCode;
            mAddTextEditText.setTextColor(colorCode);
        });

        //Make a callback on activity when user is done with text editing
        mAddTextDoneTextView.setOnClickListener(v -> {
            // Hides the keyboard and dismisses before reading the text. Empty input is dropped,
            // and without a listener nothing is reported.
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            dismiss();
            final String inputText = mAddTextEditText.getText().toString();
            if (!TextUtils.isEmpty(inputText) && mTextEditor != null) {
                mTextEditor.onDone(inputText, mColorCode);
            }
        });

        //Fill in the initial text and text color
        mAddTextEditText.setText(getArguments().getString(EXTRA_INPUT_TEXT));
        // Keeps mColorCode in step with the shown colour, so Done reports it even if the slider is
        // never moved.
        mColorCode = getArguments().getInt(EXTRA_COLOR_CODE);
        mAddTextEditText.setTextColor(mColorCode);
        // Opens the keyboard straight away so typing can start.
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * On text editor listener
     *
     * @param textEditor {@link TextEditor}
     */
    public void setOnTextEditorListener(@NonNull final TextEditor textEditor) {
        mTextEditor = textEditor;
    }

    /**
     * To notify fragment is dismiss
     *
     * @see DialogInterface.OnDismissListener
     */
    public void setOnDismissListener(@NonNull final DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void callOnDismissListener(@Nullable final DialogInterface dialog) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
