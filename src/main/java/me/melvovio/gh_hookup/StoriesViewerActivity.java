/*
 * Shows a swipeable pager of status rows received by intent, one page per row, starting at a given
 * position, with a reply box that has an emoji popup and a send button. onCreate runs setup in a
 * fixed order: databases and font list, intent parsing, reply box, then the pager, which closes
 * the activity when there are no rows. Every page change goes through onPageSelected, which stores
 * the index and fills the toolbar from an asynchronous user lookup. The pager adapter is built
 * with this activity, and the public methods let code holding the activity move between pages,
 * replace rows, open or close the reply box and register listeners. A typeface cache keyed by font
 * file name is shared by every caller of getTypeface.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.vanniktech.emoji.EmojiPopup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.melvovio.gh_hookup.ui.adapter.StoriesPagerAdapter;
import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;
import me.melvovio.gh_hookup.util.AudioRecorder;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class StoriesViewerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.coordinator)
    CoordinatorLayout coordinatorLayout;
    @BindView(R.id.toolbar_image)
    CircleImageView toolbarImage;
    @BindView(R.id.toolbar_title)
    AppCompatTextView toolbarTitle;
    @BindView(R.id.toolbar_subtitle)
    AppCompatTextView toolbarSubtitle;

    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.wrap_reply_input)
    View wrapReplyInput;
    @BindView(R.id.smiley_btn_group)
    View smileyButtonGroup;
    @BindView(R.id.btn_smiley)
    AppCompatImageButton buttonSmiley;
    @BindView(R.id.btn_keyboard)
    AppCompatImageButton buttonKeyboard;
    @BindView(R.id.btn_attach_file)
    AllAngleExpandableButton buttonAttachFile;
    @BindView(R.id.input_message)
    AppCompatEditText soulEditText;

    // Voice record handler
    @BindView(R.id.record_view)
    RecordView recordView;
    @BindView(R.id.record_button)
    RecordButton recordButton;
    private AudioRecorder audioRecorder;

    private Context mContext;
    private String[] fontsList;
    private StoriesPagerAdapter storiesPagerAdapter;

    private StatusDatabase statusDatabase;
    private UserDatabase userDatabase;
    private EmojiPopup emojiPopup;
    private OnReplyStatusListener onReplyStatusListener;
    private Unregistrar unregistrarKeyboard;

    /**
     * Row list indexed by page; it starts empty so that, without the intent extra, setupViewPager
     * finishes instead of building an empty pager.
     */
    private List<StatusRowModel> statusRowModelList = new ArrayList<>();
    /**
     * Current page index, moved by nextPage and prevPage and resynced by onPageSelected on every
     * page change.
     */
    private int statusPosition = 0;

    /**
     * Loaded typefaces keyed by font file name, filled lazily by createTypeface so each asset is
     * read once per activity.
     */
    private Map<String, Typeface> fontsTypeFaces = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories_viewer);

        // Binding must come before the setup calls below, since initReplyBox and setupViewPager
        // use the bound views.
        ButterKnife.bind(this);


        setupComponents();
        // parseIntent must run before setupViewPager, which reads the row list and start position
        // it sets.
        parseIntent(getIntent());
        initReplyBox();
        setupViewPager();
    }

    private void setupComponents() {
        mContext = this;
        userDatabase = new UserDatabase(this);
        statusDatabase = new StatusDatabase(this);
        fontsList = getResources().getStringArray(R.array.font_list);

        if (userDatabase.getFirebaseUser() == null) {
            // finish() only schedules closing; the rest of onCreate still runs after it.
            finish();
        }
    }

    public boolean hasTypeface(String fileName) {
        return this.fontsTypeFaces.containsKey(fileName);
    }

    /**
     * A cache hit returns the stored typeface; otherwise createTypeface loads it. Example:
     * getTypeface("a") first reads fonts/a.ttf from assets, and a second call returns the cached
     * object.
     */
    public Typeface getTypeface(String fileName) {
        return this.hasTypeface(fileName) ? this.fontsTypeFaces.get(fileName) : this.createTypeface(fileName);
    }

    /**
     * Loads assets path fonts/<fileName>.ttf and always overwrites any cached entry for that name.
     */
    public Typeface createTypeface(String fileName) {
        Typeface typeface = Typeface.createFromAsset(this.mContext.getAssets(), String.format("fonts/%s.ttf", fileName));

        this.fontsTypeFaces.put(fileName, typeface);

        return typeface;
    }

    private void parseIntent(Intent intentReceived) {
        if (intentReceived == null) return;

        // The list is replaced only when the extra is present; the extra itself may hold null,
        // which setupViewPager checks for.
        if (intentReceived.hasExtra("SOUL_DATA_TYPE_STATUS_ROW_LIST")) {
            this.statusRowModelList = intentReceived.getParcelableArrayListExtra("SOUL_DATA_TYPE_STATUS_ROW_LIST");
        }

        // Defaults to the first page when no position is given; no range check is done here.
        this.statusPosition = intentReceived.getIntExtra("DATA_POSITION", 0);
    }

    /**
     * position must be a valid row index or get throws; the toolbar is filled later, when the user
     * record arrives.
     */
    private void renderToolbar(final int position) {
        StatusRowModel statusRowModel = statusRowModelList.get(position);

        userDatabase.getUserInfo(statusRowModel.getUserId(), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserModel userModel = dataSnapshot.getValue(UserModel.class);

                // A missing user record leaves the image and title from the previous page in
                // place.
                if (userModel != null) {
                    FileUtil.loadGlideImage(mContext, userModel.getPhoto(), toolbarImage);
                    setToolbarTitle(userModel.getName());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    public void setToolbarSubtitle(String subtitle) {
        // A null or empty subtitle hides the view instead of showing a blank line.
        if (TextUtils.isEmpty(subtitle)) {
            toolbarSubtitle.setVisibility(View.GONE);

            return;
        }

        toolbarSubtitle.setVisibility(View.VISIBLE);
        toolbarSubtitle.setText(subtitle);
    }

    private void setupViewPager() {
        if (this.statusRowModelList == null || this.statusRowModelList.isEmpty()) {
            finish();

            return;
        }

        storiesPagerAdapter = new StoriesPagerAdapter(this, getSupportFragmentManager());

        viewPager.setAdapter(storiesPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(this.statusPosition);

        viewPager.setPageTransformer(true, new RotateUpTransformer());

        // On a freshly set adapter the pager is already at item 0, so setCurrentItem(0) does not
        // report a page change; calling onPageSelected by hand fills the toolbar for the first
        // page. Any other start position gets the callback from setCurrentItem.
        if (this.statusPosition == 0) {
            this.onPageSelected(0);
        }
    }

    public List<StatusRowModel> getStatusRowModelList() {
        return statusRowModelList;
    }

    public void setStatusRowModelList(List<StatusRowModel> statusRowModelList) {
        this.statusRowModelList = statusRowModelList;
    }

    public void setStatusRowModel(int adapterPosition, StatusRowModel statusRowModel) {
        // Replaces the row in place; an out-of-range index throws.
        this.statusRowModelList.set(adapterPosition, statusRowModel);
    }

    /**
     * Increments first, then compares with the last index. Example: 3 pages at position 2 gives 3
     * > 2, so the activity finishes; at position 1 it moves to page 2.
     */
    public void nextPage() {
        this.statusPosition++;

        if (this.statusPosition > storiesPagerAdapter.getCount() - 1) {
            finish();

            return;
        }

        this.viewPager.setCurrentItem(this.statusPosition);
    }

    /**
     * Going back from the first page (0 becomes -1) finishes the activity instead of moving.
     */
    public void prevPage() {
        this.statusPosition--;

        if (this.statusPosition < 0) {
            finish();

            return;
        }

        this.viewPager.setCurrentItem(this.statusPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Single sync point for swipes, setCurrentItem calls and the manual first-page call; it
        // keeps statusPosition equal to the shown page.
        this.statusPosition = position;

        renderToolbar(this.statusPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * page indexes the row list and storyPosition indexes that row's (filtered) status list; either
     * out of range throws. The local copy is always updated, but the database write happens only
     * for statuses of other users, on the stored story with the same id.
     */
    public void updateStatusRowModel(int page, int storyPosition, StatusModel statusModel) {
        this.statusRowModelList.get(page).getStatusModels().set(storyPosition, statusModel);

        String statusUserId = this.statusRowModelList.get(page).getUserId();

        // equals is called on the row's user id, so that id must not be null.
        if (!statusUserId.equals(userDatabase.getUid())) {
            statusDatabase.updateStatusModel(statusUserId, statusModel);
        }
    }

    /**
     * The reply box starts hidden; showReplyBox opens it.
     */
    private void initReplyBox() {
        this.wrapReplyInput.setVisibility(View.GONE);

        this.initEmojiPopup(this.coordinatorLayout);

        // Both buttons toggle the same popup; the popup listeners swap which of the two is
        // visible.
        this.buttonSmiley.setOnClickListener(view -> this.emojiPopup.toggle());
        this.buttonKeyboard.setOnClickListener(view -> this.emojiPopup.toggle());
        this.buttonAttachFile.setVisibility(View.GONE);

        // Prepare record view components
        setupRecordComponents();

        // The record button acts as the send action. Whitespace-only text is ignored; otherwise
        // the trimmed text goes to the reply listener, if one is set. The field is not cleared
        // here; hideReplyBox clears it.
        this.recordButton.setOnRecordClickListener(view -> {
            // requireNonNull throws if the edit text returns null text.
            String inputText = Objects.requireNonNull(soulEditText.getText()).toString().trim();

            if (TextUtils.isEmpty(inputText)) {
                return;
            }

            if (onReplyStatusListener != null) {
                onReplyStatusListener.onSendMessage(inputText);
            }

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager == null) {
                return;
            }

            // toggleSoftInput flips the keyboard's current state, passing HIDE_NOT_ALWAYS.
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        });
    }

    private void initEmojiPopup(View rootView) {
        // When the popup is shown only the keyboard button is visible, and when it is dismissed
        // only the smiley button is.
        this.emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiPopupShownListener(() -> {
            this.buttonSmiley.setVisibility(View.GONE);
            this.buttonKeyboard.setVisibility(View.VISIBLE);
        }).setOnEmojiPopupDismissListener(() -> {
            this.buttonKeyboard.setVisibility(View.GONE);
            this.buttonSmiley.setVisibility(View.VISIBLE);
        }).setIconColor(getResources().getColor(R.color.colorPrimary)).build(this.soulEditText);
    }

    private void setupRecordComponents() {
        // Links the button to the record view, passes false to setListenForRecord and gives it a
        // send icon, so its click runs the send handler from initReplyBox.
        recordButton.setRecordView(recordView);
        recordButton.setListenForRecord(false);

        recordButton.setImageResource(R.drawable.ic_send_white_24dp);
    }

    private void showRecordView() {
        this.smileyButtonGroup.setVisibility(View.GONE);
        this.soulEditText.setVisibility(View.GONE);
        this.recordView.setVisibility(View.VISIBLE);
    }

    private void hideRecordView() {
        this.smileyButtonGroup.setVisibility(View.VISIBLE);
        this.soulEditText.setVisibility(View.VISIBLE);
        this.recordView.setVisibility(View.GONE);
    }

    public void showReplyBox() {
        // isShown also checks the parent views, so the box is opened if any ancestor is hidden,
        // even when this view itself is visible.
        if (this.wrapReplyInput.isShown()) return;

        this.wrapReplyInput.setVisibility(View.VISIBLE);
        this.soulEditText.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager == null) {
            return;
        }

        // Focus is requested first so the keyboard opens for the reply field.
        inputMethodManager.toggleSoftInputFromWindow(soulEditText.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * No-op when the box is not on screen; otherwise it drops the typed text and focus before
     * hiding.
     */
    public void hideReplyBox() {
        if (!this.wrapReplyInput.isShown()) {
            return;
        }

        this.soulEditText.setText("");
        this.soulEditText.clearFocus();
        this.wrapReplyInput.setVisibility(View.GONE);
    }

    public void setOnKeyboardShowHideListener(KeyboardVisibilityEventListener listener) {
        // Only one keyboard listener is kept; the previous one is unregistered before the new one
        // is added.
        if (this.unregistrarKeyboard != null) {
            this.unregistrarKeyboard.unregister();
        }

        this.unregistrarKeyboard = KeyboardVisibilityEvent.registerEventListener(this, listener);
    }

    public void setOnReplyStatusListener(OnReplyStatusListener onReplyStatusListener) {
        // Holds a single listener; each call replaces it, and null stops replies from being
        // forwarded.
        this.onReplyStatusListener = onReplyStatusListener;
    }

    /**
     * Receives the trimmed, non-empty reply text when the send button is pressed.
     */
    public interface OnReplyStatusListener {
        void onSendMessage(String message);
    }

}
