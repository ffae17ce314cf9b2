/*
 * Runs the settings screen. The activity hosts a stack of preference pages in the settings
 * container and keeps the signed-in user's profile, privacy settings and block list in static
 * fields. Database listeners fill those fields between onResume and onPause, and the fields drive
 * the toolbar header and the privacy summaries. Profile pictures go from a gallery picker, the
 * camera or the stored history through a square oval crop to an upload, and every picker result
 * comes back through onActivityResult. The static nested fragments reach the activity and dialogs
 * through the shared static fields, and the privacy page registers weak references to its
 * preferences so listener callbacks can refresh their summaries. Account, logout, cache and
 * file-moving work runs as serial Needle background tasks that report back on the UI thread.
 */
package me.melvovio.gh_hookup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.codekidlabs.storagechooser.StorageChooser;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.ui.adapter.StorageImagesAdapter;
import me.melvovio.gh_hookup.ui.views.FrissonView;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.Settings;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.StorageDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;
import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import needle.Needle;
import needle.UiRelatedProgressTask;
import needle.UiRelatedTask;

import org.apache.commons.io.FileUtils;

/**
 * This class is responsible for all things settings, from changing user
 * profile details to account settings and storage settings and more.
 */
public class SettingsActivity extends BaseActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        OnAdapterItemClickListener<StorageImagesAdapter, String>,
        OnAdapterItemLongClickListener<StorageImagesAdapter, StorageReference> {

    /**
     * Bundle key under which onSaveInstanceState stores the current title and beginTransaction
     * reads it back, so a subpage title survives recreation of the activity.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";
    /**
     * Set in setupComponents and dereferenced with get() by the static helpers and nested
     * fragments to reach resources, dialogs and the activity itself, so they assume onCreate has
     * already run.
     */
    private static WeakReference<Context> mContext;
    /**
     * Latest profile snapshot written by profileEventListener and null until the first one
     * arrives; AccountFragment.initializePreferences returns early while it is null, and the photo
     * methods read its id and photo.
     */
    private static UserModel userModel;
    /**
     * Latest privacy settings; settingsEventListener substitutes a default model when none can be
     * read, so after the first callback renderPrivacySummary always has a non-null model to work
     * from.
     */
    private static UserSettingsModel userSettingsModel;
    /**
     * Uids of blocked users, rebuilt on every block list snapshot; its size drives the block
     * summary and it is passed to the user-selection screen as the current selection.
     */
    private static List<String> blockedUsersList = new ArrayList<>();

    /**
     * Created in setupComponents and shared with the static fragments for progress spinners and
     * messages; each task shows it before starting and hides it in every completion path.
     */
    private static DialogUtil dialogUtil;
    /**
     * These eight references are set together in PrivacyFragment.onCreatePreferences and nulled
     * together by resetPrivacyPreference, which is why renderPrivacySummary tests only
     * prefPrivacyOnline before writing to all of them.
     */
    private static WeakReference<Preference> prefPrivacyPhoto;
    private static WeakReference<Preference> prefPrivacyOnline;
    private static WeakReference<Preference> prefPrivacyEmail;
    private static WeakReference<Preference> prefPrivacyPhone;
    private static WeakReference<Preference> prefPrivacyAbout;
    private static WeakReference<Preference> prefPrivacySeen;
    private static WeakReference<Preference> prefPrivacyStory;
    private static WeakReference<Preference> prefPrivacyBlock;

    /**
     * ButterKnife.bind in onCreate fills these fields, which is why they are package-visible
     * rather than private.
     */
    @BindView(R.id.main_content_layout)
    ConstraintLayout mainContentLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.image_user)
    CircleImageView toolbarImage;
    @BindView(R.id.text_user_name)
    AppCompatTextView textToolbarTitle;
    @BindView(R.id.text_user_about)
    AppCompatTextView textToolbarAbout;
    @BindView(R.id.button_change_image)
    RoundKornerLinearLayout buttonChangeImage;
    @BindView(R.id.wave_head)
    FrissonView frissonView;
    /**
     * chooseProfilePicture maps indexes 0, 1 and 2 to gallery, camera and history and every other
     * index to removal, so reordering or inserting entries changes what each choice does.
     */
    private final CharSequence[] items = {"Gallery", "Camera", "History", "Remove"};

    private UserDatabase userDatabase;
    private StorageDatabase storageDatabase;
    /**
     * Holds the history dialog while it is open so onItemClick can dismiss it once a picture is
     * chosen.
     */
    private AlertDialog existingDialogChooser;
    /**
     * Created once in setupComponents and reused every time the history dialog opens; the activity
     * receives its taps and long presses.
     */
    private StorageImagesAdapter storageImagesAdapter;

    // Event listeners
    private ValueEventListener settingsEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // If the node does not exist the previous model is kept; if it exists but maps to
            // null, or no model was ever loaded, the null check below installs a default
            // UserSettingsModel.
            if (dataSnapshot.exists()) {
                userSettingsModel = dataSnapshot.getValue(UserSettingsModel.class);
            }
            if (userSettingsModel == null) {
                userSettingsModel = new UserSettingsModel();
            }
            // Has a visible effect only while the privacy page is registered, because
            // renderPrivacySummary does nothing when the references are cleared.
            renderPrivacySummary();
        }

        // Read errors are ignored, so the summaries keep whatever they last showed.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /**
     * Redraws the toolbar header with the user's name, about text and photo each time the profile
     * node changes, and caches the profile in userModel for the other methods.
     */
    private ValueEventListener profileEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                userModel = dataSnapshot.getValue(UserModel.class);
                if (userModel != null) {
                    // Show name and about text in the toolbar
                    textToolbarTitle.setText(userModel.getName());
                    // A null or empty about text hides its line altogether instead of leaving a
                    // blank row under the name.
                    if (TextUtils.isEmpty(userModel.getAbout())) {
                        textToolbarAbout.setVisibility(View.GONE);
                    } else {
                        textToolbarAbout.setVisibility(View.VISIBLE);
                        textToolbarAbout.setText(userModel.getAbout());
                    }

                    // Load profile image
                    FileUtil.loadGlideImage(mContext.get(), userModel.getPhoto(), toolbarImage);
                }
            }
        }

        // Read errors are ignored, so the header keeps its last values.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /**
     * Rebuilds the list from the child keys of the block list node; clearing it first means a
     * removed or empty node yields an empty list, while three children yield three uids and a
     * summary count of three.
     */
    private SimpleValueListener blockListListener = new SimpleValueListener() {
        @Override
        public void onSnapshot(@NonNull DataSnapshot dataSnapshot) {
            blockedUsersList.clear();
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String uid = snapshot.getKey();
                    blockedUsersList.add(uid);
                }
            }
            renderPrivacySummary();
        }
    };

    /**
     * Order matters: ButterKnife must bind the views before setupToolbar wires their clicks and
     * before beginTransaction hands mainContentLayout to the ad loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        setupComponents();
        setupToolbar();

        beginTransaction(savedInstanceState);
    }

    /**
     * Listeners are attached here and detached in onPause, so the header and summaries update only
     * while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addEventListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeEventListeners();
    }

    /**
     * On first creation the header page is placed in the container; after recreation the fragment
     * manager restores the page stack itself, so only the saved title needs reapplying.
     */
    private void beginTransaction(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }
        // Pushed pages set their own titles in onPreferenceStartFragment; once the stack is back
        // to zero entries the header page is showing again and the activity title is restored.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setTitle(R.string.title_activity_settings);
            }
        });

        // Ads are loaded into the main layout only when SoulDatabase allows them on this screen.
        if (SoulDatabase.showAdsOnSettings(this)) {
            SoulDatabase.initializeAdLoader(this, mainContentLayout);
        }
    }

    private void setupComponents() {
        // Must be set before any fragment or static helper calls mContext.get().
        mContext = new WeakReference<>(this);
        userDatabase = new UserDatabase(this);
        storageDatabase = new StorageDatabase(this);
        dialogUtil = new DialogUtil(this);

        storageImagesAdapter = new StorageImagesAdapter(this);
        storageImagesAdapter.setOnItemClickListener(this);
        storageImagesAdapter.setOnItemLongClickListener(this);
    }

    /**
     * The up arrow enabled here is handled in onSupportNavigateUp, which pops a settings page
     * before leaving the activity.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This btn will show prompt for selecting profile pic
        buttonChangeImage.setOnClickListener(view -> chooseProfilePicture());

        // Tapping the image also shows the prompt for selecting profile pic
        toolbarImage.setOnClickListener(view -> chooseProfilePicture());
    }

    /**
     * Turns a stored filter value into summary text: EVERYONE, CONTACTS and NONE map to fixed
     * strings, while EXCEPT and ONLY embed the size of the matching user list, so EXCEPT with two
     * uids formats the excluded-count string with 2. Any other value returns null, leaving the
     * preference with no summary.
     */
    private static String getPrivacyPreferenceSummary(String privacyOption, List<String> options) {
        String summary;
        switch (privacyOption) {
            case "EVERYONE":
                summary = mContext.get().getString(R.string.txt_everyone);
                break;

            case "CONTACTS":
                summary = mContext.get().getString(R.string.txt_my_contacts);
                break;

            case "NONE":
                summary = mContext.get().getString(R.string.txt_none);
                break;

            case "EXCEPT":
                summary = String.format(mContext.get().getString(R.string.txt_num_excluded), options.size());
                break;

            case "ONLY":
                summary = String.format(mContext.get().getString(R.string.txt_selected_count), options.size());
                break;

            default:
                summary = null;
        }
        return summary;
    }

    /**
     * Writes all eight privacy summaries, but only when a settings model exists and the privacy
     * page has registered its preferences; the block entry uses a plural string chosen by
     * blockedUsersList.size(), so zero, one and many users read differently.
     */
    private static void renderPrivacySummary() {
        if (userSettingsModel != null && prefPrivacyOnline != null && prefPrivacyOnline.get() != null) {
            prefPrivacyPhoto.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_image_filter(), userSettingsModel.getShow_image_list()));
            prefPrivacyOnline.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_online_filter(), userSettingsModel.getShow_online_list()));
            prefPrivacyEmail.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_email_filter(), userSettingsModel.getShow_email_list()));
            prefPrivacyPhone.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_number_filter(), userSettingsModel.getShow_number_list()));
            prefPrivacyAbout.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_about_filter(), userSettingsModel.getShow_about_list()));
            prefPrivacySeen.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_seen_filter(), userSettingsModel.getShow_seen_list()));
            prefPrivacyStory.get().setSummary(getPrivacyPreferenceSummary(userSettingsModel.getShow_status_filter(), userSettingsModel.getShow_status_list()));
            prefPrivacyBlock.get().setSummary(mContext.get().getResources().getQuantityString(R.plurals.txt_blocked_users_count, blockedUsersList.size(), blockedUsersList.size()));
        }
    }

    /**
     * Clearing the references makes renderPrivacySummary a no-op; the header and storage pages
     * call this when they are created and the privacy page calls it when it detaches.
     */
    private static void resetPrivacyPreference() {
        prefPrivacyPhoto = null;
        prefPrivacyOnline = null;
        prefPrivacyEmail = null;
        prefPrivacyPhone = null;
        prefPrivacyAbout = null;
        prefPrivacySeen = null;
        prefPrivacyStory = null;
        prefPrivacyBlock = null;
    }

    /**
     * Lists the choices in items; the index of the tapped entry selects the action.
     */
    private void chooseProfilePicture() {
        new AlertDialog.Builder(mContext.get())
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            showImagePicker();
                            break;

                        case 1:
                            showCameraPicker();
                            break;

                        case 2:
                            showExistingImages();
                            break;

                        default:
                            removeProfilePhoto();
                            break;
                    }
                }).show();
    }

    /**
     * Single-image gallery picker with video excluded; its result is recognised in
     * onActivityResult by ImagePicker.shouldHandle and then sent to the cropper.
     */
    private void showImagePicker() {
        ImagePicker.create(this)
                .returnMode(ReturnMode.ALL)
                .folderMode(true)
                .includeVideo(false)
                .single()
                .showCamera(true)
                .start();
    }

    /**
     * The captured path is cropped in onActivityResult exactly like a gallery pick before anything
     * is uploaded.
     */
    private void showCameraPicker() {
        // Request code ACTIVITY_RESULT_CAMERA is matched in onActivityResult. The count is 1, so
        // only the first result is read.
        Pix.start(this, Options.init().setRequestCode(Const.ACTIVITY_RESULT_CAMERA)
                .setCount(1)
                .setFrontfacing(true)
                .setImageQuality(ImageQuality.HIGH)
                .setScreenOrientation(Configuration.ORIENTATION_PORTRAIT)
        );
    }

    /**
     * Shows the user's stored profile pictures in a three-column grid dialog; a tap sets one as
     * the profile photo through onItemClick and a long press deletes it through onItemLongClick.
     * The lookup uses userModel's id, so the profile snapshot must have loaded first.
     */
    private void showExistingImages() {
        dialogUtil.showProgress();
        storageDatabase.getUserProfilePictures(userModel.getId(),
                dataModels -> {
                    // Progress is hidden on both the success and the failure path before anything
                    // else happens.
                    dialogUtil.hideProgress();

                    View view = getLayoutInflater().inflate(R.layout.layout_common_list, null);
                    AppCompatTextView text = view.findViewById(R.id.list_text);
                    RecyclerView recyclerView = view.findViewById(R.id.list_item);

                    // Configuration for list row description
                    text.setVisibility(View.VISIBLE);
                    // The description string is rendered as HTML, so markup in the resource shows
                    // as formatting.
                    text.setText(Html.fromHtml(getString(R.string.msg_list_desc_profile_pics)));

                    // Stored so that onItemClick can close the dialog after a choice.
                    existingDialogChooser = new AlertDialog.Builder(mContext.get())
                            .setView(view)
                            .show();

                    // The shared adapter is attached to the new grid before it receives the
                    // freshly fetched references.
                    recyclerView.setLayoutManager(new GridLayoutManager(mContext.get(), 3));
                    recyclerView.setAdapter(storageImagesAdapter);
                    storageImagesAdapter.setStorageReferenceList(dataModels);

                }, e -> {
                    dialogUtil.hideProgress();
                    Toast.makeText(mContext.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Removal stores an empty photo value; onItemLongClick treats an empty photo as no current
     * picture, so after removal any stored image can be deleted.
     */
    private void removeProfilePhoto() {
        setProfilePicture("");
    }

    /**
     * Writes the given URL, or an empty string, as the photo field; success only hides progress,
     * and the header is not touched here.
     */
    private void setProfilePicture(String photo) {
        dialogUtil.showProgress();
        userDatabase.updateProfilePicture(userModel.getId(), photo,
                (result) -> dialogUtil.hideProgress(),
                (e) -> {
                    dialogUtil.hideProgress();
                    Toast.makeText(mContext.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Called only from the crop branch of onActivityResult with the cropped output file.
     */
    private void uploadProfilePicture(File file) {
        dialogUtil.showProgress();
        userDatabase.uploadProfilePicture(
                userModel.getId(), file,
                (downloadUrl) -> dialogUtil.hideProgress(),
                (e) -> {
                    dialogUtil.hideProgress();
                    Toast.makeText(mContext.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    // Add event listeners
    private void addEventListeners() {
        // All three listeners are keyed by the signed-in uid from userDatabase.
        userDatabase.addUserSettingsListener(userDatabase.getUid(), settingsEventListener);
        userDatabase.addValueEventListenerForUserId(userDatabase.getUid(), profileEventListener);
        userDatabase.addBlockListListener(userDatabase.getUid(), blockListListener);
    }

    // Remove event listeners
    private void removeEventListeners() {
        // Must pass the same uid and the same listener instances that addEventListeners registered
        // so each removal matches its registration.
        userDatabase.removeUserSettingsListener(userDatabase.getUid(), settingsEventListener);
        userDatabase.removeValueEventListenerForUserId(userDatabase.getUid(), profileEventListener);
        userDatabase.removeBlockListListener(userDatabase.getUid(), blockListListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current activity title so we can set it again after a configuration change
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    /**
     * Up first pops a settings page; only on the header page, with nothing left to pop, does the
     * default Up navigation run.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Builds the page class named by the clicked preference, hands it the preference's extras and
     * the caller as target, and pushes it onto the back stack so Back and Up return to the calling
     * page. The title becomes the preference title until the back stack listener restores the
     * activity title.
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        setTitle(pref.getTitle());
        return true;
    }

    /**
     * The toolbar is the support action bar, so the title is mirrored there as well as on the
     * activity.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * Same mirroring for text titles, used for preference titles and the restored saved title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The tapped item is the photo URL string; after setting it the dialog is dismissed and the
     * field cleared, so a later click finds no dialog to close.
     */
    @Override
    public void onItemClick(StorageImagesAdapter adapter, String item, int position) {
        setProfilePicture(item);
        if (existingDialogChooser != null) {
            existingDialogChooser.dismiss();
            existingDialogChooser = null;
        }
    }

    /**
     * The download URL is fetched first because the current photo is stored as a URL, not as a
     * storage reference.
     */
    @Override
    public boolean onItemLongClick(StorageImagesAdapter adapter, StorageReference item, int position) {
        dialogUtil.showProgress();
        item.getDownloadUrl().addOnCompleteListener(task -> {
            dialogUtil.hideProgress();

            // Deletion is refused only when the image's download URL matches the current profile
            // photo, ignoring case. When the lookup fails or has no result, or there is no current
            // photo, the image is deleted.
            if (task.isSuccessful() && task.getResult() != null) {
                // If the current storage image is the actual profile picture, then dont allow deletion
                String downloadableItem = task.getResult().toString();
                // Both sides are lowercased and compared ignoring case, so URLs that differ only
                // in letter case count as the same picture.
                if (!TextUtils.isEmpty(userModel.getPhoto())
                        && downloadableItem.toLowerCase().equalsIgnoreCase(userModel.getPhoto().toLowerCase())) {
                    Toast.makeText(this, R.string.error_cant_delete_active_dp, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Delete the item and update the adapter
            item.delete();
            // The row is removed right away, without waiting for the storage deletion task started
            // on the line above.
            storageImagesAdapter.remove(position);
        });
        // Returning true consumes the long press so no click is delivered for the same touch.
        return true;
    }

    /**
     * Handles four result kinds, and only when the result is OK and carries data. Gallery and
     * camera results set picturePath and fall through to the crop launch at the end; the crop
     * result uploads the file; user selection updates the block list. The crop branch leaves
     * picturePath null, so a cropped image is never cropped again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == RESULT_OK) {
            String picturePath = null;
            // Checked before the request-code comparisons so the picker can recognise its own
            // result.
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                // Get single image
                Image image = ImagePicker.getFirstImageOrNull(data);
                if (image != null) {
                    picturePath = image.getPath();
                }
            } else if (requestCode == Const.ACTIVITY_RESULT_CAMERA) {
                // The camera was started with a count of one, so only the first path is used.
                ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                if (returnValue != null && !returnValue.isEmpty()) {
                    picturePath = returnValue.get(0);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // We have already cropped the image, upload the image now.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // The URI is the temporary output file the crop was told to write, so its path can
                // be opened directly as a File.
                if (result != null && result.getUri() != null && result.getUri().getPath() != null) {
                    uploadProfilePicture(new File(result.getUri().getPath()));
                }

            } else if (requestCode == Const.ACTIVITY_RESULT_USERSELECT) {
                // Results without the user extra are ignored.
                if (!data.hasExtra("SOUL_DATA_TYPE_USER")) return;
                List<UserModel> userModels = data.getParcelableArrayListExtra("SOUL_DATA_TYPE_USER");
                String action = data.getAction();

                if (userModels != null && action != null) {
                    // An empty selection clears the stored block list instead of writing an empty
                    // map.
                    if (userModels.isEmpty()) {
                        // Clear user block list
                        userDatabase.clearBlockList(userDatabase.getUid());
                        return;
                    }
                    // Each selected user becomes a uid-to-true entry, so picking two users writes
                    // a two-entry map; any other action is ignored.
                    if ("ACTION_USER_BLOCK".equals(action)) {
                        // Block Users
                        Map<String, Boolean> dataToUpdate = new HashMap<>();
                        for (UserModel user : userModels) {
                            dataToUpdate.put(user.getId(), true);
                        }
                        // Update block list
                        userDatabase.updateBlockList(userDatabase.getUid(), dataToUpdate);
                    }
                }
            }


            // Launches a 1:1 oval crop of the picked image, writing its output to a temporary file
            // derived from the source path; the crop result comes back to this method under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (!TextUtils.isEmpty(picturePath)) {
                CropImage.activity(Uri.fromFile(new File(picturePath)))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .setAutoZoomEnabled(true)
                        .setAllowRotation(true)
                        .setAllowFlipping(true)
                        .setShowCropOverlay(true)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setOutputUri(Uri.fromFile(new File(FileUtil.getTemporaryFile(this, picturePath))))
                        .start(this);
            }
        }
    }

    /**
     * Root settings page shown when the activity starts; entries that name a page class open it
     * through onPreferenceStartFragment.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.header_preferences, rootKey);
            Preference version = findPreference("pref_version");
            if (version != null) {
                version.setSummary("4.8.2.1");
            }
            // Showing the header clears the privacy references so listener callbacks stop writing
            // to preferences of a page that is no longer shown.
            resetPrivacyPreference();
        }

        /**
         * Terms and privacy policy open in an external viewer through ACTION_VIEW, contact loads
         * in an in-app WebView dialog, and every other key goes to the default handling, which
         * routes page-opening preferences to onPreferenceStartFragment.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            final String TERMS = getString(R.string.url_terms);
            final String PRIVACY = getString(R.string.url_privacy);
            final String CONTACT = getString(R.string.url_contact);

            switch (preference.getKey()) {
                case "pref_terms":
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS)));
                    return true;

                case "pref_privacy_policy":
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)));
                    return true;

                case "pref_contact":
                    loadWebViewClient(mContext.get(), CONTACT);
                    return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Loads the page in a WebView that is not yet on screen; the dialog is built only when
         * loading finishes, so the progress spinner covers the load, and an error hides the
         * spinner and shows a toast instead.
         */
        private void loadWebViewClient(Context context, String url) {
            dialogUtil.showProgress();

            WebView webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    dialogUtil.hideProgress();
                    new AlertDialog.Builder(context)
                            .setView(view)
                            .show();
                }

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    view.removeAllViews();
                    dialogUtil.hideProgress();
                    Toast.makeText(context, getString(R.string.txt_error), Toast.LENGTH_SHORT).show();
                }
            });
            webView.loadUrl(url);
        }
    }

    /**
     * Edits the user's name, email and about text and routes phone change, account deletion and
     * logout.
     */
    public static class AccountFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.account_preferences, rootKey);
            initializePreferences();
        }

        /**
         * Without a cached profile the method returns before attaching any change listener, so
         * edits on this page are not sent to the database. Phone gets no change listener because
         * its number is changed through pref_change_number.
         */
        private void initializePreferences() {
            if (userModel == null) return;
            EditTextPreference name = findPreference("pref_account_name");
            EditTextPreference phone = findPreference("pref_account_phone");
            EditTextPreference email = findPreference("pref_account_email");
            EditTextPreference about = findPreference("pref_account_about");
            name.setText(userModel.getName());
            name.setOnPreferenceChangeListener(this);
            // Word capitalisation for names and an email keyboard for email are applied each time
            // the edit dialog binds its field.
            name.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
            phone.setText(userModel.getPhone());
            email.setText(userModel.getEmail());
            email.setOnPreferenceChangeListener(this);
            email.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
            about.setText(userModel.getAbout());
            about.setOnPreferenceChangeListener(this);
        }

        /**
         * Returns false to reject an edit and true to accept it and write the field. Input is
         * trimmed, blank values are rejected except for about, about is cut to 150 characters,
         * email must match the platform pattern and the name must pass TextUtil.isValidPersonName;
         * a 200-character about saves its first 150.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isAbout = preference.getKey().equalsIgnoreCase("pref_account_about");
            boolean isEmail = preference.getKey().equalsIgnoreCase("pref_account_email");
            boolean isName = preference.getKey().equalsIgnoreCase("pref_account_name");

            String stringValue = "";
            if (newValue instanceof String) {
                // Trim the string and ensure the string is not null or empty
                stringValue = Objects.requireNonNull((String) newValue).trim();
                // About may be cleared to an empty string; name and email may not.
                if (TextUtils.isEmpty(stringValue) && !isAbout) return false;
            }

            // If string value is empty, we dont do any verification.
            if (!TextUtils.isEmpty(stringValue)) {
                if (isAbout) {
                    // We accept only the first 150 characters
                    if (stringValue.length() > 150) {
                        stringValue = stringValue.substring(0, 150);
                    }
                } else if (isEmail) {
                    if (!stringValue.matches(android.util.Patterns.EMAIL_ADDRESS.pattern())) {
                        // Email validation failed
                        Toast.makeText(mContext.get(), R.string.error_email_invalid, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else if (isName && !TextUtil.isValidPersonName(stringValue)) {
                    return false;
                }
            }

            UserDatabase userDatabase = new UserDatabase(mContext.get(), true);
            // The database field is the key without its prefix, so pref_account_email writes email
            // and pref_account_about writes about; the value written is the trimmed and possibly
            // shortened one.
            userDatabase.updateField(userModel.getId(), preference.getKey().replace("pref_account_", ""),
                    stringValue, null, null, null);
            // Returning true lets the preference keep the value as the user entered it, while the
            // database gets the processed stringValue.
            return true;
        }

        /**
         * Handled keys return true so default handling does not also run.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "pref_change_number":
                    changePhoneNumber();
                    return true;

                case "pref_delete_account":
                    deleteAccount();
                    return true;

                case "pref_logout":
                    doLogout(false);
                    return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        private void changePhoneNumber() {
            startActivity(new Intent(mContext.get(), ChangePhoneActivity.class));
        }

        /**
         * Deletion shares the logout path, with the flag adding the account removal before
         * sign-out.
         */
        private void deleteAccount() {
            doLogout(true);
        }

        // Logout from all applicable services
        private void doLogout(boolean deleteAccount) {

            // Execute in background
            dialogUtil.showProgress();
            // Runs on a serial Needle background thread. It clears the local registration,
            // unsubscribes from the push topic, signs out (after deleting the account when asked)
            // and returns true; a failed unsubscribe returns false before sign-out, so the user
            // stays signed in and sees an error.
            Needle.onBackgroundThread().serially().execute(new UiRelatedTask<Boolean>() {
                @Override
                protected Boolean doWork() {
                    // A latch of one lets this thread wait for the asynchronous delete callback;
                    // in the plain logout branch it is counted down at once, so the await returns
                    // immediately.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    UserDatabase userDatabase = new UserDatabase(mContext.get());

                    // Clear the data
                    new Settings(mContext.get()).removeRegistration();

                    // Unsubscribe from the Pushy topic
                    try {
                        Pushy.unsubscribe(userDatabase.getTopicId(), mContext.get().getApplicationContext());
                    } catch (PushyException e) {
                        // failed to unsubscribe
                        return false;
                    }

                    if (deleteAccount) {
                        userDatabase.deleteCurrentUserAccount(task -> {
                            FirebaseAuth.getInstance().signOut();
                            // Once firebase has signed out and deleted the auth, release the thread
                            countDownLatch.countDown();
                        });
                    } else {
                        FirebaseAuth.getInstance().signOut();
                        // Once firebase has signed out, release the thread
                        countDownLatch.countDown();
                    }

                    // Wait for countdown latch
                    try {
                        // If the wait is interrupted, the stack trace is printed and the task
                        // still reports success.
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                @Override
                protected void thenDoUiRelatedWork(Boolean loggedOut) {
                    dialogUtil.hideProgress();

                    // On success the app is restarted into SignInActivity; otherwise an
                    // unknown-error toast appears and the user stays here.
                    if (loggedOut) {
                        // done logging out
                        Client.forceRestartActivity(mContext.get(), SignInActivity.class);
                    } else {
                        // failed
                        Toast.makeText(mContext.get(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Lists the privacy options with their current summaries and opens either the custom privacy
     * screen or user selection for the block list.
     */
    public static class PrivacyFragment extends PreferenceFragmentCompat {

        /**
         * Parallel resource arrays indexed by a row's position in keys; entry i belongs to
         * keys.get(i) for the first seven rows, and the block list row at index 7 never reads
         * them.
         */
        String[] privacyTitles, privacyHeader, privacyDescription, privacyKeyFilter, privacyKeyList;
        /**
         * The order here fixes both which static reference each preference goes into and the index
         * into the resource arrays, so the arrays must follow the same order.
         */
        private List<String> keys = new ArrayList<String>() {{
            add("pref_privacy_profile_photo");
            add("pref_privacy_online_status");
            add("pref_privacy_email");
            add("pref_privacy_phone");
            add("pref_privacy_about");
            add("pref_privacy_read_receipt");
            add("pref_privacy_story");
            add("pref_privacy_blocked");
        }};


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.privacy_preferences, rootKey);
            // Registering these references lets the activity's listener callbacks refresh the
            // summaries while this page is shown.
            prefPrivacyPhoto = new WeakReference<>(findPreference(keys.get(0)));
            prefPrivacyOnline = new WeakReference<>(findPreference(keys.get(1)));
            prefPrivacyEmail = new WeakReference<>(findPreference(keys.get(2)));
            prefPrivacyPhone = new WeakReference<>(findPreference(keys.get(3)));
            prefPrivacyAbout = new WeakReference<>(findPreference(keys.get(4)));
            prefPrivacySeen = new WeakReference<>(findPreference(keys.get(5)));
            prefPrivacyStory = new WeakReference<>(findPreference(keys.get(6)));
            prefPrivacyBlock = new WeakReference<>(findPreference(keys.get(7)));

            // The arrays load only when the activity reference exists; otherwise they stay null.
            if (mContext != null) {
                Resources resources = mContext.get().getResources();
                privacyTitles = resources.getStringArray(R.array.custom_privacy_title);
                privacyHeader = resources.getStringArray(R.array.custom_privacy_header);
                privacyDescription = resources.getStringArray(R.array.custom_privacy_description);
                privacyKeyFilter = resources.getStringArray(R.array.custom_privacy_key_filter);
                privacyKeyList = resources.getStringArray(R.array.custom_privacy_key_list);
            }

            // Renders right away from the cached models so summaries show without waiting for the
            // next listener callback.
            renderPrivacySummary();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The clicked row's position in keys selects both the branch and the array entries.
            int index = keys.indexOf(preference.getKey());
            // The block list has no custom privacy screen. The selection result comes back to
            // SettingsActivity.onActivityResult under request code ACTIVITY_RESULT_USERSELECT with
            // the action ACTION_USER_BLOCK, and the current blockedUsersList is passed along with
            // the request.
            if (index == 7) {
                // this is block user list, no separate settings, directly start user selection.
                SoulDatabase.startUserSelection(
                        (SettingsActivity) mContext.get(),
                        "ACTION_USER_BLOCK",
                        getString(R.string.txt_blocked_users),
                        null,
                        Const.ACTIVITY_RESULT_USERSELECT,
                        blockedUsersList,
                        null, true);
                // After the selection screen starts, the click still goes to the default handling.
                return super.onPreferenceTreeClick(preference);
            }

            // Tapping email, index 2, sends the third entry of each array: title, header,
            // description and the names of the filter and list fields to edit.
            Intent intent = new Intent(getContext(), CustomPrivacySettingsActivity.class);
            intent.putExtra("SOUL_DATA_TYPE_TITLE", privacyTitles[index]);
            intent.putExtra("DATA_TYPE_HEADER_TEXT", privacyHeader[index]);
            intent.putExtra("DATA_TYPE_DESCRIPTION", privacyDescription[index]);
            intent.putExtra("DATA_TYPE_KEY_FILTER", privacyKeyFilter[index]);
            intent.putExtra("DATA_TYPE_KEY_LIST", privacyKeyList[index]);

            startActivity(intent);
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the references on detach makes later listener callbacks skip the summaries
            // instead of writing to this page's preferences.
            resetPrivacyPreference();
        }
    }

    /**
     * Shows the cache size and download location, clears caches and moves downloaded files to a
     * newly chosen location.
     */
    public static class StorageFragment extends PreferenceFragmentCompat implements StorageChooser.OnSelectListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.storage_preferences, rootKey);
            Preference storageManager = findPreference("pref_storage_clear_cache");
            Preference storageLocation = findPreference("pref_storage_location");

            if (storageManager != null)
                storageManager.setSummary(calculateCacheSize(mContext.get()));

            if (storageLocation != null)
                storageLocation.setSummary(FileUtil.getDownloadDirectory(mContext.get()).getParentFile().getAbsolutePath());

            resetPrivacyPreference();
        }

        /**
         * Every click first passes through the storage permission check, and returning true keeps
         * the default handling from running.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            preferenceClickPermissionManager(mContext.get(), preference);
            return true;
        }

        /**
         * Ignores the current location, rejects locations that cannot be written, offers to move
         * existing files when the old directory has content, and then saves the new location and
         * updates its summary.
         */
        @Override
        public void onSelect(String path) {
            Context context = mContext.get();
            Settings settings = new Settings(context);
            File oldDirectory = FileUtil.getDownloadDirectory(context);
            String oldPath = Objects.requireNonNull(oldDirectory.getParentFile()).getAbsolutePath();
            // Measured before anything changes; a missing directory counts as 0 bytes, so no move
            // dialog appears.
            long fileSizeFilesBefore = oldDirectory.exists() ? FileUtils.sizeOfDirectory(oldDirectory) : 0;

            // Comparison is on absolute paths ignoring case.
            if (isSamePath(path, oldPath)) return;

            if (!isFolderWritable(new File(path))) {
                // Unable to write to the chosen location.
                Toast.makeText(context, R.string.error_sd_card, Toast.LENGTH_SHORT).show();
                return;
            }

            if (fileSizeFilesBefore > 0) {
                // Show the dialog to move files
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_move_folder, null);
                AppCompatTextView textContent = view.findViewById(R.id.text_content);
                // Formatted for display as a size string such as 5 MB.
                String fileSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(oldDirectory));
                textContent.setText(Html.fromHtml(String.format(getString(R.string.msg_move_folder), oldPath, fileSize, path)));

                new AlertDialog.Builder(context)
                        .setView(view)

                        .setPositiveButton(R.string.txt_move_files, (dialog, which) -> {
                            // Files are moved into a Soul folder under the chosen path.
                            File newDirectory = new File(path);
                            startMovingFiles(context, oldDirectory, newDirectory);
                        })

                        .setNeutralButton(R.string.txt_cancel, null)
                        .show();
            }

            // Saved immediately, whether the move dialog is answered with move or cancel, or is
            // still open.
            settings.save("download_location", path);

            // Set summary
            Preference storageLocation = findPreference("pref_storage_location");
            if (storageLocation != null)
                storageLocation.setSummary(path);
        }

        /**
         * Returns true when the absolute paths match ignoring case, so /storage/X and /STORAGE/x
         * count as the same location.
         */
        private boolean isSamePath(String path, String path1) {
            File file1 = new File(path);
            File file2 = new File(path1);
            return file1.getAbsolutePath().equalsIgnoreCase(file2.getAbsolutePath());
        }

        /**
         * Moves everything into a Soul folder under the new location, then deletes the old
         * directory; the task returns null on success or the exception's message, which stops the
         * move where it failed.
         */
        private void startMovingFiles(Context context, File oldDirectory, File newDirectory) {
            dialogUtil.showProgress();
            Needle.onBackgroundThread().serially().execute(new UiRelatedProgressTask<String, String>() {

                @Override
                protected String doWork() {
                    try {
                        File newFolder = new File(newDirectory, "Soul");
                        moveFiles(oldDirectory, newFolder);
                        FileUtils.deleteDirectory(oldDirectory);
                        return null;
                    } catch (InterruptedException | IOException e) {
                        return e.getMessage();
                    }
                }

                // Recurses through subfolders, creating each one at the destination first, and
                // moves each file by copying it and then deleting the original.
                private void moveFiles(File oldDirectory, File newDirectory) throws InterruptedException, IOException {
                    File[] files = oldDirectory.listFiles();
                    // listFiles returns null for a path that is not a readable directory, which
                    // ends this level quietly.
                    if (files == null) return;

                    for (File file : files) {
                        if (file.isDirectory()) {
                            // This folder has sub folders, call this method recursively
                            File newFolder = new File(newDirectory, file.getName());
                            FileUtils.forceMkdir(newFolder);
                            moveFiles(file, newFolder);
                        } else {
                            // Move each file
                            onProgressUpdate(file.getName());
                            FileUtils.copyFile(file, new File(newDirectory, file.getName()));
                            FileUtils.forceDelete(file);
                            // Pauses 100 ms after every file, so moving 50 files adds at least
                            // five seconds.
                            Thread.sleep(100);
                        }
                    }
                }

                @Override
                protected void thenDoUiRelatedWork(String errorMessage) {
                    // Any error message is shown after the spinner hides, appended in parentheses
                    // to the generic not-moved text.
                    dialogUtil.hideProgress();
                    if (errorMessage != null) {
                        // prompt for error
                        dialogUtil.showMessage(null, getString(R.string.error_some_files_not_moved) + " (" + errorMessage + ")");
                    }
                }

                // Called from the background thread, so the spinner text is updated through
                // runOnUiThread; this needs the fragment to still have an activity.
                @Override
                protected void onProgressUpdate(String update) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(() ->
                            dialogUtil.showProgress(String.format(getString(R.string.txt_moving_f), update))
                    );
                }
            });
        }

        /**
         * File.canWrite also returns false for a folder that does not exist.
         */
        private boolean isFolderWritable(File folder) {
            return folder.canWrite();
        }

        /**
         * Adds the app cache directory and the directory from FileUtil.getCacheDir, then formats
         * the total for display.
         */
        private String calculateCacheSize(Context context) {
            File cacheDir1 = context.getCacheDir();
            File cacheDir2 = new File(FileUtil.getCacheDir(context));
            return FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(cacheDir1) + FileUtils.sizeOfDirectory(cacheDir2));
        }

        /**
         * Requests write-storage permission before any storage action; the rationale step simply
         * continues the request, and a denial shows the permission name followed by required.
         */
        private void preferenceClickPermissionManager(Context context, Preference preference) {
            Dexter.withActivity(getActivity())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            preferenceClick(context, preference);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(context, response.getPermissionName() + " required.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        }

        /**
         * Keys other than cache and location do nothing.
         */
        private void preferenceClick(Context context, Preference preference) {
            switch (preference.getKey()) {
                case "pref_storage_clear_cache":
                    clearCache(mContext.get());
                    break;

                case "pref_storage_location":
                    selectStorageLocation();
                    break;
            }
        }

        /**
         * Opens a single-directory chooser that starts at the current location and allows new
         * folders and custom paths; the chosen path arrives in onSelect.
         */
        private void selectStorageLocation() {
            StorageChooser chooser = new StorageChooser.Builder()
                    .withActivity(getActivity())
                    .withFragmentManager(Objects.requireNonNull(getActivity()).getFragmentManager())
                    .withMemoryBar(true)
                    .allowAddFolder(true)
                    .allowCustomPath(true)
                    .setType("dir")
                    .disableMultiSelect()
                    .withPredefinedPath(FileUtil.getDownloadDirectory(mContext.get()).getParentFile().getAbsolutePath())
                    .setDialogTitle(getString(R.string.txt_title_storage_location))
                    .showHidden(true)
                    .build();

            // Show dialog
            chooser.show();
            chooser.setOnSelectListener(this);
        }

        /**
         * Deletes both cache directories and Glide's disk cache in the background, then clears
         * Glide's memory cache and resets the summary; the reset happens whether or not deletion
         * succeeded.
         */
        private void clearCache(Context context) {
            dialogUtil.showProgress();
            Needle.onBackgroundThread().serially().execute(new UiRelatedTask<Boolean>() {
                @Override
                protected Boolean doWork() {

                    File cacheDir1 = context.getCacheDir();
                    File cacheDir2 = new File(FileUtil.getCacheDir(context));
                    try {
                        if (cacheDir1.exists()) {
                            FileUtils.deleteDirectory(cacheDir1);
                        }
                        if (cacheDir2.exists()) {
                            FileUtils.deleteDirectory(cacheDir2);
                        }
                        // Glide's disk cache has to be cleared off the main thread, which is why
                        // it runs inside doWork.
                        Glide.get(context.getApplicationContext()).clearDiskCache();
                    } catch (IOException e) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected void thenDoUiRelatedWork(Boolean aBoolean) {
                    // Glide's memory cache has to be cleared on the main thread, so it is done
                    // here instead of in doWork.
                    dialogUtil.hideProgress();
                    // clear the glide memory
                    Glide.get(context.getApplicationContext()).clearMemory();
                    // Update the button summary
                    Preference storageManager = findPreference("pref_storage_clear_cache");
                    if (storageManager != null)
                        storageManager.setSummary(R.string.txt_summary_clear_cache);

                }
            });
        }
    }
}
