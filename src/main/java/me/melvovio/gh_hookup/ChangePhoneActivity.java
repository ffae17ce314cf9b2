/*
 * Replaces the signed-in user's phone number. The typed number, prefixed with the picked country
 * code, is sent for SMS verification. The resulting credential, from auto-retrieval or from the
 * typed code plus the stored verification id, goes through updatePhoneNumber, which updates the
 * Auth user first and then writes the phone field. sendCode sets phoneNumber, and onCodeSent sets
 * verificationId; both are read later by the callbacks and the Verify button, so Verify depends on
 * a code having been sent. A progress dialog covers each network step and is hidden on success or
 * through showError.
 */
package me.melvovio.gh_hookup;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;

import java.util.concurrent.TimeUnit;

import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.network.UserDatabase;

/**
 * Changes the account's phone number: the new number is verified with an SMS code as in sign-in,
 * set on the signed-in Auth user, then stored in users/<uid>/phone.
 */
public class ChangePhoneActivity extends BaseActivity {

    private CountryCodePicker countryCodePicker;
    private EditText inputNumber;
    private EditText inputCode;
    private DialogUtil dialogUtil;
    private UserDatabase userDatabase;
    /**
     * The full number with its country prefix; it is shown in the code prompt and written to the
     * database after Auth accepts it.
     */
    private String phoneNumber;
    /**
     * Set by onCodeSent and paired with the typed code to build the credential.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        dialogUtil = new DialogUtil(this);
        userDatabase = new UserDatabase(this, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        countryCodePicker = findViewById(R.id.country_picker);
        inputNumber = findViewById(R.id.input_number);
        inputCode = findViewById(R.id.input_code);

        // Formats the number as it is typed; normalizeNumber in sendCode strips that formatting
        // again.
        inputNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        findViewById(R.id.btn_continue).setOnClickListener(v -> sendCode());
        findViewById(R.id.btn_verify).setOnClickListener(v -> {
            String code = inputCode.getText().toString().trim();
            // An empty code is ignored with no message, and no dialog is shown.
            if (TextUtils.isEmpty(code)) return;
            dialogUtil.showProgress();
            // The credential combines the id from onCodeSent with the typed code; a wrong code
            // only fails inside updatePhoneNumber.
            updatePhoneNumber(PhoneAuthProvider.getCredential(verificationId, code));
        });
    }

    private void sendCode() {
        // normalizeNumber drops the spaces and dashes the formatter added, so input made only of
        // such characters ends up empty and is rejected.
        String number = PhoneNumberUtils.normalizeNumber(inputNumber.getText().toString().trim());
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, R.string.msg_enter_valid_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, a picker set to +49 and the input "151 234" give "+49151234".
        phoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + number;
        dialogUtil.showProgress();

        // Waits up to 60 seconds for auto-retrieval; passing the activity ties the callbacks to
        // its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Instant verification or auto-retrieval: no code has to be typed.
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        updatePhoneNumber(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        showError(e.getMessage());
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        // The code field is hidden until now; it appears only once a code is on
                        // its way.
                        dialogUtil.hideProgress();
                        verificationId = id;
                        findViewById(R.id.wrap_code).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.otp_helper_text)).setText(Html.fromHtml(
                                String.format(getString(R.string.msg_enter_otp), phoneNumber)));
                    }
                });
    }

    /**
     * A wrong or expired code fails here, before anything is written.
     */
    private void updatePhoneNumber(PhoneAuthCredential credential) {
        // The Auth user is updated first, and the database is written only inside the success
        // branch, so a rejected credential leaves the stored phone untouched.
        userDatabase.getFirebaseUser().updatePhoneNumber(credential).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                showError(task.getException() != null ? task.getException().getMessage()
                        : getString(R.string.error_unknown));
                return;
            }
            // On success the dialog closes, a toast confirms and the activity finishes; a database
            // error goes to showError.
            userDatabase.updateField(userDatabase.getUid(), "phone", phoneNumber, result -> {
                dialogUtil.hideProgress();
                Toast.makeText(this, R.string.chat_number_changed, Toast.LENGTH_SHORT).show();
                finish();
            }, e -> showError(e.getMessage()), null);
        });
    }

    /**
     * Shared failure path: it always hides the progress dialog before the toast, so no error
     * leaves the dialog on screen.
     */
    private void showError(String message) {
        dialogUtil.hideProgress();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
