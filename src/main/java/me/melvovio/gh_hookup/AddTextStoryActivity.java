/*
 * Lets the user write a text story on a coloured background and save it as a status. Font and
 * colour are picked by cycling through resource lists. A hidden TextView copies every edit, and
 * the text size it reports is converted from pixels to dp and applied to the visible field. This
 * happens after each change, after the keyboard is shown or hidden, and after a font switch. The
 * send button shows only for non-blank text; sending stores a StatusModel with the chosen colour
 * and font strings in StatusDatabase, then closes the screen.
 */
package me.melvovio.gh_hookup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vanniktech.emoji.EmojiPopup;

import java.util.Objects;
import java.util.Random;

import me.melvovio.gh_hookup.ui.views.KeyboardSensitiveConstraintLayout;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;

public class AddTextStoryActivity extends BaseActivity {

    @BindView(R.id.container)
    KeyboardSensitiveConstraintLayout constraintLayout;
    @BindView(R.id.text_content_hidden)
    TextView textContentHidden;
    @BindView(R.id.text_content)
    AppCompatEditText textContent;

    @BindView(R.id.btn_smiley)
    AppCompatImageButton buttonSmiley;
    @BindView(R.id.btn_keyboard)
    AppCompatImageButton buttonKeyboard;
    @BindView(R.id.btn_font)
    AppCompatImageButton buttonFont;
    @BindView(R.id.btn_color)
    AppCompatImageButton buttonColor;
    @BindView(R.id.fab_send)
    FloatingActionButton buttonSend;

    /**
     * Index into colorsList. The colour button moves it forward and wraps it to 0 after the last
     * entry, and send stores the entry it points at.
     */
    private int currentColorPosition = 0;
    private String[] colorsList;

    /**
     * Index into fontsList, starting at the first font, with the same wrap rule as the colour
     * index.
     */
    private int currentFontPosition = 0;
    private String[] fontsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text_story);
        ButterKnife.bind(this);

        // load font and color lists
        fontsList = getResources().getStringArray(R.array.font_list);
        colorsList = getResources().getStringArray(R.array.color_list);

        // set a random background
        currentColorPosition = Math.abs(new Random().nextInt(colorsList.length));
        constraintLayout.setBackgroundColor(Color.parseColor(colorsList[currentColorPosition]));

        // Showing or hiding the keyboard re-measures the text after a short delay.
        constraintLayout.setKeyboardListener(shown -> reloadEditTextContent());

        // The typeface is set before the first size read, so the hidden view measures with the
        // font that is displayed.
        setTypeface(fontsList[currentFontPosition]);

        // A one-character placeholder gives the hidden view text to size before anything is typed.
        textContentHidden.setText("a", TextView.BufferType.EDITABLE);
        setTextContentSize(autosizeText(textContentHidden.getTextSize()));

        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies each edit to the hidden view, whose text size afterTextChanged then
                // reads.
                textContentHidden.setText(s, TextView.BufferType.EDITABLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setTextContentSize(autosizeText(textContentHidden.getTextSize()));

                // Whitespace-only input such as three spaces counts as empty and hides the button.
                // TextUtils.isEmpty also treats a null Editable as empty.
                if (!TextUtils.isEmpty(textContent.getText()) && !TextUtils.isEmpty(textContent.getText().toString().trim()))
                    buttonSend.show();
                else buttonSend.hide();
            }
        });

        // emoji popup swaps the smiley and keyboard buttons while shown
        EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(constraintLayout)
                .setOnEmojiPopupShownListener(() -> {
                    buttonSmiley.setVisibility(View.GONE);
                    buttonKeyboard.setVisibility(View.VISIBLE);
                })
                .setOnEmojiPopupDismissListener(() -> {
                    buttonKeyboard.setVisibility(View.GONE);
                    buttonSmiley.setVisibility(View.VISIBLE);
                })
                .setIconColor(getResources().getColor(R.color.colorPrimary))
                .build(textContent);

        // Both buttons toggle the same popup. The shown and dismiss listeners swap which of the
        // two is visible.
        buttonKeyboard.setOnClickListener(v -> emojiPopup.toggle());

        buttonSmiley.setOnClickListener(v -> emojiPopup.toggle());

        buttonFont.setOnClickListener(v -> {
            // With three fonts the index runs 0, 1, 2, 0. The reload afterwards re-measures the
            // text in the new typeface.
            ++currentFontPosition;
            if (currentFontPosition >= fontsList.length)
                currentFontPosition = 0;

            setTypeface(fontsList[currentFontPosition]);
            reloadEditTextContent();
        });

        buttonColor.setOnClickListener(v -> {
            ++currentColorPosition;
            if (currentColorPosition >= colorsList.length)
                currentColorPosition = 0;

            constraintLayout.setBackgroundColor(Color.parseColor(colorsList[currentColorPosition]));
        });

        buttonSend.setOnClickListener(v -> {
            // Uses the same rule as the button visibility. The saved text is trimmed, so " hi " is
            // stored as "hi".
            if (!TextUtils.isEmpty(textContent.getText()) && !TextUtils.isEmpty(textContent.getText().toString().trim())) {
                StatusModel statusModel = new StatusModel("STATUS_TEXT", textContent.getText().toString().trim());
                statusModel.setColor(colorsList[currentColorPosition]);
                statusModel.setFont(fontsList[currentFontPosition]);

                new StatusDatabase(this).addStatus(statusModel);
                Toast.makeText(this, R.string.txt_sending_story, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        textContent.requestFocus();
    }

    private void setTypeface(final String fontFileName) {
        // A list entry name maps to assets/fonts/name.ttf. createFromAsset throws if that file is
        // missing.
        Typeface typeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s.ttf", fontFileName));

        textContentHidden.setTypeface(typeface);
        textContent.setTypeface(typeface);
    }

    private void reloadEditTextContent() {
        final Handler handler = new Handler();
        // Runs 200 ms later on the thread that created the Handler. The placeholder goes first so
        // the second setText always replaces different text, even when the content is unchanged.
        handler.postDelayed(() -> {
            textContentHidden.setText("a", TextView.BufferType.EDITABLE);
            textContentHidden.setText(Objects.requireNonNull(textContent.getText()).toString(), TextView.BufferType.EDITABLE);
            setTextContentSize(autosizeText(textContentHidden.getTextSize()));
        }, 200);
    }

    /**
     * Converts pixels to density-independent units, e.g. 48 px at density 2.0 gives 24.
     * setTextContentSize applies that as dp, so the system font scale is not applied again.
     */
    private float autosizeText(final float textSizePixels) {
        float scaleFactor = getResources().getDisplayMetrics().density;
        return textSizePixels / scaleFactor;
    }

    private void setTextContentSize(float size) {
        // COMPLEX_UNIT_DIP turns the dp value back into the same pixel size, e.g. 24 dp at density
        // 2.0 gives 48 px.
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
