/*
 * First page of the phone sign-in flow, where the user picks a country and enters a number to
 * receive a verification code. onViewCreated wires up the views and restores any number already
 * kept on the host SignInActivity. Pressing continue normalizes the number, stores it on the
 * activity and asks the activity to send the code. The activity reports back through the send and
 * verify listeners installed in onResume: a sent code moves to the next step, a completed
 * verification is passed on, and errors become toasts. A separate permission request path, using
 * Dexter and a Needs dialog, ends in the same send call.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.skydoves.needs.Needs;
import com.skydoves.needs.NeedsAnimation;
import com.skydoves.needs.NeedsItem;

import java.util.List;
import java.util.Objects;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SignInActivity;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInPhoneInputFragment extends Fragment {

	@BindView(R.id.country_picker)
	CountryCodePicker countryCodePicker;

	@BindView(R.id.input_number)
	AppCompatEditText inputPhoneNumber;

	@BindView(R.id.btn_continue)
	FancyButton buttonContinue;

	private SignInActivity context;

	public SignInPhoneInputFragment() {
	}

	public static SignInPhoneInputFragment newInstance() {
		return new SignInPhoneInputFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_in_phone_input, container, false);
		ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Every later call goes through this reference, and attaching to any other activity fails
		// the cast.
		this.context = (SignInActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set when shown (the pager makes neighbouring pages early; only the page shown is resumed).
		// A successful send moves to the next step. Errors are shown as a short toast.
		context.setOnSendCodeListener(new SignInActivity.OnCodeListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess() {
				context.moveToStep();
			}

			@Override
			public void onError(String message) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT)
						.show();
			}
		});

		context.setOnVerifyCodeListener(new SignInActivity.OnCodeListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess() {
				// The flag passed is whether the activity already holds a user model.
				context.instantVerificationComplete(context.getUserModel() != null);
			}

			@Override
			public void onError(String message) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The watcher reformats the text as the user types, so the field may contain spaces and
		// dashes that are stripped again before use.
		inputPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		buttonContinue.setOnClickListener(v -> {
			// normalizeNumber drops formatting, so "(555) 123-4567" becomes "5551234567".
			// requireNonNull throws if the field returns no text.
			String number = PhoneNumberUtils.normalizeNumber(
							Objects.requireNonNull(inputPhoneNumber.getText())
											.toString()
											.trim());

			// An entry that is empty, or that contains only formatting, sends nothing and shows no
			// message.
			if (TextUtils.isEmpty(number)) {
				return;
			}

			context.setEnteredPhoneNumber(number);
			// The code request runs in the activity, and its outcome arrives through the send
			// listener set in onResume.
			context.resendVerificationCode();
		});

		// Keeps the activity's country code and ISO in step with every country change.
		countryCodePicker.setOnCountryChangeListener(() -> {
			context.setEnteredCountryCode(countryCodePicker.getSelectedCountryCodeWithPlus());
			context.setDefaultCountryIso(countryCodePicker.getSelectedCountryNameCode());
		});

		// If the activity already holds a number, both the country and the text are restored.
		// Otherwise the picker's starting country is pushed to the activity, so it holds a code
		// even if the user never touches the picker.
		if (!TextUtils.isEmpty(context.getPlainEnteredPhoneNumber())) {
			countryCodePicker.setDefaultCountryUsingNameCode(context.getDefaultCountryIso());
			countryCodePicker.resetToDefaultCountry();
			inputPhoneNumber.setText(context.getPlainEnteredPhoneNumber());
		} else if (!TextUtils.isEmpty(countryCodePicker.getSelectedCountryNameCode())) {
			context.setEnteredCountryCode(countryCodePicker.getSelectedCountryCodeWithPlus());
			context.setDefaultCountryIso(countryCodePicker.getSelectedCountryNameCode());
		}
	}

	private void askForPermissions() {
		// The dialog is held in a one-element array so the rationale callback can clear the
		// reference after the dialog is confirmed.
		final Needs[] needs = {new Needs.Builder(context)
						.setTitle("For2 needs Permissions")
						.setTitleIconResource(R.mipmap.ic_launcher)
						.addNeedsItem(new NeedsItem(null, "SD Card", "", "For the basic functionality of For2."))
						.addNeedsItem(new NeedsItem(null, "SMS", "", "For the registration process."))
						.setDescription("The above accesses are used to better serve you.")
						.setConfirm("Confirm")
						.setBackgroundAlpha(0.6f)
						.setNeedsAnimation(NeedsAnimation.NONE)
						.build()};

		Dexter.withActivity(context)
						.withPermissions(
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
										Manifest.permission.READ_SMS)
						.withListener(new MultiplePermissionsListener() {
							@Override
							public void onPermissionsChecked(MultiplePermissionsReport report) {
								// When every permission is granted, this repeats the continue
								// button's path: normalize, stop if empty, store, then request the
								// code.
								if (report.areAllPermissionsGranted()) {
									String number = PhoneNumberUtils.normalizeNumber(
													Objects.requireNonNull(inputPhoneNumber.getText())
																	.toString()
																	.trim());

									if (TextUtils.isEmpty(number)) {
										return;
									}

									context.setEnteredPhoneNumber(number);
									context.resendVerificationCode();
								} else {
									Toast.makeText(context, "We cannot continue without required permissions.", Toast.LENGTH_SHORT)
													.show();
									// Any denied permission ends the sign-in activity after the
									// toast is shown.
									context.finish();
								}
							}

							@Override
							public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
								// The request resumes only after the user confirms the dialog,
								// which is shown anchored to the continue button.
								needs[0].setOnConfirmListener(() -> {
									needs[0].dismiss();
									needs[0] = null;
									token.continuePermissionRequest();
								});

								needs[0].show(buttonContinue);
							}
						})
						.check();
	}
}
