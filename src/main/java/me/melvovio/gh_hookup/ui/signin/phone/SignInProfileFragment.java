/*
 * Collects a display name and an optional profile photo during phone sign-in. Listeners are
 * attached each time the page resumes. Choosing a photo runs the image picker, then an oval square
 * crop, then an upload through the host activity's user database. The continue button passes a
 * checked name to the activity to create the user model.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SignInActivity;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;

import mehdi.sakout.fancybuttons.FancyButton;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

public class SignInProfileFragment extends Fragment {

    @BindView(R.id.image_user)
    CircleImageView imageProfile;

    @BindView(R.id.button_change_image)
    RoundKornerLinearLayout buttonChangeImage;

    @BindView(R.id.input_name)
    ExtendedEditText inputName;

    @BindView(R.id.btn_continue)
    FancyButton buttonContinue;
    /**
     * Host activity, cast in onAttach; attaching this fragment to any other activity type throws
     * ClassCastException there.
     */
    private SignInActivity context;
    private DialogUtil dialogUtil;

    /**
     * Creates and returns a new instance of this class
     *
     * @return Instance of SignInProfileFragment
     */
    public static SignInProfileFragment newInstance() {
        return new SignInProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_profile, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (SignInActivity) context;
        this.dialogUtil = new DialogUtil(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize various listeners, when shown (the pager makes neighbouring pages early)
        initListeners();
    }

    /**
     * Init Listeners
     */
    private void initListeners() {

        // Registers a verify-code listener whose callbacks do nothing, so verification events
        // reported to it leave this page unchanged.
        context.setOnVerifyCodeListener(new SignInActivity.OnCodeListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onSuccess() {

            }
        });

        // Click listener for image show
        imageProfile.setOnClickListener(view -> startImageChooser());


        // Click listener for image change
        buttonChangeImage.setOnClickListener(view -> startImageChooser());

        // Click listener for the continue button
        buttonContinue.setOnClickListener(view -> {
            // Clearing the error first lets a valid retry remove the message left by an earlier
            // failed attempt.
            inputName.setError(null);
            // Surrounding spaces are dropped before the check, so "  Ann " is checked and passed
            // on as "Ann"; an all-space entry becomes empty.
            String name = inputName.getText().toString().trim();
            // Only a name accepted by TextUtil reaches the activity; otherwise the field shows the
            // required-field error and nothing else happens.
            if (TextUtil.isValidPersonName(name))
                context.createUserModel(name);
            else
                inputName.setError(getString(R.string.error_field_required));
        });
    }

    /**
     * Starts the corresponding chooser
     */
    private void startImageChooser() {
        // Opened from this fragment so the pick returns to its onActivityResult; one image only,
        // no videos, and camera capture is offered.
        ImagePicker.create(this)
                .folderMode(true) // set folder mode
                .includeVideo(false) // include video
                .single()
                .theme(R.style.AppTheme_Picker_Gallery)
                .showCamera(true) // show camera or not
                .start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both stages, picker and crop, go on only with RESULT_OK and data, so a cancelled pick or
        // crop is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                Image image = ImagePicker.getFirstImageOrNull(data);
                if (image != null) {
                    Uri uri = Uri.fromFile(new File(image.getPath()));
                    // Starts the cropper at a 1:1 ratio with an oval overlay, writing to a
                    // temporary file derived from the picked path; its result returns through the
                    // crop branch below.
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .setAutoZoomEnabled(true)
                            .setAllowRotation(true)
                            .setAllowFlipping(true)
                            .setShowCropOverlay(true)
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setOutputUri(Uri.fromFile(new File(FileUtil.getTemporaryFile(context, image.getPath()))))
                            .start(context, this);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // The upload needs a local file, so a missing result, URI or path skips it
                // silently.
                if (result != null && result.getUri() != null && result.getUri().getPath() != null) {

                    // The progress dialog stays up until one of the two upload callbacks hides it.
                    dialogUtil.showProgress();
                    context.getUserDatabase().uploadProfilePicture(context.getFirebaseUserId(), new File(result.getUri().getPath()),
                            imageUri -> {
                                dialogUtil.hideProgress();
                                // The activity records the uploaded image's URI, and the same URI
                                // is then loaded into the round profile view.
                                context.setImageProfile(imageUri);
                                FileUtil.loadGlideImage(context, imageUri, imageProfile);

                            }, exception -> {
                                dialogUtil.hideProgress();
                                // On failure the exception text shows as a short toast and the
                                // earlier photo stays in place.
                                Toast.makeText(context, exception.toString(), Toast.LENGTH_SHORT).show();
                            }, false);

                }
            }
        }
    }
}
