/*
 * Runs a phone-number sign-up wizard in which a paged set of steps, a StepView and a slogan
 * TextSwitcher advance together. Firebase phone auth sends and checks a one-time code, and the
 * user's record is then loaded or created through UserDatabase. The wizard's step, the entered
 * number, the country, the verification id and the flags are saved in Settings as they change, and
 * setupContext reads them back. A recreated activity therefore reopens on its saved step, and
 * onResume resends the code or reloads the user. Callers drive it through the public setters,
 * moveToStep and createUserModel, and hear back through two OnCodeListener callbacks that must be
 * set first.
 */
package me.melvovio.gh_hookup;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.FirebaseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.shuhart.stepview.StepView;
import com.skydoves.needs.Needs;
import com.skydoves.needs.NeedsAnimation;
import com.skydoves.needs.NeedsItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.melvovio.gh_hookup.ui.adapter.SignInAdapter;
import me.melvovio.gh_hookup.ui.views.SoulViewPager;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.Settings;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class SignInActivity extends BaseActivity {
  private Context context;
  private Needs needs;
  private Settings mSettings;
  private DialogUtil dialogUtil;
  private OnCodeListener onSendCodeListener;
  private OnCodeListener onVerifyCodeListener;
  /**
   * Set only in onCodeSent and never saved. After a restart the next request is therefore a plain,
   * non-forced one.
   */
  private PhoneAuthProvider.ForceResendingToken forceResendingToken;
  private PhoneAuthCredential savedPhoneAuthCredential;
  private FirebaseAnalytics firebaseAnalytics;

  private UserDatabase userDatabase;
  private UserModel userModel;

  @BindView(R.id.nestedScrollView) NestedScrollView nestedScrollView;
  @BindView(R.id.step_view) StepView stepView;
  @BindView(R.id.step_view_text) TextSwitcher textSwitcher;
  @BindView(R.id.view_pager) SoulViewPager soulPager;

  /**
   * Index of the current wizard step, shared by the pager, the StepView and the slogan array. It
   * is saved under SET_REG_COMPLETE_STATE so a restart resumes at the same index.
   */
  private int registrationState = 0;
  /**
   * Id returned by Firebase in onCodeSent. It is saved under SET_REG_GENERATED_CODE and combined
   * with the typed code to build a credential.
   */
  private String verificationId;
  private String enteredVerificationCode;
  private String enteredPhoneNumber;
  /**
   * Defaults used when Settings holds nothing. getEnteredPhoneNumber puts this code in front of
   * the local number.
   */
  private String enteredCountryCode = "+91";
  private String defaultCountryIso = "IN";
  /**
   * isPhoneNumberValid becomes true once a code has been sent. isPhoneNumberVerified gates the
   * move to step 2 in moveToStep.
   */
  private boolean isPhoneNumberVerified = false;
  private boolean isPhoneNumberValid = false;

  private String firebaseUserId;
  private String imageProfile;
  private String[] textSlogans;
  /**
   * Keeps onResume's restore logic to at most one run per instance. The first resume sets it, and
   * so does any pause.
   */
  private boolean isInitialized = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sign_up);
    ButterKnife.bind(this);

    // setupContext must run first because it loads registrationState, which the step view and
    // pager then use to open on the saved step.
    setupContext();
    setupNeeds();
  }

  @Override protected void onPause() {
    super.onPause();
    isInitialized = true;
  }

  @Override protected void onResume() {
    super.onResume();
    if (!isInitialized) {
      isInitialized = true;

      // Runs one second after the first resume. In state 1 (code requested) it resends the code
      // for the saved number. In states 2 and 3 it reloads the signed-in user's record.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        if (registrationState > 0) {
          switch (registrationState) {
            case 1:
              if (enteredPhoneNumber != null) {
                resendVerificationCode();
              }
              break;
            case 2:
            case 3:
              loadUserInformation();
              break;
          }
        }
      }, 1000);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // Closes the permissions popup if it is still on screen when the activity is destroyed.
    if (needs != null && needs.isShowing()) {
      needs.dismiss();
    }
  }

  private void setupContext() {
    context = this;
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    mSettings = new Settings(this);
    dialogUtil = new DialogUtil(this);
    userDatabase = new UserDatabase(this, true);
    textSlogans = getResources().getStringArray(R.array.signin_slogans);

    // Each read falls back to the field's current value. A fresh start is therefore step 0 with
    // +91 and IN, and with no number or verification id.
    registrationState = mSettings.getInt("SET_REG_COMPLETE_STATE", registrationState);
    enteredCountryCode = mSettings.getString("REG_ENTERED_COUNTRY", enteredCountryCode);
    defaultCountryIso = mSettings.getString("REG_ENTERED_ISO", defaultCountryIso);
    enteredPhoneNumber = mSettings.getString("SET_REG_ENTERED_NUMBER", null);
    verificationId = mSettings.getString("SET_REG_GENERATED_CODE", null);
    isPhoneNumberValid = mSettings.getBoolean("SET_REG_VALID_NUMBER", isPhoneNumberValid);
    isPhoneNumberVerified = mSettings.getBoolean("SET_REG_VERIFIED_NUMBER", isPhoneNumberVerified);
  }

  private void askForPermissions() {
    needs = new Needs.Builder(context).setTitle("For2 needs Permissions")
        .setTitleIconResource(R.mipmap.ic_launcher)
        .addNeedsItem(new NeedsItem(null, "SD Card", "", "For the basic functionality of For2."))
        .addNeedsItem(new NeedsItem(null, "SMS", "", "For the registration process."))
        .setDescription("The above accesses are used to better serve you.")
        .setConfirm("Confirm")
        .setBackgroundAlpha(0.6f)
        .setNeedsAnimation(NeedsAnimation.NONE)
        .build();

    Dexter.withActivity(this)
        .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS)
        .withListener(new MultiplePermissionsListener() {
          @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
            if (report.areAllPermissionsGranted()) {
              setupNeeds();
            } else {
              Toast.makeText(context, "We cannot continue without required permissions.",
                  Toast.LENGTH_SHORT).show();
              mSettings.removeRegistration();
              finish();
            }
          }

          @Override public void onPermissionRationaleShouldBeShown(
              List<PermissionRequest> permissions, PermissionToken token) {

            needs.setOnConfirmListener(() -> {
              needs.dismiss();
              needs = null;
              token.continuePermissionRequest();
            });

            needs.show(nestedScrollView);
          }
        })
        .check();
  }

  private void setupNeeds() {
    setupTextSwitcher();
    setupStepView();
    setupViewPager();
  }

  // moveToStep counts from the step shown, so a resumed wizard shows its saved step.
  private void setupStepView() {
    stepView.go(registrationState, false);
  }

  private void setupTextSwitcher() {
    textSwitcher.setInAnimation(context, android.R.anim.fade_in);
    textSwitcher.setOutAnimation(context, android.R.anim.fade_out);
    textSwitcher.setText(textSlogans[0]);
  }

  private void setupViewPager() {
    SignInAdapter adapter = new SignInAdapter(context, getSupportFragmentManager());
    soulPager.setAdapter(adapter);
    soulPager.setOffscreenPageLimit(0);
    soulPager.setCurrentItem(registrationState);

    // Marks registration as not complete and saves the step again, so the stored state matches the
    // page just shown.
    mSettings.save("SET_REG_COMPLETE", false);
    mSettings.save("SET_REG_COMPLETE_STATE", registrationState);

    // After one second swiping is switched off. From then on, steps change only through the
    // setCurrentItem calls in moveToStep and instantVerificationComplete.
    new Handler().postDelayed(() -> soulPager.setPagingEnabled(false), 1000L);
  }

  public void moveToStep() {
    // On the last step nothing moves; only a toast is shown.
    if (stepView.getCurrentStep() >= stepView.getStepCount() - 1) {
      Toast.makeText(SignInActivity.this, "Finished", Toast.LENGTH_SHORT).show();
      return;
    }

    int nextStep = stepView.getCurrentStep() + 1;

    // Step 1 needs a code to have been sent, meaning isPhoneNumberValid was set in onCodeSent or
    // restored. Step 2 needs a verified number; without one, this call starts checking the typed
    // code and returns without moving. Example: from step 0, nextStep is 1, and the move is
    // skipped until onCodeSent has run.
    switch (nextStep) {
      case 1:
        if (!isPhoneNumberValid) {
          return;
        }
        break;
      case 2:
        if (!isPhoneNumberVerified) {
          verifyEnteredVerificationCode();
          return;
        }
        break;
    }

    // The step is saved before the views move. textSlogans must have an entry at every step index
    // reached.
    mSettings.save("SET_REG_COMPLETE_STATE", nextStep);
    soulPager.setCurrentItem(nextStep, true);
    stepView.done(true);
    stepView.go(nextStep, true);
    textSwitcher.setText(textSlogans[nextStep]);
  }

  /**
   * true jumps to step 3 and requires a non-null userModel. false goes to step 2 (the profile);
   * registration stays incomplete, so a restart resumes there.
   */
  public void instantVerificationComplete(boolean completed) {
    if (completed) {
      mSettings.save("SET_REG_COMPLETE_STATE", 3);
      stepView.done(true);
      stepView.go(3, true);
      soulPager.setCurrentItem(3, true);

      // A non-empty device token on the loaded record is logged as login, otherwise as sign_up.
      // Slogans 4 and 3 are format strings filled with the user's name, so the array needs at
      // least five entries.
      if (!TextUtils.isEmpty(userModel.getDeviceToken())) {
        logAnalytics("login");
        textSwitcher.setText(String.format(textSlogans[4], userModel.getName()));
      } else {
        logAnalytics("sign_up");
        textSwitcher.setText(String.format(textSlogans[3], userModel.getName()));
      }
    } else {
      mSettings.save("SET_REG_COMPLETE_STATE", 2);

      stepView.done(true);
      stepView.go(2, true);
      soulPager.setCurrentItem(2, true);
      textSwitcher.setText(textSlogans[2]);
    }
  }

  private void logAnalytics(String registrationType) {
    Bundle bundle = new Bundle();
    // Every event carries method "phone"; the event name is whatever was passed in, here login or
    // sign_up.
    bundle.putString(FirebaseAnalytics.Param.METHOD, "phone");
    firebaseAnalytics.logEvent(registrationType, bundle);
  }

  public void resendVerificationCode() {
    // Progress is shown and onStart fires before the number is checked, so the empty-number branch
    // must hide it again through onErrorListener. onSendCodeListener must already be set.
    onStartListener(onSendCodeListener);

    String number = getEnteredPhoneNumber();

    if (TextUtils.isEmpty(number)) {
      onErrorListener(onSendCodeListener, getString(R.string.msg_enter_valid_number));
      return;
    }

    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks =
        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

          // Firebase verified the number without a typed code. The flag is saved and sign-in runs
          // at once, and any sign-in error from here is reported to onVerifyCodeListener, not the
          // send-code listener.
          @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
            isPhoneNumberVerified = true;
            savedPhoneAuthCredential = credential;
            mSettings.save("SET_REG_VERIFIED_NUMBER", true);
            signInWithPhoneAuthCredential(credential);
          }

          @Override public void onVerificationFailed(FirebaseException e) {
            onErrorListener(onSendCodeListener, e.getMessage());
          }

          @Override public void onCodeSent(String verificationId,
              PhoneAuthProvider.ForceResendingToken token) {
            // Paired with the typed code in verifyEnteredVerificationCode.
            SignInActivity.this.verificationId = verificationId;
            forceResendingToken = token;

            isPhoneNumberValid = true;
            mSettings.save("SET_REG_GENERATED_CODE", verificationId);
            mSettings.save("SET_REG_VALID_NUMBER", isPhoneNumberValid);

            onSuccessListener(onSendCodeListener);
          }
        };

    // Uses a 60-second timeout. The resend token from an earlier onCodeSent in this instance is
    // passed when one exists.
    if (forceResendingToken != null) {
      PhoneAuthProvider.getInstance()
          .verifyPhoneNumber(number, 60, TimeUnit.SECONDS, SignInActivity.this, callbacks,
              forceResendingToken);
    } else {
      PhoneAuthProvider.getInstance()
          .verifyPhoneNumber(number, 60, TimeUnit.SECONDS, SignInActivity.this, callbacks);
    }
  }

  public void verifyEnteredVerificationCode() {
    // With no typed code, an error naming the full number is reported and Firebase is not
    // contacted.
    if (TextUtils.isEmpty(getEnteredVerificationCode())) {
      onErrorListener(onVerifyCodeListener,
          String.format(getString(R.string.msg_enter_otp), getEnteredPhoneNumber()));
    } else {
      onStartListener(onVerifyCodeListener);

      // verificationId may have been restored from Settings, so entry still works after a restart.
      savedPhoneAuthCredential =
          PhoneAuthProvider.getCredential(verificationId, getEnteredVerificationCode());
      signInWithPhoneAuthCredential(savedPhoneAuthCredential);
    }
  }

  private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
    FirebaseAuth auth = FirebaseAuth.getInstance();
    auth.signInWithCredential(credential).addOnCompleteListener(task -> {
      // A success that carries a user goes on to load that user's record. Any failure clears the
      // verified flag. If the task failed without an exception, only the progress dialog is hidden
      // and no listener is told.
      if (task.isSuccessful() && task.getResult() != null) {
        if (task.getResult().getUser() == null) {
          isPhoneNumberVerified = false;
          onErrorListener(onVerifyCodeListener, getString(R.string.error_unknown));
        } else {
          loadUserInformation();
        }
      } else {
        isPhoneNumberVerified = false;

        if (task.getException() != null) {
          onErrorListener(onVerifyCodeListener, task.getException().getMessage());
        } else {
          dialogUtil.hideProgress();
        }
      }
    });
  }

  private void loadUserInformation() {
    firebaseUserId = Client.getUid();

    // With no signed-in user, the saved registration is cleared and Client.forceRestartActivity is
    // called with this class, so the wizard starts over.
    if (firebaseUserId == null) {
      mSettings.removeRegistration();
      Client.forceRestartActivity(context, SignInActivity.class);
    } else {
      dialogUtil.showProgress();
      userDatabase.getUserInfo(firebaseUserId, new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {
          // When no record exists, userModel keeps its earlier value, possibly null, and success
          // is still reported. Callers must therefore handle a null getUserModel after this
          // success.
          if (dataSnapshot.exists()) {
            userModel = dataSnapshot.getValue(UserModel.class);
          }

          onSuccessListener(onVerifyCodeListener);
        }

        @Override public void onCancelled(DatabaseError databaseError) {
          onErrorListener(onVerifyCodeListener, databaseError.getMessage());
        }
      });
    }
  }

  public void createUserModel(String userName) {
    dialogUtil.showProgress();

    // firebaseUserId comes from loadUserInformation, and imageProfile from setImageProfile, which
    // may never have been called. The last argument is the creation time in milliseconds.
    userModel = new UserModel(firebaseUserId, userName, imageProfile, "", "", "TYPING_NONE", new Date().getTime());
    userModel.setPhone(getEnteredPhoneNumber());

    // Only a successful write jumps the wizard to step 3. On failure the error is toasted and the
    // wizard stays where it is.
    userDatabase.updateUserModel(userModel, model -> {
      dialogUtil.hideProgress();
      instantVerificationComplete(true);
    }, error -> {
      dialogUtil.hideProgress();
      Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
    });
  }

  /* ########## Getter and Setter for Easy Access ########## */
  public Settings getSettings() {
    return mSettings;
  }

  public String getFirebaseUserId() {
    return firebaseUserId;
  }

  public UserModel getUserModel() {
    return userModel;
  }

  public UserDatabase getUserDatabase() {
    return userDatabase;
  }

  public void setImageProfile(String imageProfile) {
    this.imageProfile = imageProfile;
  }

  public String getEnteredPhoneNumber() {
    // Joins the country code and the local number; for example "+91" and "12345" give "+9112345".
    // Returns null when no local number is stored.
    return !TextUtils.isEmpty(enteredPhoneNumber) ? enteredCountryCode + enteredPhoneNumber : null;
  }

  public void setEnteredPhoneNumber(String phoneNumber) {
    mSettings.save("SET_REG_ENTERED_NUMBER", phoneNumber);
    enteredPhoneNumber = phoneNumber;
  }

  public String getPlainEnteredPhoneNumber() {
    return enteredPhoneNumber;
  }

  public String getEnteredCountryCode() {
    return enteredCountryCode;
  }

  public void setEnteredCountryCode(String countryCode) {
    mSettings.save("REG_ENTERED_COUNTRY", countryCode);
    enteredCountryCode = countryCode;
  }

  public String getDefaultCountryIso() {
    return defaultCountryIso;
  }

  public void setDefaultCountryIso(String defaultCountryIso) {
    mSettings.save("REG_ENTERED_ISO", defaultCountryIso);
    this.defaultCountryIso = defaultCountryIso;
  }

  public int getEnteredCountryCodeInt() {
    // Strips the plus sign, so "+91" gives 91. Any other non-digit characters make parseInt throw
    // NumberFormatException.
    return Integer.parseInt(enteredCountryCode.replace("+", ""));
  }

  public String getFormattedEnteredPhoneNumber() {
    // Formats the full number for display using the rules of the region in defaultCountryIso.
    return PhoneNumberUtils.formatNumber(getEnteredPhoneNumber(), defaultCountryIso);
  }

  public String getEnteredVerificationCode() {
    return enteredVerificationCode;
  }

  public void setEnteredVerificationCode(String verificationCode) {
    this.enteredVerificationCode = verificationCode;
  }

  public void setOnSendCodeListener(OnCodeListener onSendCodeListener) {
    this.onSendCodeListener = onSendCodeListener;
  }

  public void setOnVerifyCodeListener(OnCodeListener onVerifyCodeListener) {
    this.onVerifyCodeListener = onVerifyCodeListener;
  }

  /**
   * These three helpers keep the progress dialog in step with the listener: shown on start, and
   * hidden before success or error is delivered.
   */
  private void onStartListener(OnCodeListener listener) {
    dialogUtil.showProgress();
    listener.onStart();
  }

  private void onSuccessListener(OnCodeListener listener) {
    dialogUtil.hideProgress();
    listener.onSuccess();
  }

  private void onErrorListener(OnCodeListener listener, String message) {
    dialogUtil.hideProgress();
    listener.onError(message);
  }

  /**
   * Callbacks for the send-code and verify-code steps. onStart comes first, then onSuccess or
   * onError, except when sign-in fails without an exception, which delivers neither.
   */
  public interface OnCodeListener {

    void onStart();

    void onSuccess();

    void onError(String message);
  }
}
