package me.melvovio.gh_hookup.ui.signin.phone;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mukesh.OtpView;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SignInActivity;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Phone-code entry step. Entry and resend unlock 30 seconds after each successful send.
 */
public class SignInPhoneVerifyFragment extends Fragment {

    @BindView(R.id.otp_helper_text)
    AppCompatTextView otpHelperText;

    @BindView(R.id.otp_view)
    OtpView otpView;

    @BindView(R.id.btn_resend)
    FancyButton buttonResend;

    /**
     * Set in onAttach. The host must be a SignInActivity or the cast there throws
     * ClassCastException.
     */
    private SignInActivity context;
    private CountDownTimer countDownTimer;
    private Handler handler;
    private Runnable runnable;
    private boolean isAutoCapturedCode = false;

    /**
     * Creates and returns a new instance of this class
     *
     * @return Instance of SignInPhoneVerifyFragment
     */
    public static SignInPhoneVerifyFragment newInstance() {
        return new SignInPhoneVerifyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled here and again in onDetach. The null check covers a timer never started and
        // one already finished, since onFinish clears the field.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (countDownTimer != null) countDownTimer.cancel();
        if (runnable != null) {
            // Drops the pending 30-second unlock so it cannot touch the views after detach.
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_phone_verify, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (SignInActivity) context;
        // With no Looper argument this posts to the thread running onAttach, the main thread.
        this.handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set when shown (the pager makes neighbouring pages early; only the page shown is resumed).
        // Listener for the event, when the code is sent
        context.setOnSendCodeListener(new SignInActivity.OnCodeListener() {
            @Override
            public void onStart() {
                // A new send clears any typed code and blocks resending until the send succeeds or
                // fails.
                otpHelperText.setText(R.string.txt_please_wait);
                otpView.setText("");
                buttonResend.setEnabled(false);
            }

            @Override
            public void onError(String errorMessage) {
                otpHelperText.setText(errorMessage);
                // Re-enabled so the user can retry after a failed send.
                buttonResend.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                initializeCodeEnterView();
            }
        });

        // Listener for the event, when code is entered and verification process starts
        context.setOnVerifyCodeListener(new SignInActivity.OnCodeListener() {
            @Override
            public void onStart() {
                buttonResend.setEnabled(false);
            }

            @Override
            public void onError(String errorMessage) {
                otpHelperText.setText(errorMessage);
                // A rejected code is cleared so a fresh code can be typed.
                otpView.setText("");
                buttonResend.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                // Complete the verification, telling whether a UserModel is already available
                context.instantVerificationComplete(context.getUserModel() != null);
            }
        });

        // The page may have been made before a number was entered; later sends run it in onSuccess.
        if (runnable == null) initializeCodeEnterView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Event listener for OtpView operations
        otpView.setOtpCompletionListener(code -> {
            otpView.clearFocus();
            if (!isAutoCapturedCode) {
                hideKeyboard();
                isAutoCapturedCode = false;
            }

            // verifyEnteredVerificationCode takes no argument, so the code must be stored first.
            context.setEnteredVerificationCode(code);
            context.verifyEnteredVerificationCode();
        });

        // Click listeners for the buttons
        buttonResend.setOnClickListener(v -> context.resendVerificationCode());
    }

    /**
     * Initialize the code enter views and values
     */
    private void initializeCodeEnterView() {
        otpView.clearFocus();
        // Entry stays disabled until the delayed runnable below enables it.
        otpView.setEnabled(false);
        otpView.setText("");
        buttonResend.setEnabled(false);
        // Without a phone number nothing is started, so entry and resend stay disabled.
        if (context.getEnteredPhoneNumber() != null) {

            otpHelperText.setText(Html.fromHtml(String.format(getString(R.string.msg_waiting_otp), context.getFormattedEnteredPhoneNumber())));

            // Start the OTP resend timer
            startResendTimer();

            // An unlock still pending from an earlier send is dropped, so only this send's runs.
            if (runnable != null) handler.removeCallbacks(runnable);
            runnable = () -> {
                otpHelperText.setText(Html.fromHtml(String.format(getString(R.string.msg_enter_otp), context.getFormattedEnteredPhoneNumber())));
                buttonResend.setEnabled(true);
                otpView.setEnabled(true);
                otpView.requestFocus();
            };

            // This 30000 ms delay matches the timer in startResendTimer, so the button unlocks as
            // its countdown reaches zero.
            handler.postDelayed(runnable, 30000);
        }
    }

    /**
     * Start the timer for the resend OTP button
     */
    private void startResendTimer() {
        // A countdown still running from an earlier send is stopped, so only one ticks.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(30000, 1000) { // 30 second period
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,400 ms left shows 29. The argument is a long.
                buttonResend.setText(String.format(getString(R.string.txt_resend_code_in), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                buttonResend.setText(getString(R.string.txt_resend));
                // Cleared so onDestroy and onDetach skip cancelling a finished timer.
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
        }
    }
}
