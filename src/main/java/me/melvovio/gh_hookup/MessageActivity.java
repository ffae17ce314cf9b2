/*
 * Runs a one-to-one chat screen: onCreate binds views, reads the partner's id from the intent and,
 * only when both that id and a signed-in user exist, wires the input row and loads the partner's
 * profile, then the current user's settings, then the live message list. Outgoing text, links,
 * voice, files, contacts and locations go through MessageDatabase, and incoming rows arrive
 * through a Firebase-backed adapter that scrolls to new rows and may mark partner messages seen.
 * One Handler runs the delayed typing reset, link-preview load and scroll, and each new post
 * cancels the pending one of its kind. Pickers and other screens report back through
 * onActivityResult, keyed by request code, and most sends attach the current reply target and then
 * clear it.
 */
package me.melvovio.gh_hookup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;
import com.fangxu.allangleexpandablebutton.ButtonData;
import com.fangxu.allangleexpandablebutton.ButtonEventListener;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.ObservableSnapshotArray;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.koushikdutta.ion.Ion;
import com.schibstedspain.leku.LocationPickerActivity;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.vanniktech.emoji.EmojiPopup;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import de.hdodenhof.circleimageview.CircleImageView;

import hari.bounceview.BounceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.melvovio.gh_hookup.listener.LinkPreviewCallback;
import me.melvovio.gh_hookup.listener.OnRecordListener;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.ui.adapter.MessagesFirebaseAdapter;
import me.melvovio.gh_hookup.ui.views.KeyboardSensitiveCoordinatorLayout;
import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;
import me.melvovio.gh_hookup.util.AudioRecorder;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FilePicker;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MimeUtils;
import me.melvovio.gh_hookup.util.SwipeController;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.AudioModel;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.SourceContent;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.LinkPreview;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.StatusDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import needle.Needle;
import needle.UiRelatedTask;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements the app-bar offset listener, which tracks whether the header is fully expanded, and
 * the adapter's click listener, which routes taps and long presses on message rows to viewers,
 * pickers and popup menus.
 */
public class MessageActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        MessagesFirebaseAdapter.OnMessageItemClickListener {
    
    /**
     * The chat in front, for the push receiver. Static, so every instance of this activity shares
     * it: each sets it on resume, and onDestroy resets it to null unless another has set it since.
     */
    public static String receiverId = null;

    /**
     * This screen's chat. parseIntent writes it only when the extra is present.
     */
    private String chatReceiverId;

    /**
     * True after the app bar reaches offset 0 and false once it is fully collapsed; offsets in
     * between keep the last value. Sending a message and the keyboard opening both collapse the
     * bar while this is true.
     */
    private boolean appBarLayoutExpanded = false;
    /**
     * Starts true to match the initial microphone icon. showRecordingButton and
     * hideRecordingButton act only when this flag changes, so the icon and record listening flip
     * once per change between empty and non-empty input, not on every keystroke.
     */
    private boolean isRecordingEnabled = true;
    /**
     * Set by every adapter child event, including those from the initial load; onBackPressed then
     * returns RESULT_OK to the caller.
     */
    private boolean dataHasBeenChanged = false;
    /**
     * Mirrors the coordinator's keyboard callback so renderRepliedChat toggles the soft keyboard
     * only while it is hidden; a toggle while it is shown would close it.
     */
    private boolean keyboardIsVisible = false;
    /**
     * Recomputed from each block-list snapshot; when true the reply input row is hidden.
     */
    private boolean isBlocked = false;
    
    @BindView(R.id.appbar)
    AppBarLayout appBarLayout;

    private Context mContext;
    private FirebaseUser firebaseUser;
    /**
     * Filled by the second read in loadReceiverDetails, whose errors are ignored; the image viewer
     * reads its photo for the current user's own images.
     */
    private UserModel currentUserModel;
    /**
     * Set once the partner's profile read succeeds. The settings listener and the image viewer
     * dereference it, and both are wired only after renderReceiverDetails has checked it for null.
     */
    private UserModel receiverUserModel;
    /**
     * Created on the main thread in setupComponent, so every runnable posted to it runs on the UI
     * thread.
     */
    private Handler mHandler;
    /**
     * Model of the link preview currently shown. When it is non-null, send posts a link message
     * with the typed text, and a press with an empty box still sends it.
     */
    private LinkModel sourceLinkModel;
    /**
     * Pending reset of the typing indicator to TYPING_NONE; replaced on each keystroke.
     */
    private Runnable mTypingRunnable;
    /**
     * Pending scroll; scrollToMessage keeps only the latest one.
     */
    private Runnable scrollingRunnable;
    /**
     * Pending delayed link-preview load for the latest text.
     */
    private Runnable mLinkPreviewRunnable;
    /**
     * Message chosen as the reply target; it is attached to outgoing messages and cleared by
     * removeRepliedChatModel.
     */
    private ChatModel repliedChatModel;
    /**
     * Filtered image list last shown in the viewer; deleteMessage removes from it in place and
     * pushes it back to the viewer.
     */
    private List<ChatModel> currentLoadedImageList;
    private MessagesFirebaseAdapter messagesFirebaseAdapter;
    private EmojiPopup emojiPopup;
    private LinkPreview linkPreview;
    
    private UserDatabase userDatabase;
    private MessageDatabase messageDatabase;
    private DialogUtil dialogUtil;
    private AudioRecorder audioRecorder;
    
    private UserSettingsModel userSettingsModel;
    
    @BindView(R.id.toolbar_title)
    AppCompatTextView toolbarTitle;
    @BindView(R.id.toolbar_subtitle)
    AppCompatTextView toolbarSubtitle;
    @BindView(R.id.toolbar_image)
    CircleImageView toolbarImage;
    @BindView(R.id.toolbar_image_small)
    CircleImageView toolbarImageSmall;
    
    @BindView(R.id.list)
    RecyclerView recyclerView;
    
    @BindView(R.id.container)
    KeyboardSensitiveCoordinatorLayout coordinatorLayout;
    
    @BindView(R.id.layout_typing_preview)
    View layoutTypingPreview;
    @BindView(R.id.layout_chat_preview)
    View layoutChatPreview;
    @BindView(R.id.layout_link_preview)
    View layoutLinkPreview;
    @BindView(R.id.wrap_reply_input)
    View wrapReplyInput;
    @BindView(R.id.smiley_btn_group)
    View smileyButtonGroup;
    @BindView(R.id.no_connection_wrap)
    View noConnectionWrap;
    @BindView(R.id.input_message)
    AppCompatEditText soulEditText;
    @BindView(R.id.btn_back)
    AppCompatImageButton buttonBack;
    @BindView(R.id.btn_smiley)
    AppCompatImageButton buttonSmiley;
    @BindView(R.id.btn_keyboard)
    AppCompatImageButton buttonKeyboard;
    @BindView(R.id.btn_attach_file)
    AllAngleExpandableButton buttonAttachFile;
    @BindView(R.id.record_button)
    RecordButton recordButton;
    @BindView(R.id.record_view)
    RecordView recordView;
    
    @BindView(R.id.main_content_layout)
    LinearLayout mainContentLayout;
    
    /**
     * The viewer and its overlay views are recreated each time launchStfalcon shows a gallery, and
     * the popup and info methods use the latest set.
     */
    private StfalconImageViewer<ChatModel> stfalconImageViewer;
    private CircleImageView stfalconImageProfile;
    private AppCompatTextView stfalconTextUsername;
    private AppCompatTextView stfalconTextTimestamp;
    private AppCompatImageButton stfalconButtonMore;

    /**
     * The order of steps matters: ButterKnife must bind before any view is touched, setupComponent
     * must create the helpers and read the signed-in user before the null check, and parseIntent
     * must fill chatReceiverId before that check. When either value is missing, the screen
     * finishes without wiring listeners or loading anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ButterKnife.bind(this);
        setupComponent();
        addBounceAnimations();
        parseIntent(getIntent());
        
        if (chatReceiverId == null || firebaseUser == null) {
            Toast.makeText(mContext, "Requested chat does not exists.", Toast.LENGTH_SHORT).show();
            finishTransition();
        } else {
            setupToolbar();
            initEmojiPopup(coordinatorLayout);
            initListeners();
            loadReceiverDetails();
        }
    }
    
    @Override
    protected void onResume() {
        // Publishes this chat as the one in front every time the screen returns, so if two
        // instances exist the one resumed last holds the slot.
        super.onResume();
        soulApp.setCurrentActivity(this);
        receiverId = chatReceiverId;
    }
    
    @Override
    protected void onPause() {
        // Stops any audio the adapter is playing so it does not go on behind another screen.
        super.onPause();
        if (messagesFirebaseAdapter != null)
            messagesFirebaseAdapter.cancelPlayback();
    }
    
    @Override
    protected void onDestroy() {
        // The listeners are removed with the chatReceiverId they were registered with; receiverId
        // is reset only while it still names this screen's chat.
        super.onDestroy();
        if (messagesFirebaseAdapter != null)
            messagesFirebaseAdapter.stopListening();
        if (userDatabase != null && !TextUtils.isEmpty(chatReceiverId)) {
            userDatabase.removeValueEventListenerForUserId(chatReceiverId, receiverListener);
            userDatabase.removeUserSettingsListener(chatReceiverId, receiverSettingsListener);
            userDatabase.removeBlockListListenerFor(userDatabase.getUid(), chatReceiverId, blockEventListener);
        }
        if (Objects.equals(receiverId, chatReceiverId))
            receiverId = null;
    }
    
    private void setupComponent() {
        // Creates the helpers every later step uses. firebaseUser is null when no one is signed
        // in, which onCreate checks before going further.
        mContext = this;
        userDatabase = new UserDatabase(this);
        messageDatabase = new MessageDatabase(this);
        firebaseUser = Client.getCurrentUser();
        mHandler = new Handler();
        linkPreview = new LinkPreview(this);
        userSettingsModel = new UserSettingsModel();
        dialogUtil = new DialogUtil(this);
    }
    
    private void addBounceAnimations() {
        // Adds a press bounce to the two preview strips and the two emoji toggle buttons.
        BounceView.addAnimTo(layoutChatPreview);
        BounceView.addAnimTo(layoutLinkPreview);
        BounceView.addAnimTo(buttonSmiley);
        BounceView.addAnimTo(buttonKeyboard);
    }
    
    private void parseIntent(Intent intent) {
        // A missing intent or extra leaves chatReceiverId null, which sends onCreate to its error
        // path.
        if (intent != null) {
            if (intent.hasExtra("DATA_USER_ID"))
                chatReceiverId = intent.getStringExtra("DATA_USER_ID");
        }
    }
    
    private void setupToolbar() {
        // Both the large and the small toolbar image open the partner's profile.
        toolbarImage.setOnClickListener(v -> openProfile());
        toolbarImageSmall.setOnClickListener(v -> openProfile());
    }
    
    private void openProfile() {
        Intent intent = new Intent(MessageActivity.this, ProfileActivity.class);
        intent.putExtra("DATA_USER_ID", chatReceiverId);
        // The profile screen gets the same DATA_USER_ID key this screen reads in parseIntent.
        startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
    }
    
    /**
     * Called from the permission callback with the combined outcome. The listener captures the
     * flag, so with permissions denied onStart and onFinish show an error instead of recording. A
     * recorder exists only between onStart and one of onFinish, onLessThanSecond or onCancel, each
     * of which stops it and drops the reference.
     */
    private void setupRecordComponents(boolean areAllPermissionsGranted) {
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                if (!areAllPermissionsGranted) {
                    Toast.makeText(mContext, R.string.error_audio_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                showRecordView();
                try {
                    audioRecorder = new AudioRecorder(mContext);
                    audioRecorder.start();
                } catch (Exception exception) {
                    // e.g. the microphone is busy: there is no recording to send
                    audioRecorder = null;
                    Toast.makeText(mContext, exception.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFinish(long recordTime) {
                hideRecordView();
                if (!areAllPermissionsGranted) {
                    Toast.makeText(mContext, R.string.error_audio_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                // No recorder when onStart failed to create or start one.
                if (audioRecorder == null)
                    return;
                // The file is taken before stop and sent as a voice message with the current reply
                // target, which this path leaves set.
                File lastRecording = audioRecorder.getLastRecording();
                audioRecorder.stop();
                audioRecorder = null;
                messageDatabase.sendFile(chatReceiverId, lastRecording, "SOUL_FILE_TYPE_VOICE", repliedChatModel);
            }
            
            @Override
            public void onLessThanSecond() {
                // Guarded because audioRecorder is null when its creation or start in onStart
                // threw.
                try {
                    audioRecorder.stop();
                    audioRecorder = null;
                } catch (Exception ignoredException) {}
                Toast.makeText(mContext, "Too short", Toast.LENGTH_SHORT).show();
                hideRecordView();
            }
            
            @Override
            public void onCancel() {
                // Stops the recording and deletes its file; guarded as in onLessThanSecond.
                try {
                    audioRecorder.cancel();
                    audioRecorder = null;
                } catch (Exception ignoredException) {}
            }
        });
        
        // The record view is hidden once the basket animation ends.
        recordView.setOnBasketAnimationEndListener(this::hideRecordView);
        // Connects the button to the record view whose listener was just set.
        recordButton.setRecordView(recordView);
    }
    
    private void showRecordView() {
        // Swaps the text row for the recording UI; hideRecordView reverses it and runs after
        // finish, after a too-short recording and once the basket animation ends.
        smileyButtonGroup.setVisibility(View.GONE);
        soulEditText.setVisibility(View.GONE);
        recordView.setVisibility(View.VISIBLE);
    }
    
    private void hideRecordView() {
        smileyButtonGroup.setVisibility(View.VISIBLE);
        soulEditText.setVisibility(View.VISIBLE);
        recordView.setVisibility(View.GONE);
    }
    
    private void initListeners() {
        // Requires chatReceiverId and firebaseUser, which onCreate checked. Permission checking
        // starts first and sets up recording in its callback; the rest wires the input row and
        // registers the partner's profile listener, which drives the typing indicator, and the
        // block-list listener. onDestroy removes both listeners.
        askPermissions();
        linkPreview.setLayout(layoutLinkPreview);
        linkPreview.setLinkPreviewCallback(linkPreviewCallback);

        buttonBack.setOnClickListener(v -> finish());
        appBarLayout.addOnOffsetChangedListener(this);
        buttonSmiley.setOnClickListener(view -> emojiPopup.toggle());
        buttonKeyboard.setOnClickListener(view -> emojiPopup.toggle());
        layoutChatPreview.setOnClickListener(view -> removeRepliedChatModel());
        layoutLinkPreview.setOnClickListener(view -> disableLinkPreviewHandler());
        // Sending takes one of two routes. With a link preview loaded, the trimmed text goes along
        // as the link message's text and the preview is cleared and hidden; otherwise any pending
        // preview load is cancelled and plain text is sent. Whitespace-only input with no preview
        // does nothing. Example: '  hi  ' is sent as 'hi'.
        recordButton.setOnRecordClickListener(view -> {

            if (appBarLayoutExpanded)
                appBarLayout.setExpanded(false, true);

            String message = Objects.requireNonNull(soulEditText.getText()).toString().trim();
            if (TextUtils.isEmpty(message) && sourceLinkModel == null)
                return;

            if (sourceLinkModel != null) {
                messageDatabase.sendLinkModel(chatReceiverId, sourceLinkModel, message, repliedChatModel);
                linkPreview.clearLinkPreview();
                linkPreview.hideLinkPreview();
            } else {
                linkPreview.cancel();
                messageDatabase.sendMessage(chatReceiverId, message, repliedChatModel);
            }

            // Clearing the box fires afterTextChanged with an empty message, which restores the
            // microphone and reports TYPING_NONE at once.
            soulEditText.setText("");
            soulEditText.requestFocus();
            removeRepliedChatModel();
        });
        soulEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
            @Override
            public void afterTextChanged(Editable s) {
                String message = Objects.requireNonNull(soulEditText.getText()).toString().trim();
                if (TextUtils.isEmpty(message)) {
                    removeLinkPreviewHandler();
                    showRecordingButton();
                    linkPreview.load(null);

                    setTypingTo("TYPING_NONE");
                } else {
                    cancelRemoveTypingEvent();

                    setTypingTo(chatReceiverId);
                    removeTypingEvent();

                    removeLinkPreviewHandler();
                    addLinkPreviewHandler(message);
                    hideRecordingButton();
                }
            }
        });
        coordinatorLayout.setKeyboardListener(isVisible -> {
            // Whenever the keyboard opens while the header is expanded, the header collapses with
            // animation.
            keyboardIsVisible = isVisible;
            if (isVisible && appBarLayoutExpanded) {
                appBarLayout.setExpanded(false, true);
            }
        });
        // Registered with the same ids onDestroy uses to remove them, so a change to these ids
        // needs the matching change there.
        userDatabase.addValueEventListenerForUserId(chatReceiverId, receiverListener);
        userDatabase.addBlockListListenerFor(userDatabase.getUid(), chatReceiverId, blockEventListener);
    }
    
    private void disableLinkPreviewHandler() {
        // Tapping the preview dismisses it: with sourceLinkModel null the next send is plain text.
        // A later edit to the text schedules a new preview load.
        sourceLinkModel = null;
        linkPreview.hideLinkPreview();
    }
    
    private void askPermissions() {
        // Recording is set up in the callback whatever the outcome, with the combined result, so a
        // denial of any of the three permissions, including the storage ones, disables recording.
        // Rationale requests continue without showing an explanation.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            setupRecordComponents(true);
                        } else {
                            setupRecordComponents(false);
                        }
                    }
                    
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }
    
    private void loadReceiverDetails() {
        // Builds the attach menu, then starts two independent reads. The partner read drives the
        // chain: missing data or an error finishes the screen, otherwise it stores the profile and
        // goes on to the user's settings and ads. The current user's read only fills
        // currentUserModel, with errors ignored, so that field can remain null.
        renderAttachMenuButton();
        userDatabase.getUserInfo(chatReceiverId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Toast.makeText(mContext, "Requested chat does not exists.", Toast.LENGTH_SHORT).show();
                    finishTransition();
                    return;
                }
                receiverUserModel = dataSnapshot.getValue(UserModel.class);
                loadCurrentUserSettings();
                initializeAdMob();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(mContext, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                finishTransition();
            }
        });
        userDatabase.getUserInfo(userDatabase.getUid(), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                currentUserModel = dataSnapshot.getValue(UserModel.class);
            }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }
    
    private void initializeAdMob() {
        // Ads are added to the main layout only when SoulDatabase allows them on this screen.
        if (SoulDatabase.showAdsOnMessages(this)) {
            SoulDatabase.initializeAdLoader(this, mainContentLayout);
        }
    }
    
    private void loadCurrentUserSettings() {
        // Without a stored settings node, the default UserSettingsModel from setupComponent stays,
        // and it feeds the seen-receipt check in the adapter. Rendering continues in both cases,
        // while a read error finishes the screen.
        userDatabase.loadUserSettings(firebaseUser.getUid(), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    userSettingsModel = dataSnapshot.getValue(UserSettingsModel.class);
                }
                renderReceiverDetails();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(mContext, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                finishTransition();
            }
        });
    }
    
    private void renderReceiverDetails() {
        // A null model here means the snapshot existed but did not map to UserModel. Only after
        // this check are the settings listener added and the message list started, so both can
        // rely on receiverUserModel.
        if (receiverUserModel == null) {
            Toast.makeText(mContext, "Requested chat does not exists.", Toast.LENGTH_SHORT).show();
            finishTransition();
            return;
        }
        setToolbarTitle(receiverUserModel.getName());
        userDatabase.addUserSettingsListener(chatReceiverId, receiverSettingsListener);
        loadChatMessages();
    }
    
    private void renderAttachMenuButton() {
        // Builds one button per entry of the padding array and reads icons, texts and backgrounds
        // at the same index, so the other three arrays need at least as many entries. Entry 0 gets
        // no text and has no case below; entries 1 to 6 map to the pickers. The typed arrays are
        // recycled once the buttons are built.
        List<ButtonData> buttonDatas = new ArrayList<>();
        TypedArray icons = getResources().obtainTypedArray(R.array.add_file_icons);
        String[] texts = getResources().getStringArray(R.array.add_file_texts);
        int[] paddings = getResources().getIntArray(R.array.add_file_icon_padding);
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.add_file_icon_background);

        for (int i = 0; i < paddings.length; i++) {
            ButtonData buttonData = ButtonData.buildIconButton(this, icons.getResourceId(i, -1), paddings[i]);
            if (i != 0)
                buttonData.setText(texts[i]);
            buttonData.setBackgroundColor(getResources().getColor(backgrounds.getResourceId(i, -1)));
            buttonDatas.add(buttonData);
        }
        buttonAttachFile.setButtonDatas(buttonDatas);
        buttonAttachFile.setButtonEventListener(new ButtonEventListener() {
            @Override
            public void onButtonClicked(int index) {
                // Index 0 and any index above 6 do nothing.
                switch (index) {
                    case 1:
                        showDocumentPicker();
                        break;
                    case 2:
                        showCameraPicker();
                        break;
                    case 3:
                        showGalleryPicker();
                        break;
                    case 4:
                        showAudioPicker();
                        break;
                    case 5:
                        showLocationPickerPermission();
                        break;
                    case 6:
                        askContactPickerPermissions();
                        break;
                }
            }

            @Override
            public void onExpand() {}

            @Override
            public void onCollapse() {}
        });
        icons.recycle();
        backgrounds.recycle();
    }
    
    private void showDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Multiple local files may be picked. The result arrives on ACTIVITY_RESULT_DOCUMENT as
        // ClipData or as a single URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.txt_select_documents));
        try {
            // Without an app that can handle the chooser, a toast is shown instead.
            startActivityForResult(chooserIntent, Const.ACTIVITY_RESULT_DOCUMENT);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void showCameraPicker() {
        // Up to 20 photos, delivered on ACTIVITY_RESULT_CAMERA through Pix.IMAGE_RESULTS.
        Pix.start(this, Options.init()
                .setRequestCode(Const.ACTIVITY_RESULT_CAMERA)
                .setCount(20)
                .setFrontfacing(false)
                .setImageQuality(ImageQuality.HIGH)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    private void showGalleryPicker() {
        // Up to 20 images or videos. Both gallery and camera results continue to
        // MediaHandlerActivity on ACTIVITY_RESULT_MEDIA for captions.
        ImagePicker.create(this)
                .folderMode(true)
                .includeVideo(true)
                .multi().limit(20)
                .theme(R.style.AppTheme_Picker_Gallery)
                .showCamera(false)
                .start();
    }
    
    private void showAudioPicker() {
        // The picked audio list comes back on ACTIVITY_RESULT_AUDIO under SOUL_DATA_TYPE_AUDIO.
        Intent intent = new Intent(mContext, AudioPickerActivity.class);
        startActivityForResult(intent, Const.ACTIVITY_RESULT_AUDIO);
    }
    
    private void showLocationPickerPermission() {
        // The location picker opens only once fine location is granted; a denial leaves the attach
        // action with no visible effect.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        showLocationPicker();
                    }
                    
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }
                    
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void showLocationPicker() {
        // Places search is turned on only when the key resource, lower-cased, differs from the
        // literal compared here. The pick returns on ACTIVITY_RESULT_LOCATION with latitude,
        // longitude and location_address extras.
        String gmKey = getString(R.string.geo_app_id);
        LocationPickerActivity.Builder builder =
                new LocationPickerActivity.Builder()
                        .withSatelliteViewHidden()
                        .withZipCodeHidden()
                        .withUnnamedRoadHidden();
        if (!gmKey.toLowerCase().equals("put_google_maps_key_here"))
            builder.withGooglePlacesEnabled();
        Intent locationPickerIntent = builder.build(mContext);
        startActivityForResult(locationPickerIntent, Const.ACTIVITY_RESULT_LOCATION);
    }
    
    private void askContactPickerPermissions() {
        // The contact picker opens only once contacts may be read; a denial does nothing.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        showContactPicker();
                    }
                    
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }
                    
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }
    
    private void showContactPicker() {
        // The result returns on ACTIVITY_RESULT_CONTACT, where only the first contact is read.
        new MultiContactPicker.Builder(this)
                .theme(R.style.AppTheme_Picker_ContactPicker)
                .searchIconColor(0xffffffff)
                .setChoiceMode(1)
                .handleColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .bubbleColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .bubbleTextColor(0xffffffff)
                .setTitleText(getString(R.string.txt_select_contact))
                .showPickerForResult(Const.ACTIVITY_RESULT_CONTACT);
    }

    //=========================================================================== RecyclerView Adapter

    private void loadChatMessages() {
        // Hides the offline notice and builds the live list; reached once the partner's profile
        // and the user's settings have been handled.
        noConnectionWrap.setVisibility(View.GONE);
        setupRecyclerView();
    }

    private void scrollToLastMessage() {
        // Jumps without animation to the last row; a missing or empty adapter does nothing.
        if (messagesFirebaseAdapter == null)
            return;
        if (messagesFirebaseAdapter.getItemCount() > 0)
            recyclerView.scrollToPosition(messagesFirebaseAdapter.getItemCount() - 1);
    }
    
    private FirebaseRecyclerOptions<ChatModel> getFirebaseRecyclerOptions(int limit) {
        // Messages are read from the current user's uid node, then the chatReceiverId child.
        DatabaseReference currentMessageReference = messageDatabase.getRootReference().child(firebaseUser.getUid()).child(chatReceiverId);
        return new FirebaseRecyclerOptions.Builder<ChatModel>()
                .setQuery(currentMessageReference, ChatModel.class)
                .build();
    }

    private void setupRecyclerView() {
        // The anonymous subclass adds behaviour after the base class has updated its list for each
        // child event. The item animator is removed so rebound rows do not blink. Listening starts
        // last, once adapter, layout manager and swipe helper are in place, and stops in
        // onDestroy.
        if (chatReceiverId == null) {
            finish();
            return;
        }

        messagesFirebaseAdapter = new MessagesFirebaseAdapter(getFirebaseRecyclerOptions(1)) {
            @Override
            public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
                super.onChildChanged(type, snapshot, newIndex, oldIndex);
                // Each added message, including those from the initial load, reschedules the
                // scroll. Because scrollToMessage keeps only the latest runnable, loading 50
                // messages ends in a single scroll to index 49, 200 ms after the last one arrives.
                if (type == ChangeEventType.ADDED)
                    scrollToMessage(newIndex, false);
                // Only REMOVED is skipped, so a partner's file message that arrives incomplete is
                // reconsidered on the CHANGED event that sets completed to 1. SoulDatabase then
                // decides from the user's settings whether a seen receipt may be written.
                if (type != ChangeEventType.REMOVED) {
                    ChatModel chatModel = getItem(newIndex);
                    if (chatModel.getUid() != null) {
                        // check if message is sent from friend and has not been marked as seen yet
                        if (chatModel.getUid().equals(chatReceiverId) && chatModel.getSeenTimestamp() <= 0) {
                            // check if there is no file or its transfer is completed
                            if (chatModel.getFileModel() == null ||
                                    (chatModel.getFileModel() != null &&
                                            chatModel.getFileModel().getCompleted() == 1)) {
                                // update seen timestamp
                                SoulDatabase.seenCanBeSend(chatReceiverId, userSettingsModel, userDatabase, canBeSent -> {
                                    if (canBeSent) {
                                        messageDatabase.setMessageSeen(chatReceiverId, chatModel.getId(), chatModel.getDeliveredTimestamp());
                                    }
                                });
                            }
                        }
                    }
                }
                // Set for every event type, so backing out after any non-empty chat has loaded
                // reports RESULT_OK; a chat with no messages produces no events.
                dataHasBeenChanged = true;
            }
        }.setContext(mContext).setOnMessageItemClickListener(this);
        // configure recycler view
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        // to disable blinking
        recyclerView.setItemAnimator(null);
        // set layout manager to the recycler view
        recyclerView.setLayoutManager(linearLayoutManager);
        // set adapter to the recycler view
        recyclerView.setAdapter(messagesFirebaseAdapter);
        // on swipe listener
        SwipeController swipeController = new SwipeController(mContext, position -> {
            // Swiping a row makes it the reply target; the bounds check skips positions no longer
            // in the list.
            if (messagesFirebaseAdapter.getItemCount() > position)
                renderRepliedChat(messagesFirebaseAdapter.getItem(position));
        }, R.id.text_message);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // listen on data changes in realtime
        messagesFirebaseAdapter.startListening();
    }
    
    private void scrollToMessage(int position, boolean smoothScroll) {
        // Each call cancels the pending scroll and posts a new one 200 ms later, so only the last
        // position asked for within that window is used.
        if (scrollingRunnable != null)
            mHandler.removeCallbacks(scrollingRunnable);
        scrollingRunnable = () -> {
            if (smoothScroll) {
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        };
        mHandler.postDelayed(scrollingRunnable, 200);
    }
    
    //=========================================================================== Emoji popup
    
    private void initEmojiPopup(View rootView) {
        // Attached to the root coordinator layout and bound to the message input. The show and
        // dismiss callbacks swap the smiley and keyboard buttons, and both buttons toggle the same
        // popup.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .setOnEmojiPopupShownListener(() -> {
                    buttonSmiley.setVisibility(View.GONE);
                    buttonKeyboard.setVisibility(View.VISIBLE);
                })
                .setOnEmojiPopupDismissListener(() -> {
                    buttonKeyboard.setVisibility(View.GONE);
                    buttonSmiley.setVisibility(View.VISIBLE);
                })
                .setIconColor(getResources().getColor(R.color.colorPrimary))
                .build(soulEditText);
    }
    
    //=========================================================================== Typing...
    
    private void finishTransition() {
        // Finishes with the shared-element return transition where the platform supports it.
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Writes under the current user: chatReceiverId while typing, TYPING_NONE otherwise. The other
     * side compares this value with its own uid.
     */
    private void setTypingTo(String typingTo) {
        userDatabase.setTypingTo(firebaseUser.getUid(), typingTo);
    }

    private void removeTypingEvent() {
        // Restarts the 2-second countdown to TYPING_NONE. Example: keystrokes at 0 s and 1.5 s
        // give a single reset at 3.5 s.
        if (mTypingRunnable != null)
            mHandler.removeCallbacks(mTypingRunnable);
        mTypingRunnable = () -> setTypingTo("TYPING_NONE");
        mHandler.postDelayed(mTypingRunnable, 2000);
    }

    private void cancelRemoveTypingEvent() {
        // Cancels the pending reset without scheduling another; afterTextChanged follows it with
        // removeTypingEvent.
        if (mTypingRunnable != null)
            mHandler.removeCallbacks(mTypingRunnable);
    }

    //=========================================================================== Link Preview

    private LinkPreviewCallback linkPreviewCallback = new LinkPreviewCallback() {
        // Callbacks from LinkPreview's load: progress while fetching, then either a rendered
        // preview whose model becomes sourceLinkModel or a hidden one. A null result goes through
        // onCancel, so sourceLinkModel is reset and the next send is plain text.
        @Override
        public void onPreExecute() {
            linkPreview.showLinkPreviewProgress();
        }
        
        @Override
        public void onPostExecute(SourceContent sourceContent, boolean isNull) {
            if (isNull) {
                onCancel();
                return;
            }
            linkPreview.showLinkPreview();
            linkPreview.renderLinkPreview(sourceContent);
            sourceLinkModel = linkPreview.getSourceLinkModel();
        }
        
        @Override
        public void onCancel() {
            linkPreview.hideLinkPreview();
            sourceLinkModel = null;
        }
    };

    private void showTyping() {
        // Shown and hidden only by receiverListener.
        layoutTypingPreview.setVisibility(View.VISIBLE);
    }

    private void hideTyping() {
        layoutTypingPreview.setVisibility(View.GONE);
    }
    
    private void addLinkPreviewHandler(String text) {
        // Parses the text as it was at this keystroke, one second later. This overwrites the field
        // without cancelling, so callers remove the previous runnable first.
        mLinkPreviewRunnable = () -> linkPreview.load(TextUtil.parseUrlFromText(text));
        mHandler.postDelayed(mLinkPreviewRunnable, 1000);
    }

    private void removeLinkPreviewHandler() {
        // Cancels only a load that is scheduled and not yet started; a fetch already under way is
        // not touched here.
        if (mLinkPreviewRunnable != null) {
            mHandler.removeCallbacks(mLinkPreviewRunnable);
            mLinkPreviewRunnable = null;
        }
    }

    //=========================================================================== Recording Button

    private void showRecordingButton() {
        // The flag guard means repeated empty edits do not reset the listener and image each time.
        if (!isRecordingEnabled) {
            isRecordingEnabled = true;
            recordButton.setListenForRecord(true);
            recordButton.setImageResource(R.drawable.ic_keyboard_voice_black_24dp);
        }
    }

    private void hideRecordingButton() {
        // Switches the button to send mode: record listening off and the send icon shown.
        if (isRecordingEnabled) {
            isRecordingEnabled = false;
            recordButton.setListenForRecord(false);
            recordButton.setImageResource(R.drawable.ic_send_white_24dp);
        }
    }
    
    //=========================================================================== Reply Chat
    
    private void removeRepliedChatModel() {
        // Hides the reply preview and drops the target; also called when none is set, as after
        // each send.
        SoulDatabase.removeRepliedChatModel(layoutChatPreview);
        repliedChatModel = null;
    }

    private void renderRepliedChat(ChatModel chatModel) {
        // Focuses the input and opens the keyboard only while it is hidden, then replaces any
        // previous reply target: the old preview is cleared before the new one is drawn with the
        // partner's model.
        soulEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && !keyboardIsVisible)
            imm.toggleSoftInputFromWindow(soulEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        removeRepliedChatModel();
        SoulDatabase.renderRepliedChat(mContext, layoutChatPreview, chatModel, receiverUserModel);
        repliedChatModel = chatModel;
        soulEditText.requestFocus();
    }

    //=========================================================================== Toolbar
    
    private void setToolbarImage(String photo) {
        // A null or empty photo shows the default picture at both sizes; otherwise both images
        // load the URL with the default as placeholder and on error. The application context ties
        // the loads to the application rather than to this activity.
        if (TextUtils.isEmpty(photo)) {
            toolbarImage.setImageResource(R.drawable.no_picture);
            toolbarImageSmall.setImageResource(R.drawable.no_picture);
        } else {
            Glide.with(getApplicationContext())
                    .load(photo)
                    .error(R.drawable.no_picture)
                    .placeholder(R.drawable.no_picture)
                    .into(toolbarImage);
            Glide.with(getApplicationContext())
                    .load(photo)
                    .error(R.drawable.no_picture)
                    .placeholder(R.drawable.no_picture)
                    .into(toolbarImageSmall);
        }
    }
    
    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }
    
    private void setToolbarSubtitle(String subtitle) {
        // INVISIBLE rather than GONE, so the subtitle keeps its space in the toolbar.
        if (TextUtils.isEmpty(subtitle))
            toolbarSubtitle.setVisibility(View.INVISIBLE);
        else {
            toolbarSubtitle.setVisibility(View.VISIBLE);
            toolbarSubtitle.setText(subtitle);
        }
    }
    
    //=========================================================================== AppBar
    
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 is fully expanded; an absolute offset at or past the total scroll range is
        // fully collapsed. Example: with a range of 300, offsets 0, -150 and -300 give true,
        // unchanged and false.
        if (verticalOffset == 0) {
            appBarLayoutExpanded = true;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            appBarLayoutExpanded = false;
        }
    }
    
    //=========================================================================== Listeners
    
    private ValueEventListener receiverListener = new ValueEventListener() {
        // Watches the partner's user node. The typing view shows only when the partner's typingTo
        // equals this user's uid, ignoring case; TYPING_NONE, another uid or a missing value hides
        // it, and a missing node leaves the view as it was.
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user != null && user.getTypingTo() != null) {
                    if (user.getTypingTo().equalsIgnoreCase(userDatabase.getUid())) {
                        showTyping();
                    } else {
                        hideTyping();
                    }
                } else {
                    hideTyping();
                }
            }
        }
        
        @Override
        public void onCancelled(DatabaseError databaseError) {}
    };

    private SimpleValueListener blockEventListener = new SimpleValueListener() {
        // A missing value counts as not blocked; when present, the stored value must be a boolean
        // for the cast.
        @Override
        public void onSnapshot(DataSnapshot dataSnapshot) {
            isBlocked = dataSnapshot.exists() && (boolean) dataSnapshot.getValue();
            if (!isBlocked) {
                wrapReplyInput.setVisibility(View.VISIBLE);
            } else {
                wrapReplyInput.setVisibility(View.GONE);
            }
        }
    };

    private SimpleValueListener receiverSettingsListener = new SimpleValueListener() {
        // Re-evaluated on every change to the partner's settings: SoulDatabase decides for this
        // viewer whether the partner's about text and picture may be shown, and otherwise the
        // toolbar falls back to no subtitle and the default picture. receiverUserModel is set
        // before renderReceiverDetails registers this listener.
        @Override
        public void onSnapshot(DataSnapshot dataSnapshot) {
            UserSettingsModel settingsModel = UserDatabase.settingsModel(dataSnapshot);
            SoulDatabase.aboutCanBeShown(receiverUserModel.getId(), settingsModel, userDatabase, canBeShown -> {
                if (canBeShown) {
                    setToolbarSubtitle(receiverUserModel.getAbout());
                } else {
                    setToolbarSubtitle(null);
                }
            });
            SoulDatabase.pictureCanBeShown(receiverUserModel.getId(), settingsModel, userDatabase, canBeShown -> {
                if (canBeShown) {
                    setToolbarImage(receiverUserModel.getPhoto());
                } else {
                    setToolbarImage(null);
                }
            });
        }
    };
    
    @Override
    public void onBackPressed() {
        // Only the back key sets this result; the toolbar back button calls finish directly and
        // returns none.
        if (dataHasBeenChanged)
            setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    //=========================================================================== Chat OnItemClick Listener

    @Override
    public void onItemClick(ChatModel chatModel, View view, int position, MessagesFirebaseAdapter.ClickType clickType) {
        // Routes a tap by the row's click type. File types first check for a failed upload: the
        // sender's own failed upload offers resend or delete, anyone else's shows a toast. A file
        // whose transfer is not completed ignores the tap.
        switch (clickType) {
            case AUDIO:
            case VIDEO:
            case DOCUMENT:
            case IMAGE:
                if (chatModel.isError()) {
                    // means that uri's data has not been sent and should retry again
                    if (chatModel.getUid().equals(firebaseUser.getUid()))
                        showChatErrorPopupMenu(chatModel, view);
                    else
                        Toast.makeText(mContext, R.string.error_media_not_found, Toast.LENGTH_SHORT).show();
                } else if (chatModel.getFileModel().getCompleted() == 1) {
                    // Images open the gallery viewer over all loaded messages; videos and
                    // documents open the local copy through the FileProvider, with a MIME type
                    // guessed from the file extension and read permission granted.
                    if (clickType == MessagesFirebaseAdapter.ClickType.IMAGE) {
                        // show image
                        launchStfalcon(view, messagesFirebaseAdapter.getSnapshots(), chatModel.getFileModel().getUrl());
                    } else if (clickType == MessagesFirebaseAdapter.ClickType.VIDEO) {
                        // open player to play video
                        File videoLocation = FileUtil.getVideoFileLocation(mContext,
                                chatModel.getFileModel().getUrl(), chatModel.getFileModel().getName());
                        // A video not yet on disk ignores the tap without a message.
                        if (!videoLocation.exists())
                            return;
                        Uri uri = FileProvider.getUriForFile(MessageActivity.this, getPackageName() + ".provider", videoLocation);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, MimeUtils.guessMimeTypeFromExtension(FilenameUtils.getExtension(videoLocation.getAbsolutePath())));
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.txt_play_using)));
                        } catch (Exception ignored) {
                            Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
                        }
                    } else if (clickType == MessagesFirebaseAdapter.ClickType.DOCUMENT) {
                        // opens the document file to view
                        File srcFile = FileUtil.getDocumentLocation(MessageActivity.this,
                                chatModel.getFileModel().getUrl(), chatModel.getFileModel().getName());
                        Uri docUri = FileProvider.getUriForFile(MessageActivity.this, getPackageName() + ".provider", srcFile);
                        String mime = MimeUtils.guessMimeTypeFromExtension(FilenameUtils.getExtension(chatModel.getFileModel().getName()));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(docUri, mime);
                        // Started without a chooser, unlike the video case.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (Exception ignored) {
                            Toast.makeText(MessageActivity.this, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case MAP:
                // launch a map to show location
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=loc:%f,%f(%s)",
                        chatModel.getMapModel().getLatitude(),
                        chatModel.getMapModel().getLongitude(),
                        Uri.encode(chatModel.getMapModel().getAddress()));
                // The URL carries latitude and longitude with the encoded address in parentheses,
                // and Locale.ENGLISH keeps the decimal point a dot. Example: 5.6, -0.19 and 'Main
                // St' give q=loc:5.600000,-0.190000(Main%20St).
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case CONTACT:
                // view contact
                Intent contactIntent = new Intent(mContext, ContactViewerActivity.class);
                // Passes the message's contact model to the viewer screen under
                // SOUL_DATA_TYPE_CONTACT.
                contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contactIntent.putExtra("SOUL_DATA_TYPE_CONTACT", chatModel.getContactModel());
                startActivity(contactIntent);
                break;
            case LINK:
                // A false return means nothing could open the link.
                if (!TextUtil.openExternalUrl(mContext, chatModel.getLinkModel().getUrl()))
                    Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
                break;
            case REPLY:
                // search and scroll to target message
                int messageIndex = messagesFirebaseAdapter.getItemPositionByMessageId(chatModel.getChatModel().getId());
                // A quoted message missing from the loaded list gives -1 and a toast instead of a
                // scroll.
                if (messageIndex > -1)
                    scrollToMessage(messageIndex, true);
                else {
                    Toast.makeText(mContext, "Message does not exists", Toast.LENGTH_SHORT).show();
                }
                break;
            // For an incoming message the story rows are built with the current user's uid,
            // otherwise with the message's ruid; the viewer opens at position 0 of that list.
            case STATUS:
                // open StoriesViewerActivity to start viewing the story
                String usersUid = SoulDatabase.isIncomingMessage(chatModel) ? firebaseUser.getUid() : chatModel.getRuid();
                // create status row list
                ArrayList<StatusRowModel> statusRowModelList = StatusDatabase
                        .createStatusRowModelListFromStory(chatModel.getStatusModel(), usersUid, chatModel.getStatusModel().getAdded());
                Intent statusIntent = new Intent(mContext, StoriesViewerActivity.class);
                statusIntent.putExtra("DATA_POSITION", 0);
                statusIntent.putParcelableArrayListExtra("SOUL_DATA_TYPE_STATUS_ROW_LIST", statusRowModelList);
                startActivity(statusIntent);
                break;
        }
    }

    @Override
    public void onItemLongClick(ChatModel chatModel, View view, int position, MessagesFirebaseAdapter.ClickType clickType) {
        // Long press is ignored for failed uploads and for file messages whose completed value is
        // 0; any other value passes to the menu.
        if (chatModel.isError())
            return;
        if (chatModel.getFileModel() != null)
            if (chatModel.getFileModel().getCompleted() == 0)
                return;
        showMessagePopupMenu(chatModel, view);
    }
    
    //=========================================================================== Popup menu for Chat item
    
    private void showMessagePopupMenu(ChatModel chatModel, View view) {
        // Forward, delete and reply all act on this message; the listener returns false for every
        // item.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_message_options, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                // The selection result returns on ACTIVITY_RESULT_USERSELECT with the
                // ACTION_MEDIA_FORWARD action.
                case R.id.action_forward:
                    // start user selection activity to forward message
                    SoulDatabase.startUserSelection(MessageActivity.this, "ACTION_MEDIA_FORWARD",
                            getString(R.string.txt_forward_to), chatModel,
                            Const.ACTIVITY_RESULT_USERSELECT, null, null, false);
                    break;
                case R.id.action_delete:
                    messageDatabase.deleteMessageItem(chatReceiverId, chatModel);
                    break;
                case R.id.action_reply:
                    renderRepliedChat(chatModel);
                    break;
            }
            return false;
        });
        popup.show();
    }
    
    private void showChatErrorPopupMenu(ChatModel chatModel, View view) {
        // For the sender's own failed uploads, where the file model's url holds the local source
        // path. Resend passes the same message id, file type and quoted message to sendFile; when
        // the source file is gone, the message is deleted instead.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_message_error, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_resend:
                    // check if src file exists or not
                    File srcFile = new File(chatModel.getFileModel().getUrl());
                    if (!srcFile.exists()) {
                        Toast.makeText(mContext, R.string.error_source_file_not_found, Toast.LENGTH_SHORT).show();
                        // delete message
                        messageDatabase.deleteMessageItem(chatModel.getRuid(), chatModel.getId());
                        return true;
                    }
                    messageDatabase.sendFile(chatModel.getRuid(), chatModel.getId(),
                            new File(chatModel.getFileModel().getUrl()),
                            chatModel.getFileModel().getType(),
                            chatModel.getChatModel());
                    break;
                case R.id.action_delete:
                    messageDatabase.deleteMessageItem(chatModel.getRuid(), chatModel.getId());
                    break;
                default:
                    return false;
            }
            return true;
        });
        popup.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data stop here for every request. ImagePicker is
        // asked first because it recognises its own request; the remaining branches compare
        // requestCode with the Const values.
        if (data == null || resultCode != RESULT_OK)
            return;
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Get a list of picked images
            List<Image> images = ImagePicker.getImages(data);
            if (images == null || images.isEmpty())
                return;
            // covert images to string list
            List<String> imagePathList = FileUtil.toImagePathlist(images);
            // send to MediaHandler for captions
            Intent intent = new Intent(mContext, MediaHandlerActivity.class);
            intent.putExtra("DATA_MEDIA_USER_ID", chatReceiverId);
            intent.putExtra("DATA_MEDIA_CAPTION", true);
            intent.putExtra("DATA_MEDIA_TRIM_MEDIA", true);
            // Captions and trimming are on, with a maximum length of 30*1000, that is 30000; the
            // edited list returns on ACTIVITY_RESULT_MEDIA.
            intent.putExtra("DATA_MEDIA_MAX_LENGTH", 30*1000);
            // The cast requires toImagePathlist to return an ArrayList.
            intent.putStringArrayListExtra("DATA_MEDIA_LIST", (ArrayList<String>) imagePathList);
            startActivityForResult(intent, Const.ACTIVITY_RESULT_MEDIA);
        } else if (requestCode == Const.ACTIVITY_RESULT_CAMERA) {
            // Same hand-off as the gallery branch, with the camera's path list passed on directly.
            ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            if (returnValue == null || returnValue.isEmpty())
                return;
            // send to MediaHandler for captions
            Intent intent = new Intent(mContext, MediaHandlerActivity.class);
            intent.putExtra("DATA_MEDIA_USER_ID", chatReceiverId);
            intent.putExtra("DATA_MEDIA_CAPTION", true);
            intent.putExtra("DATA_MEDIA_TRIM_MEDIA", true);
            intent.putExtra("DATA_MEDIA_MAX_LENGTH", 30*1000);
            intent.putStringArrayListExtra("DATA_MEDIA_LIST", returnValue);
            startActivityForResult(intent, Const.ACTIVITY_RESULT_MEDIA);
        } else if (requestCode == Const.ACTIVITY_RESULT_DOCUMENT) {
            // ClipData takes precedence when it holds items, otherwise the single data URI is
            // used. Each URI is copied by FilePicker and sent as a document on success, while
            // failures are only logged. The reply target is cleared after the first successful
            // send, so only that file carries the reply.
            ClipData clipData = data.getClipData();
            Uri singleData = data.getData();
            Log.e("pickFile", "Intent received");
            if (clipData != null && clipData.getItemCount() > 0) {
                Log.e("pickFile", "Clipdata found");
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    final Uri uri = clipData.getItemAt(i).getUri();
                    // process files and send it
                    FilePicker.pickFile(mContext, uri, (source, extension, name, isSuccess, exception) -> {
                        if (isSuccess) {
                            messageDatabase.sendFile(chatReceiverId, new File(source), "SOUL_FILE_TYPE_DOCUMENT", repliedChatModel);
                            removeRepliedChatModel();
                        } else {
                            Log.e("pickFile", exception + "(" + uri.toString() + ")");
                        }
                    });
                }
            } else if (singleData != null) {
                Log.e("pickFile", "Data Uri found");
                FilePicker.pickFile(mContext, singleData, (source, extension, name, isSuccess, exception) -> {
                    if (isSuccess) {
                        messageDatabase.sendFile(chatReceiverId, new File(source), "SOUL_FILE_TYPE_DOCUMENT", repliedChatModel);
                        removeRepliedChatModel();
                    } else {
                        Log.e("pickFile", exception + "(" + singleData.toString() + ")");
                    }
                });
            } else {
                Log.e("pickFile", "Nothing found");
            }
        } else if (requestCode == Const.ACTIVITY_RESULT_MEDIA) {
            // Pairs each path with the caption at the same index, so the caption list must be at
            // least as long as the media list. Example: two images with captions 'a' and 'b' send
            // the first with 'a' and the reply target, then the second with 'b' and no reply,
            // since the target is cleared after each send.
            List<String> forwardedMediaList = data.getStringArrayListExtra("DATA_MEDIA_LIST");
            List<String> forwardedCaptionList = data.getStringArrayListExtra("DATA_MEDIA_CAPTION");
            if (forwardedMediaList == null || forwardedCaptionList == null || forwardedMediaList.isEmpty())
                return;
            // send files to database for processing
            int index = 0;
            for (String file : forwardedMediaList) {
                messageDatabase.sendFile(chatReceiverId, new File(file),
                        (FileUtil.isVideoFile(file)) ? "SOUL_FILE_TYPE_VIDEO" : "SOUL_FILE_TYPE_IMAGE",
                        forwardedCaptionList.get(index), repliedChatModel);
                removeRepliedChatModel();
                index++;
            }
            Toast.makeText(mContext, R.string.txt_preparing_files, Toast.LENGTH_SHORT).show();
        } else if (requestCode == Const.ACTIVITY_RESULT_USERSELECT) {
            // check if array list is received or not
            if (!data.hasExtra("SOUL_DATA_TYPE_USER"))
                return;
            List<UserModel> selectedUserList = data.getParcelableArrayListExtra("SOUL_DATA_TYPE_USER");
            String dataAction = data.getAction();
            if (selectedUserList == null || selectedUserList.isEmpty() || dataAction == null)
                return;
            // Forwarding sends the message's content to every selected user, without a reply.
            if ("ACTION_MEDIA_FORWARD".equals(dataAction)) {
                ChatModel chatModel = data.getParcelableExtra("DATA_EXTRA");
                if (chatModel == null)
                    return;
                // The first non-null payload in the order file, map, contact, link decides the
                // kind of message sent; a message with none goes out as plain text.
                for (UserModel userModel : selectedUserList) {
                    String to = userModel.getId();
                    if (chatModel.getFileModel() != null) messageDatabase.sendFileModel(to, chatModel.getFileModel(), null);
                    else if (chatModel.getMapModel() != null) messageDatabase.sendMap(to, chatModel.getMapModel(), null);
                    else if (chatModel.getContactModel() != null) messageDatabase.sendContact(to, chatModel.getContactModel(), null);
                    else if (chatModel.getLinkModel() != null) messageDatabase.sendLinkModel(to, chatModel.getLinkModel(), chatModel.getMessage(), null);
                    else messageDatabase.sendMessage(to, chatModel.getMessage(), null);
                }
                Toast.makeText(mContext, R.string.txt_sending_messages, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == Const.ACTIVITY_RESULT_AUDIO) {
            // Each picked audio file is sent separately; as in the media branch, only the first
            // one carries the reply target.
            List<AudioModel> audioModelList = data.getParcelableArrayListExtra("SOUL_DATA_TYPE_AUDIO");
            if (audioModelList == null || audioModelList.isEmpty())
                return;
            for (AudioModel audioModel : audioModelList) {
                messageDatabase.sendFile(chatReceiverId, new File(audioModel.getPath()), "SOUL_FILE_TYPE_AUDIO", repliedChatModel);
                removeRepliedChatModel();
            }
        } else if (requestCode == Const.ACTIVITY_RESULT_CONTACT) {
            // Only the first result is used, so obtainResult must return at least one. A missing
            // name becomes an empty string, and the photo is embedded as Base64 only when the
            // contact has one.
            ContactResult result = MultiContactPicker.obtainResult(data).get(0);
            ContactModel contactModel = new ContactModel(result.getContactID(),
                    result.getDisplayName() != null ? result.getDisplayName() : "",
                    (result.getPhoto() != null) ?
                            FileUtil.getContactPhotoBase64(mContext, result.getContactID(), true) : "",
                    result.getEmails(),
                    ContactModel.toPhoneModel(result.getPhoneNumbers()));
            messageDatabase.sendContact(chatReceiverId, contactModel, repliedChatModel);
            removeRepliedChatModel();
        } else if (requestCode == Const.ACTIVITY_RESULT_LOCATION) {
            // Missing extras default to 0. The coordinates are narrowed from double to float for
            // MapModel, keeping about seven significant digits.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String address = data.getStringExtra("location_address");
            MapModel mapModel = new MapModel((float) latitude, (float) longitude, address);
            messageDatabase.sendMap(chatReceiverId, mapModel, repliedChatModel);
            removeRepliedChatModel();
        }
    }
    
    //=========================================================================== Stfalcon Image Viewer

    private void launchStfalcon(View view, ObservableSnapshotArray<ChatModel> snapshotArray, final String currentUrl) {
        // The list is built on a background thread, from a copy of the messages taken here, and
        // keeps only image messages whose transfer is completed. index counts kept items only, so
        // the start position refers to the filtered list. Example: [text, image A, image B
        // incomplete, image C] with C clicked gives [A, C] and start position 1.
        dialogUtil.showProgress(R.string.txt_loading_gallery);
        final int[] startingPosition = {0};
        final List<ChatModel> messages = new ArrayList<>(snapshotArray);
        // serially() runs these tasks one at a time off the main thread, so two quick taps build
        // their lists in turn; thenDoUiRelatedWork runs on the main thread.
        Needle.onBackgroundThread().serially().execute(new UiRelatedTask<List<ChatModel>>() {
            @Override
            protected List<ChatModel> doWork() {
                int index = 0;
                List<ChatModel> chatModelList = new ArrayList<>();
                for (ChatModel chatModel : messages) {
                    if (!SoulDatabase.isImageMessage(chatModel))
                        continue;
                    if (chatModel.getFileModel().getCompleted() != 1)
                        continue;
                    if (chatModel.getFileModel().getUrl().equals(currentUrl))
                        startingPosition[0] = index;
                    chatModelList.add(chatModel);
                    index++;
                }
                return chatModelList;
            }
    
            @Override
            protected void thenDoUiRelatedWork(List<ChatModel> chatModelList) {
                // Kept for deleteMessage, which edits this list in place; an empty list only
                // closes the progress dialog and shows nothing.
                currentLoadedImageList = chatModelList;
                dialogUtil.hideProgress();
                if (chatModelList.isEmpty())
                    return;
                View overlayView = getLayoutInflater().inflate(R.layout.layout_image_viewer_overlay, null);
                stfalconImageProfile = overlayView.findViewById(R.id.image_user);
                stfalconTextUsername = overlayView.findViewById(R.id.text_username);
                stfalconButtonMore = overlayView.findViewById(R.id.btn_more);
                stfalconTextTimestamp = overlayView.findViewById(R.id.text_timestamp);
                // Each frame loads through loadStfalconImage and the overlay is refreshed on each
                // page change; the open transition starts from the tapped view, which must be an
                // ImageView.
                stfalconImageViewer = new StfalconImageViewer.Builder<>(mContext, chatModelList, MessageActivity.this::loadStfalconImage)
                        .withTransitionFrom((ImageView) view)
                        .withBackgroundColor(getResources().getColor(R.color.white))
                        .withStartPosition(startingPosition[0])
                        .withOverlayView(overlayView)
                        .withImageChangeListener(position -> loadStfalconImageInfo(chatModelList.get(position), position))
                        .show(true);
                // Tapping the sender's picture or name closes the viewer.
                stfalconImageProfile.setOnClickListener(v -> stfalconImageViewer.close());
                stfalconTextUsername.setOnClickListener(v -> stfalconImageViewer.close());
                // Fills the overlay for the starting page directly.
                loadStfalconImageInfo(chatModelList.get(startingPosition[0]), startingPosition[0]);
            }
        });
    }

    private void showStfalconImagePopup(View view, ChatModel chatModel, int position) {
        // Actions for the image in view: forward it, share it, delete it from the chat and the
        // viewer, or close the viewer and jump to the message.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_image_options, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_forward:
                    // start user selection activity to forward message
                    SoulDatabase.startUserSelection(MessageActivity.this, "ACTION_MEDIA_FORWARD",
                            getString(R.string.txt_forward_to), chatModel,
                            Const.ACTIVITY_RESULT_USERSELECT, null, null, false);
                    break;
                case R.id.action_share:
                    shareImageFromMessage(chatModel);
                    break;
                case R.id.action_delete:
                    deleteMessage(chatModel, position);
                    break;
                case R.id.action_goto:
                    stfalconImageViewer.close();
                    // The lookup runs on the adapter's full list, so the result is a row position,
                    // not an index in the filtered image list.
                    scrollToMessage(messagesFirebaseAdapter.getItemPositionByMessageId(chatModel.getId()), false);
                    break;
            }
            return false;
        });
        popup.show();
    }

    private void shareImageFromMessage(ChatModel chatModel) {
        // Shares the local copy through the FileProvider with an image/<extension> type, so
        // photo.jpg gives image/jpg. When no copy exists, one is downloaded first and this method
        // is called again from the download's success callback.
        File imageFile = FileUtil.getImageFileLocation(mContext, chatModel.getFileModel().getUrl(), chatModel.getFileModel().getName());
        if (!imageFile.exists()) {
            downloadAndShareImageFromMessage(chatModel);
            return;
        }
        Uri uri = FileProvider.getUriForFile(mContext, getPackageName() + ".provider", imageFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setDataAndType(uri, "image/" + FilenameUtils.getExtension(chatModel.getFileModel().getName()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // launch intent
        try {
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadAndShareImageFromMessage(ChatModel chatModel) {
        // Writes to the same location shareImageFromMessage checks, so the second call finds the
        // file; a failure shows the error and ends the share.
        File saveLocation = FileUtil.getImageFileLocation(mContext, chatModel.getFileModel().getUrl(), chatModel.getFileModel().getName());
        dialogUtil.showProgress();
        Ion.with(mContext)
                .load(chatModel.getFileModel().getUrl())
                .write(saveLocation)
                .success(file -> {
                    dialogUtil.hideProgress();
                    shareImageFromMessage(chatModel);
                })
                .fail(e -> {
                    dialogUtil.hideProgress();
                    Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                });
    }

    private void deleteMessage(ChatModel chatModel, int indexToBeDeleted) {
        // Deletes from the chat and from the viewer's list, then shows the previous frame, or the
        // first one when index 0 was deleted. Example: deleting index 3 of 5 images leaves 4 with
        // index 2 in view.
        messageDatabase.deleteMessageItem(chatReceiverId, chatModel);
        currentLoadedImageList.remove(indexToBeDeleted);
        int nextFramePosition = indexToBeDeleted - 1;
        if (nextFramePosition < 0)
            nextFramePosition = 0;
        stfalconImageViewer.updateImages(currentLoadedImageList);
        stfalconImageViewer.setCurrentPosition(nextFramePosition);
    }

    /**
     * The partner's images show the partner's name and photo; all others are labelled as the
     * current user, whose photo comes from currentUserModel. The More button is rebound on every
     * page so its popup acts on the image and position now shown.
     */
    private void loadStfalconImageInfo(ChatModel chatModel, int position) {
        // for username and profile picture
        if (chatModel.getUid().equals(chatReceiverId)) {
            stfalconTextUsername.setText(receiverUserModel.getName());
            FileUtil.loadGlideImage(mContext, receiverUserModel.getPhoto(), stfalconImageProfile);
        } else {
            stfalconTextUsername.setText(R.string.txt_you);
            FileUtil.loadGlideImage(mContext, currentUserModel.getPhoto(), stfalconImageProfile);
        }
        // for timestamp
        stfalconTextTimestamp.setText(TextUtil.timeElapsed(mContext, chatModel.getTimeStamp()));
        // for more button
        stfalconButtonMore.setOnClickListener(view -> showStfalconImagePopup(view, chatModel, position));
    }

    private void loadStfalconImage(ImageView imageView, ChatModel image) {
        // Prefers the downloaded file and falls back to the remote URL when no local copy exists,
        // with a generic image icon as placeholder.
        File imageFile = FileUtil.getImageFileLocation(mContext, image.getFileModel().getUrl(), image.getFileModel().getName());
        FileUtil.loadGlideImage(mContext, !imageFile.exists() ? image.getFileModel().getUrl() : imageFile.getAbsolutePath(),
                R.drawable.ic_image_black_24dp, imageView, null);
    }
}
