/*
 * Shows what was shared in one conversation, split into five pager tabs: media, documents, links,
 * locations and contacts. The user can delete, forward or reply to an item. parseIntent reads the
 * receiver id, then a serial background task waits on a latch while initSharedMedia fills paired
 * lists per tab. Each pair is a display list of SharedModel rows and a ChatModel list at the same
 * indices, with an empty ChatModel standing behind each date header. After the latch opens, the UI
 * thread builds the reply box and the pager, whose adapter receives the display lists. The public
 * getters and the remove, header-cleanup, forward, reply and action-mode methods act on these
 * lists by tab position, and mediaCount holds the per-tab counts shown in the toolbar subtitle.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.tbuonomo.creativeviewpager.views.SoulPager;
import com.vanniktech.emoji.EmojiPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.ui.media.adapter.SectionsPagerAdapter;
import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;
import me.melvovio.gh_hookup.util.AudioRecorder;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.ResourcesHelper;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.SharedModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import needle.Needle;
import needle.UiRelatedTask;

public class MediaOrganizedListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Tab positions; each value serves at once as the pager page index, the bottom navigation item
     * id, the index into mediaCount and the selector in the by-type switches, so they must stay
     * contiguous from 0 to 4.
     */
    public static final int POSITION_MEDIA = 0;
    public static final int POSITION_DOCUMENT = 1;
    public static final int POSITION_LINK = 2;
    public static final int POSITION_LOCATION = 3;
    public static final int POSITION_CONTACT = 4;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.bottom_tabs)
    MeowBottomNavigation meowBottomNavigation;

    @BindView(R.id.view_pager)
    SoulPager soulPager;

    @BindView(R.id.main_content_layout)
    LinearLayout mainContentLayout;

    @BindView(R.id.coordinator)
    CoordinatorLayout coordinatorLayout;

    @BindView(R.id.wrap_reply_input)
    View wrapReplyInput;

    @BindView(R.id.wrap_reply_input_outer)
    View wrapReplyInputOuter;

    /*Reply Components*/
    @BindView(R.id.layout_chat_preview)
    View layoutChatPreview;

    @BindView(R.id.record_view)
    RecordView recordView;

    @BindView(R.id.record_button)
    RecordButton recordButton;

    @BindView(R.id.btn_keyboard)
    AppCompatImageButton buttonKeyboard;

    @BindView(R.id.smiley_btn_group)
    View smileyButtonGroup;

    @BindView(R.id.btn_smiley)
    AppCompatImageButton buttonSmiley;

    @BindView(R.id.input_message)
    AppCompatEditText soulEditText;

    @BindView(R.id.btn_attach_file)
    AllAngleExpandableButton buttonAttachFile;

    /**
     * Built in initReplyBox; the smiley and keyboard buttons toggle it, so their listeners only
     * make sense after that call.
     */
    private EmojiPopup emojiPopup;

    private Context context;

    private DialogUtil dialogUtil;

    private MessageDatabase messageDatabase;
    private UserDatabase userDatabase;

    private AudioRecorder audioRecorder;

    /**
     * Display rows per tab, each either a date header SharedModel or an item SharedModel; replaced
     * by new list objects when the message snapshot arrives.
     */
    private List<SharedModel> sharedMediaList = new ArrayList<>();
    private List<SharedModel> sharedDocumentList = new ArrayList<>();
    private List<SharedModel> sharedLinksList = new ArrayList<>();
    private List<SharedModel> sharedLocationList = new ArrayList<>();
    private List<SharedModel> sharedContactList = new ArrayList<>();

    /**
     * Parallel to the matching display list, index for index: entry i is the message behind row i
     * there, or an empty ChatModel for a header row. Every add and remove must touch both lists at
     * the same index or the getters return the wrong message.
     */
    private List<ChatModel> sharedMediaReference = new ArrayList<>();
    private List<ChatModel> sharedDocumentReference = new ArrayList<>();
    private List<ChatModel> sharedLinksReference = new ArrayList<>();
    private List<ChatModel> sharedLocationReference = new ArrayList<>();
    private List<ChatModel> sharedContactReference = new ArrayList<>();

    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Item counts per tab position, headers excluded, shown as the toolbar subtitle; the remove
     * methods decrement them but stop at zero.
     */
    private int mediaCount[] = {0,0,0,0,0};

    /**
     * Message being replied to; set by replyMessage, cleared after sending or when the reply box
     * hides.
     */
    private ChatModel replyChatModel;

    /**
     * Id of the other user, from the DATA_USER_ID extra; it keys loading, sending and deleting
     * messages.
     */
    private String receiverId;

    /**
     * Current contextual action mode; non-null while one is shown, reset to null by the wrapper's
     * onDestroyActionMode and by finishActionMode.
     */
    private ActionMode actionMode;

    /**
     * Receiver's profile, filled asynchronously by loadReceiver; it may still be null when a reply
     * preview is rendered.
     */
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_organized_list);
        // Binding must come first, since setupToolbar and parseIntent use the bound toolbar and
        // mainContentLayout, and parseIntent also needs the databases and dialog helper made in
        // setupContext.
        ButterKnife.bind(this);
        setupContext();
        setupToolbar();
        parseIntent(getIntent());
    }

    private void setupContext() {
        context = this;
        userDatabase = new UserDatabase(this, true);
        messageDatabase = new MessageDatabase(this);
        dialogUtil = new DialogUtil(this);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * Closes the screen when there is no intent or no receiver id, because every query below is
     * keyed by receiverId. Otherwise it starts the profile load, optionally attaches ads and runs
     * the message load off the main thread.
     */
    private void parseIntent(Intent intent) {
        if(intent == null) {
            finish();
            return;
        }

        // Without the extra, receiverId stays null and the next check closes the screen.
        if(intent.hasExtra("DATA_USER_ID"))
            receiverId = intent.getStringExtra("DATA_USER_ID");

        if(TextUtils.isEmpty(receiverId)) {
            finish();
            return;
        }

        loadReceiver();

        if(SoulDatabase.showAdsOnMedia(this)) {
            SoulDatabase.initializeAdLoader(this, mainContentLayout);
        }

        // The progress dialog stays up until the background wait ends, covering the time the tabs
        // are still empty.
        dialogUtil.showProgress();
        // doWork blocks on the latch until the single-event listener in initSharedMedia counts
        // down; only then does thenDoUiRelatedWork run on the UI thread.
        Needle.onBackgroundThread().serially().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                initSharedMedia(countDownLatch);
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                }
                // Always true, even when the wait is interrupted; the UI step ignores the value.
                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean result) {
                dialogUtil.hideProgress();
                initReplyBox();
                // The pager must be built after the lists are filled, because the adapter is
                // handed the list objects as they stand now, and initSharedMedia swaps in new list
                // objects that an earlier adapter would never see.
                initViewPager();
            }
        });
    }

    /**
     * Requests the receiver's profile without waiting; userModel stays null until the snapshot
     * arrives and is only read when rendering a reply preview.
     */
    private void loadReceiver() {
        userDatabase.getUserInfo(receiverId, new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot snapshot) {
                userModel = snapshot.getValue(UserModel.class);
            }
        });
    }

    /**
     * Splits the conversation into the five tab lists, inserting a date header whenever the
     * formatted date changes within a tab. Example: three links sent on two days give header,
     * link, link, header, link, which is five rows while mediaCount[POSITION_LINK] grows by 3,
     * since headers are not counted. The latch is counted down on every exit path, a cancelled
     * read included, so the waiting background task can go on.
     */
    private void initSharedMedia(CountDownLatch countDownLatch) {
        messageDatabase.addMessageListSingleEventListener(receiverId, new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot snapshot) {
                if(!snapshot.exists()) {
                    countDownLatch.countDown();
                    return;
                }

                // New lists are created rather than cleared; the adapter is only handed these
                // lists later, in initViewPager.
                sharedMediaList = new ArrayList<>();
                sharedDocumentList = new ArrayList<>();
                sharedLinksList = new ArrayList<>();
                sharedLocationList = new ArrayList<>();
                sharedContactList = new ArrayList<>();
                sharedMediaReference = new ArrayList<>();
                sharedDocumentReference = new ArrayList<>();
                sharedLinksReference = new ArrayList<>();
                sharedLocationReference = new ArrayList<>();
                sharedContactReference = new ArrayList<>();

                // Last header date per tab; null before the first item, so the first item of each
                // tab always gets a header.
                String toCompareDocumentTimestamp = null;
                String toCompareLinkTimestamp = null;
                String toCompareLocationTimestamp = null;
                String toCompareContactTimestamp = null;
                String toCompareMediaTimestamp = null;

                // Headers are compared only with the previous item of the same tab, so a date that
                // comes back after a different date gets a second header.
                List<ChatModel> chatModelList = TextUtil.reverseChatModelFromDataSnapshot(snapshot.getChildren());
                for (ChatModel chatModel:chatModelList) {
                    String timestamp = TextUtil.getFormattedDate(context, chatModel.getTimeStamp());
                    // A message lands in at most one tab: checks run link, map, contact, then
                    // file, and each match ends with continue. Messages with none of these, or
                    // with an unfinished file, appear in no tab.
                    if(chatModel.getLinkModel() != null) {
                        if(!timestamp.equals(toCompareLinkTimestamp)) {
                            // Header rows get an empty ChatModel so both lists keep the same
                            // length.
                            sharedLinksReference.add(new ChatModel());
                            sharedLinksList.add(new SharedModel(timestamp));
                            toCompareLinkTimestamp = timestamp;
                        }

                        mediaCount[POSITION_LINK] += 1;
                        sharedLinksReference.add(chatModel);
                        sharedLinksList.add(new SharedModel(chatModel.getLinkModel()));
                        continue;
                    }

                    if(chatModel.getMapModel() != null) {
                        if(!timestamp.equals(toCompareLocationTimestamp)) {
                            sharedLocationReference.add(new ChatModel());
                            sharedLocationList.add(new SharedModel(timestamp));
                            toCompareLocationTimestamp = timestamp;
                        }

                        mediaCount[POSITION_LOCATION] += 1;
                        sharedLocationReference.add(chatModel);
                        sharedLocationList.add(new SharedModel(chatModel.getMapModel()));
                        continue;
                    }

                    if(chatModel.getContactModel() != null) {
                        if(!timestamp.equals(toCompareContactTimestamp)) {
                            sharedContactReference.add(new ChatModel());
                            sharedContactList.add(new SharedModel(timestamp));
                            toCompareContactTimestamp = timestamp;
                        }

                        mediaCount[POSITION_CONTACT] += 1;
                        sharedContactReference.add(chatModel);
                        sharedContactList.add(new SharedModel(chatModel.getContactModel()));
                        continue;
                    }

                    // Only files with completed equal to 1 are listed; audio, image and video
                    // share the media tab, and a type matching no case is skipped with no header
                    // and no count.
                    if(chatModel.getFileModel() != null && chatModel.getFileModel().getCompleted() == 1) {
                        switch (chatModel.getFileModel().getType()) {
                            case "SOUL_FILE_TYPE_AUDIO":
                            case "SOUL_FILE_TYPE_IMAGE":
                            case "SOUL_FILE_TYPE_VIDEO":
                                if(!timestamp.equals(toCompareMediaTimestamp)) {
                                    sharedMediaReference.add(new ChatModel());
                                    sharedMediaList.add(new SharedModel(timestamp));
                                    toCompareMediaTimestamp = timestamp;
                                }

                                mediaCount[POSITION_MEDIA] += 1;
                                sharedMediaReference.add(chatModel);
                                sharedMediaList.add(new SharedModel(chatModel.getFileModel()));
                                break;
                            case "SOUL_FILE_TYPE_DOCUMENT":
                                if(!timestamp.equals(toCompareDocumentTimestamp)) {
                                    sharedDocumentReference.add(new ChatModel());
                                    sharedDocumentList.add(new SharedModel(timestamp));
                                    toCompareDocumentTimestamp = timestamp;
                                }

                                mediaCount[POSITION_DOCUMENT] += 1;
                                sharedDocumentReference.add(chatModel);
                                sharedDocumentList.add(new SharedModel(chatModel.getFileModel()));
                                break;
                        }
                        continue;
                    }
                }
                countDownLatch.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                countDownLatch.countDown();
            }
        });
    }

    /**
     * Adds one navigation item per tab with the tab position as its id, so the show listener can
     * pass the id straight to the pager.
     */
    private void setupSmoothBottomBar() {
        meowBottomNavigation.add(new MeowBottomNavigation.Model(POSITION_MEDIA, R.drawable.ic_image_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation.Model(POSITION_DOCUMENT, R.drawable.ic_document_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation.Model(POSITION_LINK, R.drawable.ic_link_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation.Model(POSITION_LOCATION, R.drawable.ic_location_on_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation.Model(POSITION_CONTACT, R.drawable.ic_contact_white_24dp));

        // Returning null satisfies the listener's functional type; a tap moves the pager, and the
        // resulting onPageSelected call updates the toolbar.
        meowBottomNavigation.setOnShowListener(model -> {
            soulPager.setCurrentItem(model.getId());
            return null;
        });

        // Marks the media item as selected to match the pager's first page.
        meowBottomNavigation.show(POSITION_MEDIA, true);

    }

    private void initViewPager() {

        setupSmoothBottomBar();

        // The adapter keeps references to these list objects, yet the remove methods still pass
        // the list again after each removal.
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        sectionsPagerAdapter.setSharedMediaList(sharedMediaList);
        sectionsPagerAdapter.setSharedDocumentList(sharedDocumentList);
        sectionsPagerAdapter.setSharedLinksList(sharedLinksList);
        sectionsPagerAdapter.setSharedContactList(sharedContactList);
        sectionsPagerAdapter.setSharedLocationList(sharedLocationList);

        soulPager.setAdapter(sectionsPagerAdapter);
        soulPager.addOnPageChangeListener(this);

        // The subtitle starts with the media count since page 0 shows first; updateToolbar reads
        // sectionsPagerAdapter, so it must run after the adapter is created.
        updateToolbar(POSITION_MEDIA);
    }

    /**
     * Prepares the reply input: the attach button is hidden and the record button acts as a send
     * button. A message is only sent when a reply target is set; with text but no replyChatModel
     * the box just closes.
     */
    private void initReplyBox() {
        // Main View of reply Box
        wrapReplyInput.setVisibility(View.VISIBLE);

        // Init EmojiPopup
        initEmojiPopup(coordinatorLayout);

        // Set OnClickListener for Smiley Button
        buttonSmiley.setOnClickListener(v -> emojiPopup.toggle());

        // Set OnClickListener for Keyboard Button
        buttonKeyboard.setOnClickListener(v -> emojiPopup.toggle());

        // Disable Attach button
        buttonAttachFile.setVisibility(View.GONE);

        // Record Components
        setupRecordComponents();

        recordButton.setOnRecordClickListener(v -> {
            // requireNonNull throws if the field has no Editable; blank or whitespace-only text
            // keeps the box open and sends nothing.
            String message = Objects.requireNonNull(soulEditText.getText()).toString().trim();
            if(TextUtils.isEmpty(message))
                return;

            // Sends the text with replyChatModel as the replied-to message, then drops the target;
            // hideReplyBox then clears the text.
            if(replyChatModel != null) {
                messageDatabase.sendMessage(receiverId, message, replyChatModel);
                Toast.makeText(context, R.string.txt_sending_reply, Toast.LENGTH_SHORT).show();
                replyChatModel = null;
            }

            hideReplyBox();
        });

        // Tapping the outer wrapper closes the box and drops both the reply target and the typed
        // text.
        wrapReplyInputOuter.setOnClickListener(v -> hideReplyBox());
    }

    /**
     * Anchors the popup to the coordinator root and makes it type into soulEditText. Its callbacks
     * show the smiley button while the popup is hidden and the keyboard button while it is shown.
     */
    private void initEmojiPopup(View parent) {
        emojiPopup = EmojiPopup.Builder
                .fromRootView(parent)
                .setOnEmojiPopupShownListener(() -> {
                    buttonSmiley.setVisibility(View.GONE);
                    buttonKeyboard.setVisibility(View.VISIBLE);
                }).setOnEmojiPopupDismissListener(() -> {
            buttonKeyboard.setVisibility(View.GONE);
            buttonSmiley.setVisibility(View.VISIBLE);
        }).setIconColor(getResources().getColor(R.color.colorPrimary))
                .build(soulEditText);
    }

    /**
     * Turns off record listening and gives the button the send icon, so the click listener set in
     * initReplyBox works as a send action.
     */
    private void setupRecordComponents() {
        recordButton.setRecordView(recordView);
        recordButton.setListenForRecord(false);
        recordButton.setImageResource(R.drawable.ic_send_white_24dp);
    }

    /**
     * Does nothing while the box is already shown. Otherwise it opens, focuses the input with the
     * soft keyboard and draws a preview of replyChatModel with the receiver's profile, so the
     * target must be set first, as replyMessage does.
     */
    public void showReplyBox() {
        if(wrapReplyInputOuter.isShown())
            return;

        wrapReplyInputOuter.setVisibility(View.VISIBLE);
        soulEditText.requestFocus();
        ResourcesHelper.showSoftKeyboard(this, soulEditText);
        renderRepliedChatModel();
    }

    /**
     * Does nothing while hidden. Otherwise it clears the preview, the reply target and the text
     * before hiding, so a reopened box starts empty.
     */
    public void hideReplyBox() {
        if(!wrapReplyInputOuter.isShown())
            return;

        ResourcesHelper.hideSoftKeyboard(this);
        removeRepliedChatModel();
        replyChatModel = null;
        soulEditText.setText("");
        soulEditText.clearFocus();
        wrapReplyInputOuter.setVisibility(View.GONE);
    }

    private void removeRepliedChatModel() {
        SoulDatabase.removeRepliedChatModel(layoutChatPreview);
    }

    private void renderRepliedChatModel() {
        SoulDatabase.renderRepliedChat(this, layoutChatPreview, replyChatModel, userModel);
    }

    /**
     * The getters index the reference lists, so a header position returns an empty ChatModel and
     * an out-of-range position throws IndexOutOfBoundsException.
     */
    public ChatModel getSharedMediaReference(int position) {
        return sharedMediaReference.get(position);
    }

    public ChatModel getSharedDocumentReference(int position) {
        return sharedDocumentReference.get(position);
    }

    public ChatModel getSharedLinksReference(int position) {
        return sharedLinksReference.get(position);
    }

    public ChatModel getSharedLocationReference(int position) {
        return sharedLocationReference.get(position);
    }

    public ChatModel getSharedContactReference(int position) {
        return sharedContactReference.get(position);
    }

    /**
     * Deletes the message behind a media row from the database, removes that index from both
     * parallel lists and refreshes the adapter and the toolbar count. A date header left with no
     * items stays until clearInvalidHeaders runs.
     */
    public void removeSharedMedia(int position) {
        if(mediaCount[POSITION_MEDIA] > 0)
            mediaCount[POSITION_MEDIA] -= 1;
        // The message is read before the removals, because afterwards the index points at the next
        // row.
        removeMessage(sharedMediaReference.get(position));
        sharedMediaReference.remove(position);
        sharedMediaList.remove(position);
        sectionsPagerAdapter.setSharedMediaList(sharedMediaList);
        updateToolbar(POSITION_MEDIA);
    }

    /**
     * Same steps as removeSharedMedia for the documents tab.
     */
    public void removeSharedDocument(int position) {
        if(mediaCount[POSITION_DOCUMENT] > 0)
            mediaCount[POSITION_DOCUMENT] -= 1;
        removeMessage(sharedDocumentReference.get(position));
        sharedDocumentReference.remove(position);
        sharedDocumentList.remove(position);
        sectionsPagerAdapter.setSharedDocumentList(sharedDocumentList);
        updateToolbar(POSITION_DOCUMENT);
    }

    /**
     * Same steps as removeSharedMedia for the links tab.
     */
    public void removeSharedLinks(int position) {
        if(mediaCount[POSITION_LINK] > 0)
            mediaCount[POSITION_LINK] -= 1;
        removeMessage(sharedLinksReference.get(position));
        sharedLinksReference.remove(position);
        sharedLinksList.remove(position);
        sectionsPagerAdapter.setSharedLinksList(sharedLinksList);
        updateToolbar(POSITION_LINK);
    }

    /**
     * Same steps as removeSharedMedia for the locations tab.
     */
    public void removeSharedLocation(int position) {
        if(mediaCount[POSITION_LOCATION] > 0)
            mediaCount[POSITION_LOCATION] -= 1;
        removeMessage(sharedLocationReference.get(position));
        sharedLocationReference.remove(position);
        sharedLocationList.remove(position);
        sectionsPagerAdapter.setSharedLocationList(sharedLocationList);
        updateToolbar(POSITION_LOCATION);
    }

    /**
     * Same steps as removeSharedMedia for the contacts tab.
     */
    public void removeSharedContact(int position) {
        if(mediaCount[POSITION_CONTACT] > 0)
            mediaCount[POSITION_CONTACT] -= 1;
        removeMessage(sharedContactReference.get(position));
        sharedContactReference.remove(position);
        sharedContactList.remove(position);
        sectionsPagerAdapter.setSharedContactList(sharedContactList);
        updateToolbar(POSITION_CONTACT);
    }

    private void removeMessage(ChatModel chatModel) {
        messageDatabase.removeMessage(receiverId, chatModel.getId());
    }

    /**
     * Walks a tab's rows from the end back to the start, dropping headers with no items under
     * them: the last row if it is a header, and any header directly followed by another header.
     * Example: header A, header B, item, header C. C goes as the last row, B stays since an item
     * follows, and A goes since B follows, leaving header B, item. An empty list does nothing.
     */
    public void clearInvalidHeaders(int pagePosition) {
        List<SharedModel> sharedModelList = getListByItemType(pagePosition);
        List<ChatModel> chatModelList = getReferenceByItemType(pagePosition);

        boolean isFirst = true;

        int listSize = sharedModelList.size();
        for(int i=listSize-1; i>=0; i--) {
            Log.e("clearInvalidHeaders", "position: "+i);
            SharedModel sharedModel = sharedModelList.get(i);
            if(isFirst)  {
                isFirst = false;
                if(sharedModel.isHeader()) {
                    sharedModelList.remove(i);
                    chatModelList.remove(i);
                }
                continue;
            }

            int nextPosition = i+1;
            // A removal at i only shifts rows already visited, so walking backwards keeps i valid.
            // The bound check covers the row after i having just been removed, as when the last
            // header went.
            if(nextPosition < sharedModelList.size()) {
                SharedModel nextSharedModel = sharedModelList.get(nextPosition);
                if(sharedModel.isHeader() && nextSharedModel.isHeader()) {
                    sharedModelList.remove(i);
                    chatModelList.remove(i);
                }
            }
        }
    }

    /**
     * Maps a tab position to its display list; any other value falls to the contacts list.
     */
    private List<SharedModel> getListByItemType(int pagePosition) {
        switch (pagePosition) {
            case POSITION_DOCUMENT:
                return sharedDocumentList;
            case POSITION_LINK:
                return sharedLinksList;
            case POSITION_LOCATION:
                return sharedLocationList;
            case POSITION_MEDIA:
                return sharedMediaList;
            case POSITION_CONTACT:
                return sharedContactList;
            default:
                return sharedContactList;
        }
    }

    /**
     * Returns the reference list that pairs with getListByItemType for positions 0 to 4.
     */
    private List<ChatModel> getReferenceByItemType(int pagePosition) {
        switch (pagePosition) {
            case POSITION_DOCUMENT:
                return sharedDocumentReference;
            case POSITION_LINK:
                return sharedLinksReference;
            case POSITION_LOCATION:
                return sharedLocationReference;
            case POSITION_CONTACT:
                return sharedContactReference;
            case POSITION_MEDIA:
            default:
                return sharedMediaReference;
        }
    }

    /*Forward Section*/

    private int forwardType;
    /**
     * This and forwardType (the forwarded item's tab, -1 once cleared) are held across the
     * user-selection screen, so the result can be read back as the right model type.
     */
    private ChatModel forwardChatModel;

    /**
     * Stores the item and its tab, then opens user selection with the model that matches the tab.
     */
    public void forwardMessage(int pagePosition, ChatModel chatModel) {
        forwardChatModel = chatModel;
        forwardType = pagePosition;
        // Request code ACTIVITY_RESULT_USERSELECT and the action string must match the checks in
        // onActivityResult. forwardType is remembered so the result can be read back as the right
        // model type from DATA_EXTRA.
        SoulDatabase.startUserSelection(this, "ACTION_MEDIA_FORWARD", getString(R.string.txt_forward_to), getParcelableByType(pagePosition, chatModel), Const.ACTIVITY_RESULT_USERSELECT, null, null, false);
    }

    /**
     * Picks the payload to forward for a tab: media and documents both use the FileModel, and an
     * unknown position gives null.
     */
    private Parcelable getParcelableByType(int pagePosition, ChatModel chatModel) {
        switch (pagePosition) {
            case POSITION_LOCATION:
                return chatModel.getMapModel();
            case POSITION_MEDIA:
            case POSITION_DOCUMENT:
                return chatModel.getFileModel();
            case POSITION_CONTACT:
                return chatModel.getContactModel();
            case POSITION_LINK:
                return chatModel.getLinkModel();
            default: return null;
        }
    }

    /*Forward Section*/

    public void replyMessage(ChatModel chatModel) {
        // The target must be set before showReplyBox, which renders its preview.
        replyChatModel = chatModel;
        showReplyBox();
    }

    /**
     * Runs on every exit path of onActivityResult, so forward state never carries into the next
     * result.
     */
    private void clearForward() {
        forwardChatModel = null;
        forwardType = -1;
    }

    /**
     * Pairs the pager's disabled state with a hidden bottom bar, and restores both when enabling.
     */
    public void toggleSoulPagerState(boolean toEnable) {
        soulPager.setPagerEnabled(toEnable);
        meowBottomNavigation.setVisibility(toEnable ? View.VISIBLE : View.GONE);
    }

    public void finishActionMode() {
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The title is the adapter's page title; the subtitle is the tab's count in a plural string,
     * e.g. 3 links pick the quantity form for 3 and fill in 3.
     */
    private void updateToolbar(int pagePosition) {
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setTitle(sectionsPagerAdapter.getPageTitle(pagePosition));
        actionBar.setSubtitle(getResources().getQuantityString(R.plurals.txt_items_count, mediaCount[pagePosition], mediaCount[pagePosition]));
    }

    /**
     * Returns the running mode instead of starting a second one, so only the first caller's
     * callback is used. The wrapper forwards every callback to the listener and clears actionMode
     * on destroy, so a later call can start a new mode.
     */
    public ActionMode startActionMode(ActionMode.Callback listener) {
        if(actionMode != null)
            return actionMode;

        actionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return listener.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return listener.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return listener.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listener.onDestroyActionMode(mode);
                actionMode = null;
            }
        });

        return actionMode;
    }

    /**
     * Acts only on successful user-selection results with the ACTION_MEDIA_FORWARD action. It
     * reads the model from DATA_EXTRA as the type implied by forwardType and sends it to each
     * chosen user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null && resultCode == RESULT_OK) {
            if(requestCode == Const.ACTIVITY_RESULT_USERSELECT) {
                if(!data.hasExtra("SOUL_DATA_TYPE_USER")) {
                    clearForward();
                    return;
                }

                List<UserModel> userModelList = data.getParcelableArrayListExtra("SOUL_DATA_TYPE_USER");
                String action = data.getAction();

                // A missing or empty user list or a missing action ends without sending.
                if (userModelList == null || userModelList.isEmpty() || action == null) {
                    clearForward();
                    return;
                }

                if("ACTION_MEDIA_FORWARD".equals(action)) {
                    // A forwardType of -1 or any unknown value matches no case, so nothing is
                    // sent.
                    switch (forwardType) {
                        case POSITION_DOCUMENT:
                        case POSITION_MEDIA:
                            FileModel fileModel = data.getParcelableExtra("DATA_EXTRA");
                            if(fileModel != null) {
                                for (UserModel userModel : userModelList) {
                                    messageDatabase.sendFileModel(userModel.getId(), fileModel, null);
                                }
                            }
                            Toast.makeText(this, R.string.txt_sending_messages, Toast.LENGTH_SHORT).show();
                            break;
                        case POSITION_CONTACT:
                            ContactModel contactModel = data.getParcelableExtra("DATA_EXTRA");
                            if(contactModel != null) {
                                for (UserModel userModel : userModelList) {
                                    messageDatabase.sendContact(userModel.getId(), contactModel, null);
                                }
                            }
                            Toast.makeText(this, R.string.txt_sending_messages, Toast.LENGTH_SHORT).show();
                            break;
                        case POSITION_LINK:
                            LinkModel linkModel = data.getParcelableExtra("DATA_EXTRA");
                            if(linkModel != null) {
                                for (UserModel userModel : userModelList) {
                                    messageDatabase.sendLinkModel(userModel.getId(), linkModel, null, null);
                                }
                            }
                            Toast.makeText(this, R.string.txt_sending_messages, Toast.LENGTH_SHORT).show();
                            break;
                        case POSITION_LOCATION:
                            MapModel mapModel = data.getParcelableExtra("DATA_EXTRA");
                            if(mapModel != null) {
                                for (UserModel userModel : userModelList) {
                                    messageDatabase.sendMap(userModel.getId(), mapModel, null);
                                }
                            }
                            Toast.makeText(this, R.string.txt_sending_messages, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
            clearForward();
            return;
        }
        clearForward();
    }

    @Override
    public void onBackPressed() {

        if(actionMode != null) {
            actionMode.finish();
            return;
        }

        if(wrapReplyInputOuter.isShown()) {
            hideReplyBox();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onPageSelected(int position) {
        meowBottomNavigation.show(position, true);
        updateToolbar(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Puts the lowercased page title into txt_no_media; the description below fills both
     * placeholders of msg_no_media with the same word.
     */
    public String getEmptyTextTitle(int position) {
        String type = sectionsPagerAdapter.getPageTitle(position).toString().toLowerCase();
        return String.format(getString(R.string.txt_no_media), type);
    }

    public String getEmptyTextDescription(int position) {
        String type = sectionsPagerAdapter.getPageTitle(position).toString().toLowerCase();
        return String.format(getString(R.string.msg_no_media), type, type);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }
}
