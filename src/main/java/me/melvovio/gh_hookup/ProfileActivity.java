/*
 * Shows another user's profile, reached with the user id in the "DATA_USER_ID" extra, and lets the
 * viewer message, block or unblock that user and open their shared media. Loading is a chain of
 * callbacks: onCreate reads the id, the user record is fetched, then that user's settings, and
 * only then renderUserInfo fills the photo, online state, contact rows and media strip. Each of
 * those parts is gated by a SoulDatabase visibility check that takes the settings. A missing id,
 * missing record or unmappable record finishes the activity. Block state arrives through
 * blockListener, registered in onResume and removed in onPause, and is kept in isUserBlocked,
 * which the block button and the info-row clicks both read.
 */
package me.melvovio.gh_hookup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.ui.adapter.ProfileInfoAdapter;
import me.melvovio.gh_hookup.ui.adapter.SharedMediaGridAdapter;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.ProfileItem;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Registered as the click listener of the info list adapter, so onItemClick receives taps on the
 * email, phone and about rows.
 */
public class ProfileActivity extends BaseActivity implements OnAdapterItemClickListener<ProfileInfoAdapter,
        ProfileItem> {

    @BindView(R.id.main_content_layout)         LinearLayout mainContentLayout;
    @BindView(R.id.toolbar)                     Toolbar toolbar;
    @BindView(R.id.image_user)                  CircleImageView imageUser;
    @BindView(R.id.txt_name)                    AppCompatTextView textName;
    @BindView(R.id.txt_online)                  AppCompatTextView textOnline;
    @BindView(R.id.btn_block)                   FancyButton buttonBlock;
    @BindView(R.id.btn_message)                 FancyButton buttonMessage;
    @BindView(R.id.list_info)                   RecyclerView recyclerViewInfo;
    @BindView(R.id.layout_wrap_media)           View layoutWrapMedia;
    @BindView(R.id.btn_shared_media)            FancyButton buttonSharedMedia;
    @BindView(R.id.txt_media_count)             AppCompatTextView textMediaCount;
    @BindView(R.id.list_media)                  RecyclerView recyclerViewMedia;

    /**
     * Last value reported by blockListener; it stays false until the first block snapshot arrives.
     */
    private boolean                         isUserBlocked = false;
    private Context                         context;
    private String                          receiverId;
    /**
     * Set by loadUserDetails and null until the record arrives, which is why the block button
     * handler checks it before using the name.
     */
    private UserModel                       userModel;
    /**
     * Set once the settings snapshot arrives and passed to every SoulDatabase visibility check in
     * renderUserInfo and initRecyclerViewInfo.
     */
    private UserSettingsModel               userSettingsModel;
    private UserDatabase                    userDatabase;
    private MessageDatabase                 messageDatabase;
    /**
     * Kept as a field because mediaListListener fills it after the asynchronous message read,
     * outside initRecyclerViewMedia.
     */
    private SharedMediaGridAdapter          sharedMediaGridAdapter;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.bind(this);
        setupContext();
        parseIntent(getIntent());
        initListeners();
    }

    /**
     * The listener is attached on each resume and detached in onPause with the same instance, so
     * block changes update the button only while the screen is visible; if parseIntent found no
     * id, the empty check skips registration.
     */
    @Override protected void onResume() {
        super.onResume();
        // check if the user is blocked
        if(userDatabase!=null && !TextUtils.isEmpty(receiverId)) {
            userDatabase.addBlockListListenerFor(receiverId, userDatabase.getUid(), blockListener);
        }
    }

    /**
     * Removal must use the same blockListener object and the same pair of ids as onResume for the
     * matching registration to be dropped.
     */
    @Override protected void onPause() {
        super.onPause();
        // stop listening for block changes
        if(userDatabase!=null && !TextUtils.isEmpty(receiverId)) {
            userDatabase.removeBlockListListenerFor(receiverId, userDatabase.getUid(), blockListener);
        }
    }

    /**
     * Runs after ButterKnife.bind because setSupportActionBar needs the bound toolbar, and before
     * parseIntent because the load chain uses both database helpers.
     */
    private void setupContext() {
        context = this;
        userDatabase = new UserDatabase(this.context, true);
        messageDatabase = new MessageDatabase(this);
        setSupportActionBar(toolbar);
    }

    /**
     * A missing or null extra finishes the activity, but finish does not end onCreate, so
     * initListeners still runs afterwards; only the loading is skipped.
     */
    private void parseIntent(final Intent intent) {
        if (intent == null || !intent.hasExtra("DATA_USER_ID")) {
            finish();
            return;
        }
        // Get user Id
        receiverId = intent.getStringExtra("DATA_USER_ID");
        if(receiverId==null) {
            finish();
            return;
        }
        // Load user details
        loadUserDetails();
        // show ads
        if(SoulDatabase.showAdsOnProfile(this)) {
            // Whether ads appear is decided by SoulDatabase.showAdsOnProfile; the loader is given
            // mainContentLayout as its container.
            SoulDatabase.initializeAdLoader(this, mainContentLayout);
        }
    }

    /**
     * On success it shows the name and only then continues to loadUserSettings, so settings are
     * never requested for a user whose record is absent.
     */
    private void loadUserDetails() {
        userDatabase.getUserInfo(receiverId, new SimpleValueListener() {
            @Override public void onSnapshot(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()) {
                    finish();
                    return;
                }
                // A snapshot that exists but cannot be mapped to UserModel yields null and also
                // closes the screen.
                userModel = dataSnapshot.getValue(UserModel.class);
                if(userModel==null) {
                    finish();
                    return;
                }
                // load name
                textName.setText(userModel.getName());
                // load the rest
                loadUserSettings();
            }
        });
    }

    /**
     * The settings snapshot is turned into a UserSettingsModel by UserDatabase.settingsModel;
     * renderUserInfo is called from this callback because it needs both userModel and
     * userSettingsModel set.
     */
    private void loadUserSettings() {
        this.userDatabase.loadUserSettings(receiverId, new SimpleValueListener() {
            @Override public void onSnapshot(DataSnapshot dataSnapshot) {
                userSettingsModel = UserDatabase.settingsModel(dataSnapshot);
                // render the user information
                renderUserInfo();
            }
        });
    }

    /**
     * Each section asks its own SoulDatabase check and fills its view in that callback, so the
     * sections can appear in any order.
     */
    private void renderUserInfo() {
        // load the image
        if(!TextUtils.isEmpty(userModel.getPhoto())) {
            // Skipped entirely when the record has no photo URL, leaving the default image and no
            // click handler.
            SoulDatabase.pictureCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
                if(canBe) {
                    // show the image
                    FileUtil.loadGlideImage(context, userModel.getPhoto(), imageUser);
                    // allow image to be shown
                    if(!TextUtils.isEmpty(userModel.getPhoto())) {
                        // Tapping the photo opens the full-screen viewer with the user's name as
                        // title and the photo URL as the image.
                        imageUser.setOnClickListener(view -> startActivity(new Intent(ProfileActivity.this,
                                SingleImageViewerActivity.class)
                                .putExtra("SOUL_DATA_TYPE_TITLE", userModel.getName())
                                .putExtra("SOUL_DATA_TYPE_URL", userModel.getPhoto())));
                    }
                }
            });
        }
        // check if the online status can be seen
        SoulDatabase.onlineCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
            // The status line is made visible whatever the check answers; only its text depends on
            // the answer.
            textOnline.setVisibility(View.VISIBLE);
            if (canBe) {
                long online = userModel.getOnline();
                long current = new Date().getTime();
                // The user counts as online when the stored timestamp is at most 20000 ms before
                // the device clock: online 1,000,000 and current 1,015,000 give 15000 and show
                // online, while current 1,025,000 gives 25000 and shows last seen; an online value
                // of 0 always goes to last seen.
                if (online != 0 && (current - online) <= 20000) {
                    textOnline.setText(R.string.txt_online);
                }
                else {
                    textOnline.setText(String.format(getString(R.string.txt_last_seen_f),
                            TextUtil.timeElapsed(context, online)));
                }
            } else {
                // When the settings hide the status, the line still shows, reading offline.
                textOnline.setText(R.string.txt_offline);
            }
        });

        // initialize the recycler view
        initRecyclerViewInfo();

        // initialize the recycler view
        initRecyclerViewMedia();
    }

    /**
     * Each of the three checks adds exactly one row, so the list ends with email, phone and about
     * rows in whatever order the callbacks complete.
     */
    private void initRecyclerViewInfo() {
        ProfileInfoAdapter adapter = new ProfileInfoAdapter(this);
        adapter.setOnAdapterItemClickListener(this);
        recyclerViewInfo.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewInfo.setAdapter(adapter);
        // get the email of user
        SoulDatabase.emailCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
            // The id string is what onItemClick switches on; the description stays null when the
            // check denies access, and onItemClick then does nothing for that row.
            ProfileItem profileItem = new ProfileItem("email", R.drawable.ic_email_black_24dp,
                    getString(R.string.txt_email), null);
            if(canBe) {
                profileItem.setDescription(userModel.getEmail());
            }
            adapter.add(profileItem);
        });
        // get the phone of user
        SoulDatabase.numberCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
            ProfileItem profileItem = new ProfileItem("phone", R.drawable.ic_local_phone_black_24dp,
                    getString(R.string.txt_phone), null);
            if(canBe) {
                profileItem.setDescription(userModel.getPhone());
            }
            adapter.add(profileItem);
        });
        // get the profile status of user
        SoulDatabase.aboutCanBeShown(receiverId, userSettingsModel, userDatabase, canBe -> {
            ProfileItem profileItem = new ProfileItem("about", R.drawable.ic_info_black_24dp,
                    getString(R.string.txt_about), null);
            if(canBe) {
                profileItem.setDescription(userModel.getAbout());
            }
            adapter.add(profileItem);
        });
    }

    /**
     * Thumbnails are laid out horizontally; the list is filled later by mediaListListener from one
     * read of the messages with this user.
     */
    private void initRecyclerViewMedia() {
        sharedMediaGridAdapter = new SharedMediaGridAdapter(this);
        sharedMediaGridAdapter.setOnItemClickListener(sharedMediaClickListener);
        recyclerViewMedia.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewMedia.setAdapter(sharedMediaGridAdapter);
        // load shared media
        messageDatabase.addMessageListSingleEventListener(receiverId, mediaListListener);
    }

    // check if the user is blocked
    private final SimpleValueListener blockListener = new SimpleValueListener() {
        @Override
        public void onSnapshot(DataSnapshot dataSnapshot) {
            // A missing node counts as not blocked; otherwise the stored value is cast to boolean.
            // The button is made visible here, once the state is known.
            isUserBlocked = dataSnapshot.exists() && (boolean)dataSnapshot.getValue();
            buttonBlock.setVisibility(View.VISIBLE);
            if(!isUserBlocked) {
                buttonBlock.setText(getString(R.string.txt_block));
            } else {
                buttonBlock.setText(getString(R.string.txt_unblock));
            }
        }
    };

    /**
     * Scans every message with this user, keeps completed image, video and audio files in reverse
     * order, and ends in one of three outcomes: nothing shown, only the shared-media button, or
     * the preview strip with a count.
     */
    private final SimpleValueListener mediaListListener = new SimpleValueListener() {
        @Override
        public void onSnapshot(DataSnapshot dataSnapshot) {
            if(!dataSnapshot.exists()) {
                return;
            }
            // prepare the arraylist
            List<FileModel> fileModels = new ArrayList<>();
            boolean hasNonVoiceFile = false;
            // collect the completed image, video and audio files
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                ChatModel chatModel = child.getValue(ChatModel.class);
                if(chatModel==null) continue;
                if(chatModel.getFileModel()==null) continue;
                // Only files whose completed flag is exactly 1 pass; any other value skips the
                // message before the type checks.
                if(chatModel.getFileModel().getCompleted()!=1) continue;
                    // Any completed file that is not a voice message sets the flag, including
                    // types the switch below drops, so a chat with only such files still gets the
                    // shared-media button.
                    if (!chatModel.getFileModel().getType().equals("SOUL_FILE_TYPE_VOICE")) {
                        hasNonVoiceFile = true;
                    }
                    switch (chatModel.getFileModel().getType()) {
                        case "SOUL_FILE_TYPE_IMAGE":
                        case "SOUL_FILE_TYPE_VIDEO":
                        case "SOUL_FILE_TYPE_AUDIO":
                            // allow file to pass through
                            fileModels.add(chatModel.getFileModel());
                            break;
                        default:
                            break;
                    }
            }
            // Reversed so the preview starts from the end of the snapshot's child order; the count
            // below still covers the whole list.
            Collections.reverse(fileModels);
            // check if user has any file other than voice messages
            if(!hasNonVoiceFile) {
                return;
            }
            // Non-voice files exist but none is an image, video or audio, so only the button is
            // shown.
            if(fileModels.isEmpty()) {
                // show button
                buttonSharedMedia.setVisibility(View.VISIBLE);
                return;
            }
            // set the media
            layoutWrapMedia.setVisibility(View.VISIBLE);
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale; the count
            // is the full total while the strip shows at most 10, so 14 files show 14 with 10
            // thumbnails.
            textMediaCount.setText(String.format(Locale.ENGLISH, "%d", fileModels.size()));
            if(fileModels.size()>10) {
                sharedMediaGridAdapter.setFileModelList(fileModels.subList(0, 10));
            } else {
                sharedMediaGridAdapter.setFileModelList(fileModels);
            }
        }
    };

    /**
     * Any thumbnail tap opens the full media list rather than the tapped item.
     */
    private final OnAdapterItemClickListener<SharedMediaGridAdapter, FileModel> sharedMediaClickListener =
            (adapter, object, position) -> startSharedMediaActivity();

    /**
     * Attached right after parseIntent, before any data arrives, so the handlers run with whatever
     * state exists at tap time; the media handlers only need receiverId.
     */
    private void initListeners() {
        buttonMessage.setOnClickListener(view -> {
            Intent intent = new Intent(ProfileActivity.this, MessageActivity.class);
            intent.putExtra("DATA_USER_ID", receiverId);
            // ACTIVITY_RESULT_CHAT is the request code used for chat launches from both profile
            // screens.
            startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
        });
        // block or un-block the user
        buttonBlock.setOnClickListener(view -> {
            // Uses the state blockListener last reported. Unblocking happens at once; blocking
            // goes through a confirmation dialog. Both name the user, so they wait for the record.
            if(userModel == null) {
                return;
            }
            if(isUserBlocked) {
                unBlockUser();
            }
            else {
                showBlockAlertDialog();
            }
        });
        // The preview strip and the standalone button lead to the same media list screen.
        layoutWrapMedia.setOnClickListener(view -> startSharedMediaActivity());
        buttonSharedMedia.setOnClickListener(view -> startSharedMediaActivity());
    }

    private void startSharedMediaActivity() {
        startActivity(new Intent(ProfileActivity.this, MediaOrganizedListActivity.class)
                .putExtra("DATA_USER_ID", receiverId));
    }

    /**
     * Writes the block for the current uid against receiverId; the button label changes later
     * through blockListener, not here.
     */
    private void blockUser() {
        // block the user
        userDatabase.blockUser(userDatabase.getUid(), receiverId);
        // show message
        Toast.makeText(context, String.format(getString(R.string.msg_blocked_user),
                userModel.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * The reverse of blockUser; again the label is updated only when blockListener sees the new
     * value.
     */
    private void unBlockUser() {
        // unblock the user
        userDatabase.unBlockUser(userDatabase.getUid(), receiverId);
        // show message
        Toast.makeText(context, String.format(getString(R.string.msg_unblocked_user),
                userModel.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * With block true it runs blockUser first, which shows its own blocked toast, and then the
     * reported toast.
     */
    private void reportUser(boolean block) {
        if(block) {
            blockUser();
        }

        // show message
        Toast.makeText(context, String.format(getString(R.string.msg_reported_user),
                userModel.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a three-button dialog over a custom text layout: cancel does nothing,
     * report-and-block calls reportUser(true), block calls blockUser. The view is inflated with a
     * null parent because the dialog supplies it, hence the suppressed lint warning.
     */
    private void showBlockAlertDialog() {
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_text_content, null);
        AppCompatTextView textContent = view.findViewById(R.id.text_content);
        textContent.setText(String.format(getString(R.string.msg_block_user), userModel.getName()));

        new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton(R.string.txt_cancel, null)
                .setNeutralButton(R.string.txt_report_block, (dialog, which) -> {
                    reportUser(true);
                })
                .setPositiveButton(R.string.txt_block, (dialog, which) -> blockUser())
                .show();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(ProfileInfoAdapter adapter, ProfileItem item, int position) {
        // Rows ignore taps while the user is blocked.
        if(isUserBlocked) return;
        switch (item.getId()) {
            case "about":
                // About copies its text to the clipboard, phone opens the dialer and email starts
                // a mail; a row whose value was hidden or empty is ignored.
                if(!TextUtils.isEmpty(item.getDescription())) {
                    // copy about to clipboard
                    TextUtil.copyToClipboard(context, item.getDescription(), item.getDescription());
                    // notify user of complete
                    Toast.makeText(context, R.string.msg_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            case "phone":
                if(!TextUtils.isEmpty(item.getDescription())) {
                    TextUtil.dialNumber(context, item.getDescription());
                }
                break;
            case "email":
                if(!TextUtils.isEmpty(item.getDescription())) {
                    TextUtil.sendEmail(context, item.getDescription());
                }
                break;
        }
    }
}
