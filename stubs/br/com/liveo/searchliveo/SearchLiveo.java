// Replacement for SearchLiveo, which the registry does not serve: a search bar (back, text field,
// clear) hidden until show(); it reports each text change, and closing it reports the hide.
package br.com.liveo.searchliveo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchLiveo extends LinearLayout {
    public interface OnSearchListener {
        void changedSearch(CharSequence text);
    }

    public interface OnHideSearchListener {
        void hideSearch();
    }

    private final EditText editText;
    private OnSearchListener searchListener;
    private OnHideSearchListener hideSearchListener;

    public SearchLiveo(Context context) {
        this(context, null);
    }

    public SearchLiveo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) setBackgroundColor(0xFFFFFFFF);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(android.R.string.search_go);
        editText.setBackground(null);
        addView(button("\u2190", v -> hide()));
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(button("\u2715", v -> editText.setText("")));
        setVisibility(GONE);
    }

    private TextView button(String text, OnClickListener listener) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(22);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(listener);
        return view;
    }

    public SearchLiveo with(OnSearchListener listener) {
        searchListener = listener;
        return this;
    }

    public SearchLiveo hideSearch(OnHideSearchListener listener) {
        hideSearchListener = listener;
        return this;
    }

    public SearchLiveo build() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchListener != null) searchListener.changedSearch(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
        editText.requestFocus();
        keyboard().showSoftInput(editText, 0);
    }

    private void hide() {
        editText.setText("");
        keyboard().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        setVisibility(GONE);
        if (hideSearchListener != null) hideSearchListener.hideSearch();
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
