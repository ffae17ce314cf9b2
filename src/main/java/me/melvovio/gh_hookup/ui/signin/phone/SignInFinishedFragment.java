/*
 * Final page of the phone sign-in flow. When shown, it clears the stored registration on the host
 * SignInActivity and lets the user continue to MainActivity. The host activity is taken in
 * onAttach and used for every later call.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.melvovio.gh_hookup.MainActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SignInActivity;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInFinishedFragment extends Fragment {

	@BindView(R.id.btn_continue)
	FancyButton buttonContinue;

	private SignInActivity context;

	public SignInFinishedFragment() {
	}

	public static SignInFinishedFragment newInstance() {
		return new SignInFinishedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_in_finished, container, false);
		ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast fails with ClassCastException if the fragment is attached to any activity other
		// than SignInActivity.
		this.context = (SignInActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs when this page is shown (the pager makes neighbouring pages early).
		context.getSettings().removeRegistration();

		// Replaces the verify listener that the phone input page sets, so verification results
		// arriving while this page is shown have no effect.
		context.setOnVerifyCodeListener(new SignInActivity.OnCodeListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(String message) {

			}
		});

		buttonContinue.setOnClickListener(v -> {
			// Finishing the sign-in activity keeps the back button from returning to this flow.
			startActivity(new Intent(context, MainActivity.class));
			context.finish();
		});
	}

}
