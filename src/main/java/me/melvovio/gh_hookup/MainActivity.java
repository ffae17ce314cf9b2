/*
 * Runs the home screen of the app: it checks sign-in, registration and storage permission, then
 * fills the toolbar from the signed-in user's profile record and builds the tabbed pager once user
 * settings arrive. Control runs onCreate → parseIntent → renderToolbar → the profile listener →
 * loadUserSettings → initializeUi, so the pager, bottom bar and floating buttons exist only after
 * both database reads answer. Back presses pass through a fragment-registered veto, a return to
 * the chat tab and an optional interstitial ad before the activity exits. Picked or captured
 * images go through MediaHandlerActivity and come back to be saved as statuses.
 */
package me.melvovio.gh_hookup;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidstudy.networkmanager.Tovuti;
import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tbuonomo.creativeviewpager.views.SoulPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.listener.OnBackPressedListener;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.ui.adapter.HomeBottomTabsAdapter;
import me.melvovio.gh_hookup.ui.status.StatusModelListAdapter;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.Settings;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.StatusDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, OnFragmentInteractionListener<Object> {

    public static boolean reloadFragment = false;
    @BindView(R.id.btn_options)
    AppCompatImageButton buttonOptions;
    @BindView(R.id.main_content_layout)
    LinearLayout mainContentLayout;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_subtitle)
    TextView toolbarSubtitle;
    @BindView(R.id.toolbar_image)
    CircleImageView toolbarImage;
    @BindView(R.id.view_pager)
    SoulPager viewPager;
    @BindView(R.id.fab)
    FloatingActionsMenu floatingActionButton;
    @BindView(R.id.fab_text)
    FloatingActionButton fabText;
    @BindView(R.id.fab_gallery)
    FloatingActionButton fabGallery;
    @BindView(R.id.fab_camera)
    FloatingActionButton fabCamera;
    @BindView(R.id.topPanel)
    View topPanel;
    @BindView(R.id.bottom_tabs)
    MeowBottomNavigation meowBottomNavigation;
    /**
     * Static, so it outlives any one activity instance. It holds each conversation id with unread
     * messages at most once, and the chat badge shows its size, the number of conversations with
     * unread messages and not the total message count.
     */
    public static List<String> notificationCounts = new ArrayList<>();
    /**
     * Set by onBackPressed when the user exits while the interstitial is still loading; the ad
     * listener then shows the ad or, on failure, exits.
     */
    private boolean showInterstitialAdOnLoad = false;
    /**
     * True while a status update is posted or running, so startRunnables never queues a second
     * delayed post.
     */
    private boolean isRunningStatusRunnable = false;
    /**
     * Keeps initializeUi to a single run, because loadUserSettings runs again on every profile
     * change.
     */
    private boolean uiInitialized = false;
    /**
     * Set by onPageSelected and used by the options button to pick the popup menu for the visible
     * page.
     */
    private int currentFragmentPosition = 0;
    /**
     * Holds the WebView dialog so that a later load error can dismiss it.
     */
    private AlertDialog temporaryDialog;
    private DialogUtil dialogUtil;
    private Context mContext;
    private UserDatabase userDatabase;
    private Settings mSettings;
    private Handler handler;
    private InterstitialAd interstitialAd;
    private Runnable statusRunnable;
    /**
     * A single slot, filled by registerOnBackPressedListener, that lets the current fragment veto
     * a back press.
     */
    private OnBackPressedListener onBackPressedListener;

    private UserSettingsModel userSettingsModel;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Registered in addListenerForClient with a null id and removed in onDestroy with the same
     * instance, so removal matches the registration.
     */
    private ValueEventListener clientValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Hidden on any answer from the database, even one with no user record, since an
            // answer means the connection works.
            findViewById(R.id.no_connection_wrap).setVisibility(View.GONE);
            UserModel clientModel = dataSnapshot.getValue(UserModel.class);
            // With no record the toolbar keeps its old values and settings are not loaded, so the
            // pager and bottom bar are not built yet.
            if (clientModel == null) {
                return;
            }
            setToolbarTitle(clientModel.getName());
            setToolbarSubtitle(clientModel.getAbout());
            setToolbarImage(clientModel.getPhoto());
            // Called on every profile change; uiInitialized keeps the UI from being built twice.
            loadUserSettings();
        }

        // On a database error the toolbar keeps whatever it last showed.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Must run before parseIntent, which reads mSettings and uses userDatabase through the
        // later steps.
        setupComponents();
        parseIntent(getIntent());
        // Signed out, parseIntent has sent the user to sign-in and there is no topic to join.
        if (FirebaseAuth.getInstance().getUid() != null)
            FirebaseMessaging.getInstance().subscribeToTopic(FirebaseAuth.getInstance().getUid());
        // Runs even when parseIntent has already finished the activity and started another screen.
        userDatabase.updateDeviceToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the queued post ends the status loop; startRunnables also refuses to reschedule
        // once the activity is destroyed.
        if (statusRunnable != null) {
            handler.removeCallbacks(statusRunnable);
            statusRunnable = null;
        }

        // Detaches the profile listener so it no longer updates views of a destroyed activity.
        removeListenerForClient();
    }

    @Override
    protected void onStop() {
        // Stops the Tovuti network monitor tied to this activity before the stop completes.
        Tovuti.from(MainActivity.this).stop();
        super.onStop();
    }

    /**
     * The Handler is built with no looper argument, so it posts to the thread running onCreate,
     * the main thread. APP_OPEN is logged on every onCreate, including recreations.
     */
    private void setupComponents() {
        mContext = this;
        userDatabase = new UserDatabase(this);

        dialogUtil = new DialogUtil(this);
        handler = new Handler();
        userSettingsModel = new UserSettingsModel();
        mSettings = new Settings(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
    }

    private void parseIntent(Intent intent){
        // The registration flag defaults to true, so a missing key counts as complete and only a
        // stored false sends the user back to sign-in.
        if (Client.getUid() == null || !mSettings.getBoolean("SET_REG_COMPLETE", true)) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        // A receiver_id extra skips the home screen: the chat with that user opens and this
        // activity finishes so it is not left underneath.
        if (intent.hasExtra("receiver_id")){
            Intent intent1 = new Intent(this, MessageActivity.class);
            intent1.putExtra("DATA_USER_ID", intent.getStringExtra("receiver_id"));
            startActivity(intent1);
            finish();
            return;
        }

        // Only write access to external storage is requested; if it is denied the activity
        // finishes and nothing else is set up.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted())
                            renderToolbar();
                        else
                            finish();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {
                        // The request continues straight away, with no rationale shown to the
                        // user.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void renderToolbar(){
        // Starts the chain that builds the UI: the profile answer triggers loadUserSettings, which
        // calls initializeUi.
        addListenerForClient();
        startRunnables();
        onCreateCustomOptions();
        initializeAdMob();
    }

    private void initializeAdMob() {
        // The home ad and the interstitial are switched on separately by the two SoulDatabase
        // checks.
        if (SoulDatabase.showAdsOnHome(this))
            SoulDatabase.initializeAdLoader(this, mainContentLayout);

        if (SoulDatabase.isInterstitialAdEnabled(this)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_unit_id));
            // Loaded at once so it is ready when the user leaves from the chat tab.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Calls the superclass back handling directly, so the veto and tab checks in
                    // onBackPressed are not run again and the activity exits once the ad closes.
                    interstitialAd = null;
                    MainActivity.super.onBackPressed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Clearing the field makes the next back press exit normally. If the user is
                    // already waiting, the progress is hidden and the activity exits at once.
                    interstitialAd = null;
                    if (showInterstitialAdOnLoad) {
                        if (dialogUtil.isProgressShowing())
                            dialogUtil.hideProgress();

                        MainActivity.super.onBackPressed();
                    }
                }

                @Override
                public void onAdLoaded() {
                    // An ad that loads before any exit request is kept and shown on a later back
                    // press through isLoaded.
                    if (showInterstitialAdOnLoad) {
                        if (dialogUtil.isProgressShowing()) {
                            dialogUtil.hideProgress();
                        }

                        interstitialAd.show();
                    }
                }
            });

            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * ##############################################################################################
     * INITIALIZE MENU
     * ##############################################################################################
     */

    private void onCreateCustomOptions() {
        topPanel.setOnClickListener(view -> openMainSettings());
        buttonOptions.setOnClickListener(view -> showMenuForPage(currentFragmentPosition));
    }

    private void showMenuForPage(int position) {
        // Indexed by page position; positions 0 and 2 get the same menu, and a position of 3 or
        // more shows no menu.
        int[] menuResId = {R.menu.menu_main_chat,
                R.menu.menu_main_status, R.menu.menu_main_chat};

        if (position >= menuResId.length) return;
        PopupMenu popupMenu = new PopupMenu(this, this.buttonOptions);
        popupMenu.getMenuInflater().inflate(menuResId[position],
                popupMenu.getMenu());
        // Unknown item ids still return true, so the click counts as handled.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_privacy: {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.url_privacy))));
                    break;
                }
                case R.id.action_settings: {
                    openMainSettings();
                    break;
                }
                case R.id.action_status: {
                    openStatusPrivacySettings();
                    break;
                }
                case R.id.action_terms: {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.url_terms))));
                    break;
                }
            }
            return true;
        });
        popupMenu.show();
    }

    /**
     * Progress stays on screen until the page finishes, then the WebView itself becomes the
     * content of a new dialog.
     */
    private void loadWebViewClient(String url) {
        dialogUtil.showProgress();
        final WebView mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dialogUtil.hideProgress();
                temporaryDialog = new AlertDialog.Builder(
                        mContext).setView(mWebView)
                        .show();
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dialogUtil.hideProgress();
                // Dismisses any dialog that is already showing and clears the field before the
                // generic error toast.
                if (temporaryDialog != null) {
                    temporaryDialog.dismiss();
                    temporaryDialog = null;
                }
                Toast.makeText(mContext, getString(R.string.txt_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
        mWebView.loadUrl(url);
    }

    private void openStatusPrivacySettings() {
        // The privacy screen is set up entirely by extras: the story-privacy title, header and
        // description text plus the filter and list key names it receives.
        Intent intent = new Intent(mContext, CustomPrivacySettingsActivity.class);
        intent.putExtra("SOUL_DATA_TYPE_TITLE",
                getString(R.string.txt_story_privacy));
        intent.putExtra("DATA_TYPE_HEADER_TEXT",
                getString(R.string.txt_header_text_story_privacy));
        intent.putExtra("DATA_TYPE_DESCRIPTION",
                getString(R.string.msg_description_story_privacy));
        intent.putExtra("DATA_TYPE_KEY_FILTER", "show_status_filter");
        intent.putExtra("DATA_TYPE_KEY_LIST", "show_status_list");
        startActivity(intent);
    }

    private void openMainSettings(){
        Intent intent = new Intent(mContext, SettingsActivity.class);
        startActivity(intent);
    }

    private void addListenerForClient(){
        // Skipped when no user is signed in; removeListenerForClient uses the same guard so the
        // two stay paired.
        if (Client.getUid() == null) return;
        userDatabase.addValueEventListenerForUserId(null, clientValueEventListener);
    }

    private void removeListenerForClient(){
        if (Client.getUid() == null) return;
        userDatabase.removeValueEventListenerForUserId(null, clientValueEventListener);
    }

    private void setupViewPager() {
        HomeBottomTabsAdapter homeBottomTabsAdapter =
                new HomeBottomTabsAdapter(this, getSupportFragmentManager());
        // The activity listens for page changes to keep the bottom bar, the floating buttons and
        // currentFragmentPosition in step.
        viewPager.setAdapter(homeBottomTabsAdapter);
        viewPager.addOnPageChangeListener(this);
        // Keeps every page within three of the current one alive, so with three tabs no fragment
        // is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // The pager does not save or restore its own state, so after recreation it starts over
        // from the chat tab shown by setupSmoothBottomBar.
        viewPager.setSaveEnabled(false);
    }

    private void setupSmoothBottomBar() {
        // The model ids are the adapter's page positions, used directly as pager positions in the
        // show listener.
        meowBottomNavigation.add(new MeowBottomNavigation
                .Model(HomeBottomTabsAdapter.POSITION_CHAT, R.drawable.ic_chat_bubble_outline_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation
                .Model(HomeBottomTabsAdapter.POSITION_STATUS, R.drawable.ic_filter_tilt_shift_white_24dp));
        meowBottomNavigation.add(new MeowBottomNavigation
                .Model(HomeBottomTabsAdapter.POSITION_USER, R.drawable.ic_people_outline_white_24dp));

        meowBottomNavigation.setOnShowListener(item -> {
            viewPager.setCurrentItem(item.getId());
            // The listener type requires a return value from Java, so null is returned.
            return null;
        });

        // Selecting the chat tab also moves the pager there through the show listener, so the
        // adapter must be set first. onPageSelected calls show and the show listener calls
        // setCurrentItem; asking ViewPager for the page it is already on does not fire
        // onPageSelected again, which ends the round trip.
        meowBottomNavigation.show(HomeBottomTabsAdapter.POSITION_CHAT, true);
    }

    /**
     * A positive count adds the id once and a zero or negative count removes it. Example:
     * conversations a with 3 unread and b with 1 give the list [a, b] and badge "2"; calling again
     * with b and 0 leaves [a] and badge "1".
     */
    public void updateChatNotificationCount(String ruid, int count) {
        if (count > 0) {
            if (!notificationCounts.contains(ruid))
                notificationCounts.add(ruid);
        }
        else
            notificationCounts.remove(ruid);

        if (notificationCounts.size() > 0)
            updateCounterBadge(HomeBottomTabsAdapter.POSITION_CHAT, notificationCounts.size() + "");
        else
            clearCounterBadge(HomeBottomTabsAdapter.POSITION_CHAT);
    }

    /**
     * Same result as updateChatNotificationCount with a count of zero.
     */
    public void removeChatNotificationCount(String ruid) {
        notificationCounts.remove(ruid);

        if (notificationCounts.size() > 0)
            updateCounterBadge(HomeBottomTabsAdapter.POSITION_CHAT, notificationCounts.size() + "");
        else
            clearCounterBadge(HomeBottomTabsAdapter.POSITION_CHAT);
    }

    /**
     * The position is the model id given to the bar in setupSmoothBottomBar, not an index into the
     * pager.
     */
    public void updateCounterBadge(int position, String message) {
        meowBottomNavigation.setCount(position, message);
    }

    public void clearCounterBadge(int position) {
        meowBottomNavigation.clearCount(position);
    }

    private void setupFloatingActionButton(){
        // Each button collapses the menu before it launches, so the menu is closed when the user
        // comes back.
        fabText.setOnClickListener(v -> {
            floatingActionButton.collapse();
            startActivity(new Intent(MainActivity.this, AddTextStoryActivity.class));
        });
        fabGallery.setOnClickListener(v -> {
            floatingActionButton.collapse();
            showGalleryPicker();
        });
        fabCamera.setOnClickListener(v -> {
            floatingActionButton.collapse();
            showCameraPicker();
        });
    }

    public void showCameraPicker() {
        // Up to 10 photos from the back camera in portrait; the paths come back to
        // onActivityResult under Const.ACTIVITY_RESULT_CAMERA.
        Pix.start(this,
        Options.init().setRequestCode(Const.ACTIVITY_RESULT_CAMERA)
                .setCount(10).setFrontfacing(false)
                .setImageQuality(ImageQuality.HIGH)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    public void showGalleryPicker() {
        // The later includeVideo(true) overrides the earlier false, so videos are offered along
        // with up to 10 images. The result is recognised in onActivityResult through
        // ImagePicker.shouldHandle, not through a request code here.
        ImagePicker.create(this)
                .folderMode(true)
                .includeVideo(false)
                .multi()
                .limit(10)
                .includeVideo(true)
                .theme(R.style.AppTheme_Picker_Gallery)
                .showCamera(false)
                .start();
    }

    // Updates the online status every 10 seconds; each update schedules the next one when done.
    public void startRunnables() {
        // An update still in flight when the screen is destroyed must not schedule another.
        if (userDatabase.getFirebaseUser() == null || isDestroyed()) return;
        if (isRunningStatusRunnable) return;

        // Built once and reused, so the removeCallbacks call in onDestroy matches the post that is
        // queued.
        if (statusRunnable == null)
            statusRunnable = () -> userDatabase.updateOnlineStatus(null,
                    null, null, result -> {
                        // The flag is cleared before the recursive call so its guard lets the next
                        // post through.
                        isRunningStatusRunnable = false;
                        startRunnables();
                    });

        isRunningStatusRunnable = true;
        // Scheduling happens only while no update is pending. The update's callback clears the
        // flag and calls back in, so there is never more than one delayed post queued. If an
        // update never reports back, or the screen is destroyed, the cycle stops.
        handler.postDelayed(statusRunnable, 10000);
    }

    private void loadUserSettings() {
        // Each answer replaces the model. A missing record keeps the current model, and a record
        // that cannot be read gives a default model, so callers of getCurrentUserSettings never
        // get null.
        userDatabase.loadUserSettings(userDatabase.getFirebaseUser().getUid(),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists())
                            userSettingsModel =
                                    dataSnapshot.getValue(UserSettingsModel.class);
                        if (userSettingsModel == null)
                            userSettingsModel = new UserSettingsModel();

                        // The first answer builds the UI; later answers only refresh the model.
                        if (!uiInitialized) {
                            uiInitialized = true;
                            initializeUi();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * The pager must have its adapter before the bottom bar's initial show call moves it to the
     * chat page.
     */
    private void initializeUi() {
        setupViewPager();
        setupSmoothBottomBar();
        setupFloatingActionButton();
    }

    private void setToolbarImage(String photoUrl) {
        // An empty or null URL sets the local placeholder without going through Glide.
        if (TextUtils.isEmpty(photoUrl))
            toolbarImage.setImageResource(R.drawable.no_picture);
        else {
            // Loading through the application context means the request is not paused or cleared
            // with the activity's lifecycle.
            Glide.with(mContext.getApplicationContext())
                    .load(photoUrl)
                    .error(R.drawable.no_picture)
                    .placeholder(R.drawable.no_picture)
                    .into(toolbarImage);
        }
    }

    private void setToolbarTitle(int title){
        setToolbarTitle(getString(title));
    }

    private void setToolbarTitle(String title){
        toolbarTitle.setText(title);
    }

    private void setToolbarSubtitle(int status){
        setToolbarSubtitle(getString(status));
    }

    private void setToolbarSubtitle(String status){
        // Null or empty text hides the subtitle instead of showing a blank line.
        if (TextUtils.isEmpty(status)) {
            toolbarSubtitle.setVisibility(View.GONE);
        }
        else {
            toolbarSubtitle.setVisibility(View.VISIBLE);
            toolbarSubtitle.setText(status);
        }
    }

    @Override
    public void onFragmentInteraction(Object data, View view) {
        // The click is dispatched by the type of data: a chat row, a user row or a status list
        // adapter. Any other type is ignored.
        if (data instanceof ChatModel){
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("DATA_USER_ID", ((ChatModel) data).getRuid());
            startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
        } else if (data instanceof UserModel){
            // Only a tap on the user's image opens the profile dialog; any other tap on a user row
            // opens the chat.
            if (R.id.image_user == view.getId()){
                Intent intent = new Intent(this, ProfileDialogActivity.class);
                intent.putExtra("DATA_USER_ID", ((UserModel) data).getId());

                List<Pair<View, String>> pairs = new ArrayList<>();
                // findViewById on a view returns that view when its own id matches, so the tapped
                // image is the shared element. Its transition name must match the one used in the
                // profile dialog's layout.
                pairs.add(Pair.create(view.findViewById(R.id.image_user),
                        "transition_dialog"));
                Bundle options = ActivityOptions
                        .makeSceneTransitionAnimation(this,
                                pairs.get(0)).toBundle();
                startActivity(intent, options);

                return;
            }
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra("DATA_USER_ID", ((UserModel) data).getId());
            startActivityForResult(intent, Const.ACTIVITY_RESULT_CHAT);
        } else if (data instanceof StatusModelListAdapter) {
            StatusModelListAdapter statusModelListAdapter = (StatusModelListAdapter) data;
            // The viewer gets the list reversed, so the clicked index is mapped into it. Example:
            // rows [A, B, C] with A clicked at index 0 become [C, B, A], and DATA_POSITION is 2.
            try {
                StatusRowModel statusRowModel = statusModelListAdapter.getStatusRowModels().get(
                        statusModelListAdapter.currentClickedPosition);
                List<StatusRowModel> statusRowModels =
                        new ArrayList<>(statusModelListAdapter.getStatusRowModels());
                Collections.reverse(statusRowModels);
                int position = statusRowModels.indexOf(statusRowModel);
                Intent intent = new Intent(this, StoriesViewerActivity.class);
                intent.putExtra("DATA_POSITION", position);
                intent.putParcelableArrayListExtra(
                        "SOUL_DATA_TYPE_STATUS_ROW_LIST", (ArrayList<? extends Parcelable>) statusRowModels);
                startActivity(intent);
            }catch (IndexOutOfBoundsException e){
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);
        // Canceled picks and results without data are ignored by every branch.
        if (resultCode == RESULT_OK && imageIntent != null) {
            // Checked first because the gallery picker's request code is not chosen in this class.
            if (ImagePicker.shouldHandle(requestCode, resultCode, imageIntent)) {
                List<Image> images = ImagePicker.getImages(imageIntent);
                if (images == null || images.isEmpty()) return;
                // The cast needs toImagePathlist to return an ArrayList.
                List<String> paths = FileUtil.toImagePathlist(images);
                Intent intent = new Intent(mContext, MediaHandlerActivity.class);
                intent.putExtra("DATA_MEDIA_USER_ID", Client.getUid());
                // Gallery and camera picks go to MediaHandlerActivity with the same settings,
                // captions and trimming on, and come back under Const.ACTIVITY_RESULT_MEDIA.
                intent.putExtra("DATA_MEDIA_CAPTION", true);
                intent.putExtra("DATA_MEDIA_TRIM_MEDIA", true);
                intent.putExtra("DATA_MEDIA_MAX_LENGTH", 15000);
                intent.putStringArrayListExtra("DATA_MEDIA_LIST",
                        (ArrayList<String>) paths);
                startActivityForResult(intent,
                        Const.ACTIVITY_RESULT_MEDIA);
            } else if (requestCode == Const.ACTIVITY_RESULT_CAMERA) {
                ArrayList<String> paths = imageIntent.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                if (paths == null || paths.isEmpty()) return;
                Intent intent = new Intent(mContext, MediaHandlerActivity.class);
                intent.putExtra("DATA_MEDIA_USER_ID", Client.getUid());
                intent.putExtra("DATA_MEDIA_CAPTION", true);
                intent.putExtra("DATA_MEDIA_TRIM_MEDIA", true);
                intent.putExtra("DATA_MEDIA_MAX_LENGTH", 15000);
                intent.putStringArrayListExtra("DATA_MEDIA_LIST", paths);
                startActivityForResult(intent,
                        Const.ACTIVITY_RESULT_MEDIA);
            } else if (requestCode == Const.ACTIVITY_RESULT_MEDIA) {
                // Paths and captions come back from the media screen; both must be present and the
                // path list non-empty before the statuses are stored.
                List<String> paths = imageIntent.getStringArrayListExtra("DATA_MEDIA_LIST");
                ArrayList<String> captions =
                        imageIntent.getStringArrayListExtra("DATA_MEDIA_CAPTION");
                if (paths == null || captions == null || paths.isEmpty()) return;
                StatusDatabase statusDatabase = new StatusDatabase(mContext);
                statusDatabase.addStatus(paths, captions);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment that reports it cannot go back takes the press, and nothing else happens.
        if (onBackPressedListener != null && !onBackPressedListener.canGoBack()) {
            return;
        }
        // Back from any other tab returns to chat instead of exiting. Example: on the status tab
        // the first press shows chat and the second press exits.
        if (viewPager.getCurrentItem() != HomeBottomTabsAdapter.POSITION_CHAT) {
            meowBottomNavigation.show(HomeBottomTabsAdapter.POSITION_CHAT, true);
            return;
        }

        if (interstitialAd != null) {
            // While the ad is loading the user waits behind a progress dialog, and the ad listener
            // finishes the exit.
            if (interstitialAd.isLoading()) {
                showInterstitialAdOnLoad = true;
                dialogUtil.showProgress();
                return;
            }
            else  if (interstitialAd.isLoaded()) {
                // Closing the shown ad exits through onAdClosed.
                interstitialAd.show();
                return;
            }
        }

        // Reached when there is no ad, when its load failed, or when it is neither loading nor
        // loaded.
        super.onBackPressed();
    }

    /**
     * Only one listener is kept; a new registration replaces the old one and null removes it.
     */
    public void registerOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentFragmentPosition = position;

        // The floating story buttons show only on the status page.
        if (position == HomeBottomTabsAdapter.POSITION_STATUS)
            floatingActionButton.setVisibility(View.VISIBLE);
        else
            floatingActionButton.setVisibility(View.GONE);

        meowBottomNavigation.show(position, true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Turns off swiping and hides the bottom bar, leaving the user on the current page.
     */
    public void disablePaging(){
        viewPager.setPagerEnabled(false);
        meowBottomNavigation.setVisibility(View.GONE);
    }

    public void enablePaging(){
        viewPager.setPagerEnabled(true);
        meowBottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Before the first settings answer this is the default model from setupComponents. Each answer
     * replaces the object, so a reference taken earlier does not change.
     */
    public UserSettingsModel getCurrentUserSettings() {
        return userSettingsModel;
    }
}
