// Replacement for OtpView (com.mukesh), which the registry does not serve: a numeric EditText of
// six digits that reports the code once all six are entered.
package com.mukesh;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    /**
     * Always six digits: unlike the library, an itemCount attribute in the layout is ignored.
     */
    private static final int ITEM_COUNT = 6;
    private OnOtpCompletionListener listener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(ITEM_COUNT)});
        setLetterSpacing(0.5f);
        setGravity(Gravity.CENTER);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (listener != null && text.length() == ITEM_COUNT)
            listener.onOtpCompleted(text.toString());
    }
}
