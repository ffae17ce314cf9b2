/*
 * Shows a compact profile card for the user in the "DATA_USER_ID" extra, morphing from a circle
 * into a dialog and back, with buttons for the chat and the full ProfileActivity. It follows the
 * same chain as ProfileActivity: read the id, fetch the user record, fetch that user's settings,
 * then render the photo and about text, each gated by a SoulDatabase check. Every failure along
 * the way, and the back button, goes through dismiss, which sets a cancelled result and plays the
 * return morph before finishing.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ArcMotion;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;

import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.ui.views.morph.MorphCircleToDialog;
import me.melvovio.gh_hookup.ui.views.morph.MorphDialogToCircle;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

/**
 * Extends AppCompatActivity directly rather than BaseActivity, and has no toolbar or block
 * handling.
 */
public class ProfileDialogActivity extends AppCompatActivity {

    //region Value Declaration
    @BindView(R.id.container)                               ViewGroup container;
    @BindView(R.id.image_user)                              AppCompatImageView imageUser;
    @BindView(R.id.txt_name)                                AppCompatTextView textName;
    @BindView(R.id.txt_about)                               AppCompatTextView textAbout;
    @BindView(R.id.btn_message)                             AppCompatImageButton buttonMessage;
    @BindView(R.id.btn_info)                                AppCompatImageButton buttonInfo;

    private Context                         context;
    private String                          receiverId;
    private UserModel                       userModel;
    private UserSettingsModel               userSettingsModel;
    private UserDatabase                    userDatabase;
    //endregion

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_dialog);
        ButterKnife.bind(this);
        setupContext();
        // Runs after bind because it targets the bound container, and before parseIntent so the
        // return morph is set even when dismiss is called straight away.
        setupSharedElementTransitions();
        parseIntent(getIntent());
        initListeners();
    }

    private void setupContext() {
        context = this;
        userDatabase = new UserDatabase(this.context, true);
    }

    /**
     * Unlike ProfileActivity, a bad intent closes through dismiss, giving a cancelled result and
     * the reverse morph instead of a plain finish.
     */
    private void parseIntent(final Intent intent) {
        if (intent == null || !intent.hasExtra("DATA_USER_ID")) {
            dismiss();
            return;
        }
        // Get user Id
        receiverId = intent.getStringExtra("DATA_USER_ID");
        if(receiverId==null) {
            dismiss();
            return;
        }
        // Load user details
        loadUserDetails();
    }

    private void loadUserDetails() {
        // Shows the name as soon as the record arrives; a missing or unmappable record dismisses
        // the card.
        userDatabase.getUserInfo(receiverId, new SimpleValueListener() {
            @Override public void onSnapshot(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()) {
                    dismiss();
                    return;
                }
                userModel = dataSnapshot.getValue(UserModel.class);
                if(userModel==null) {
                    dismiss();
                    return;
                }
                // load name
                textName.setText(userModel.getName());
                // load the rest
                loadUserSettings();
            }
        });
    }

    private void loadUserSettings() {
        this.userDatabase.loadUserSettings(receiverId, new SimpleValueListener() {
            @Override public void onSnapshot(DataSnapshot dataSnapshot) {
                // Parsed the same way as in ProfileActivity, and renderUserInfo is started only
                // after both the record and the settings are set.
                userSettingsModel = UserDatabase.settingsModel(dataSnapshot);
                // render the user information
                renderUserInfo();
            }
        });
    }

    /**
     * Unlike the full profile, the picture check runs even without a photo URL; the viewer click
     * is attached only when the URL is non-empty.
     */
    private void renderUserInfo() {
            SoulDatabase.pictureCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
                if(canBe) {
                    // show the image
                    FileUtil.loadGlideImage(context, userModel.getPhoto(), imageUser);
                    // allow image to be shown
                    if(!TextUtils.isEmpty(userModel.getPhoto())) {
                        imageUser.setOnClickListener(view -> startActivity(new Intent(ProfileDialogActivity.this,
                                SingleImageViewerActivity.class)
                                .putExtra("SOUL_DATA_TYPE_TITLE", userModel.getName())
                                .putExtra("SOUL_DATA_TYPE_URL", userModel.getPhoto())));
                    }
                }
            });
            // The about line stays hidden unless the settings allow it and the text is non-empty.
            SoulDatabase.aboutCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
                if(canBe) {
                    if(!TextUtils.isEmpty(userModel.getAbout())) {
                        textAbout.setVisibility(View.VISIBLE);
                        textAbout.setText(userModel.getAbout());
                    }
                }
            });

    }

    /**
     * Both buttons pass the same id extra and the same request code; the info button opens the
     * full profile screen.
     */
    private void initListeners() {
        buttonMessage.setOnClickListener(view -> {
            Intent intent = new Intent(ProfileDialogActivity.this, MessageActivity.class);
            intent.putExtra("DATA_USER_ID", receiverId);
            startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
        });
        buttonInfo.setOnClickListener(view -> {
            Intent intent = new Intent(ProfileDialogActivity.this, ProfileActivity.class);
            intent.putExtra("DATA_USER_ID", receiverId);
            startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
        });
    }

    //region Animations and Transitions

    public void setupSharedElementTransitions() {
        // An arc with at least 50 degrees each way, so the card moves on a curve rather than a
        // straight line between avatar and dialog.
        final ArcMotion arcMotion = new ArcMotion();
        arcMotion.setMinimumHorizontalAngle(50f);
        arcMotion.setMinimumVerticalAngle(50f);

        final Interpolator easeInOut = AnimationUtils.loadInterpolator(this,
                android.R.interpolator.fast_out_slow_in);

        MorphCircleToDialog enterTransition = new MorphCircleToDialog();
        enterTransition.setPathMotion(arcMotion);
        enterTransition.setInterpolator(easeInOut);

        MorphDialogToCircle returnTransition = new MorphDialogToCircle();
        returnTransition.setPathMotion(arcMotion);
        returnTransition.setInterpolator(easeInOut);

        // The morphs are limited to the container when it was bound; otherwise they get no
        // explicit target.
        if (container != null) {
            enterTransition.addTarget(container);

            returnTransition.addTarget(container);
        }

        // Enter morphs circle to dialog and return morphs dialog to circle, both along the same
        // arc with the same easing.
        getWindow().setSharedElementEnterTransition(enterTransition);
        getWindow().setSharedElementReturnTransition(returnTransition);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through dismiss so it plays the return morph and sets the cancelled
        // result.
        dismiss();
    }

    public void dismiss() {
        // RESULT_CANCELED is what the caller receives; finishAfterTransition plays the
        // shared-element return transition before closing.
        setResult(RESULT_CANCELED);
        finishAfterTransition();
    }
    //endregion
}
