/*
 * Lets the signed-in user choose who one privacy setting applies to (everyone, contacts, everyone
 * except some users, only some users, or nobody) and saves that choice. Startup is a strict chain:
 * onCreate shows progress, parseIntent reads the setting keys from the intent, setupToolbar fills
 * the header, then two asynchronous reads load the stored value and its user list before
 * initListeners hides progress and draws the buttons. Tapping a button records a pending choice in
 * returnFilterType and returnFilterList. The two list choices go through a user picker and come
 * back in onActivityResult. Done writes the pending choice.
 */
package me.melvovio.gh_hookup;

import ajava.beans.IntrospectionException;
import ajava.beans.PropertyDescriptor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class CustomPrivacySettingsActivity extends BaseActivity {

    /**
     * Set in setupComponents, which must run before parseIntent because that reads currentUserId
     * and may call finishCancelled, which uses dialogUtil.
     */
    private Context mContext;
    private UserDatabase userDatabase;
    private String currentUserId;
    private DialogUtil dialogUtil;

    /**
     * Filled from optional intent extras and left null when an extra is absent.
     */
    private String intentReceivedTitle;
    private String intentReceivedHeaderText;
    private String intentReceivedDescription;
    /**
     * intentFilterKey names the stored filter value and must be non-empty; intentFilterListKey
     * optionally names the stored user list; intentValueFilterKey holds the loaded or default
     * filter value.
     */
    private String intentFilterKey, intentFilterListKey, intentValueFilterKey;
    /**
     * Stored user ids; loadPrivacySettingsFilterList sets it to a list on both of its paths before
     * initListeners runs, so it is non-null from then on.
     */
    private List<String> intentValueFilterList;
    /**
     * Pending choice; null means nothing new was chosen, so Done writes nothing.
     */
    private String returnFilterType;
    /**
     * Pending user ids, null for the choices that carry no list.
     */
    private List<String> returnFilterList;

    @BindView(R.id.toolbar) Toolbar toolbar;

    @BindView(R.id.text_title) AppCompatTextView textTitle;

    @BindView(R.id.text_description) AppCompatTextView textDescription;

    @BindView(R.id.checkbox_group) RadioGroup checkboxGroup;
    @BindView(R.id.checkbox_everyone) MaterialRadioButton checkboxEveryone;
    @BindView(R.id.checkbox_my_contacts) MaterialRadioButton checkboxMyContacts;
    @BindView(R.id.checkbox_everyone_except) MaterialRadioButton checkboxExcept;
    @BindView(R.id.checkbox_only_share) MaterialRadioButton checkboxOnly;
    @BindView(R.id.checkbox_none) MaterialRadioButton checkboxNone;

    @BindView(R.id.fab_done) FloatingActionButton fabDone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_privacy_settings);
        ButterKnife.bind(this);
        setupComponents();
        parseIntent(getIntent());
    }

    /**
     * The toolbar home arrow acts as back and saves nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every failure path ends here, so the progress dialog from setupComponents is hidden before
     * the screen closes.
     */
    private void finishCancelled() {
        dialogUtil.hideProgress();
        finish();
    }

    private void setupComponents() {
        mContext = this;
        userDatabase = new UserDatabase(this);
        currentUserId = Client.getUid();
        dialogUtil = new DialogUtil(this);
        // Progress stays up until initListeners or finishCancelled hides it.
        dialogUtil.showProgress();
    }

    /**
     * Closes the screen when there is no signed-in user or no filter key. An intent with only
     * DATA_TYPE_KEY_FILTER still goes ahead, with no title, header or description.
     */
    private void parseIntent(Intent intent) {
        if (currentUserId == null) {
            finishCancelled();
            return;
        }
        if (intent != null) {
            if (intent.hasExtra("SOUL_DATA_TYPE_TITLE")) {
                intentReceivedTitle = intent.getStringExtra("SOUL_DATA_TYPE_TITLE");
            }
            if (intent.hasExtra("DATA_TYPE_HEADER_TEXT")) {
                intentReceivedHeaderText = intent.getStringExtra("DATA_TYPE_HEADER_TEXT");
            }
            if (intent.hasExtra("DATA_TYPE_DESCRIPTION")) {
                intentReceivedDescription = intent.getStringExtra("DATA_TYPE_DESCRIPTION");
            }
            if (intent.hasExtra("DATA_TYPE_KEY_FILTER")) {
                intentFilterKey = intent.getStringExtra("DATA_TYPE_KEY_FILTER");
            }
            if (intent.hasExtra("DATA_TYPE_KEY_LIST")) {
                intentFilterListKey = intent.getStringExtra("DATA_TYPE_KEY_LIST");
            }
        }
        if (TextUtils.isEmpty(intentFilterKey)) {
            finishCancelled();
            return;
        }
        setupToolbar();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (intentReceivedTitle != null) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(intentReceivedTitle);
        }
        // Missing header or description extras hide their views instead of showing empty text.
        if (intentReceivedHeaderText != null) {
            textTitle.setText(intentReceivedHeaderText);
        } else {
            textTitle.setVisibility(View.GONE);
        }
        if (intentReceivedDescription != null) {
            textDescription.setText(intentReceivedDescription);
        } else {
            textDescription.setVisibility(View.GONE);
        }
        // The loading chain continues from here.
        loadPrivacySettingsFilter();
    }

    private void loadPrivacySettingsFilter() {
        userDatabase.loadUserSingleSettings(userDatabase.getUid(), intentFilterKey, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // When the snapshot does not exist, intentValueFilterKey stays null and the
                    // fallback below runs.
                    intentValueFilterKey = (String) dataSnapshot.getValue();
                }
                if (TextUtils.isEmpty(intentValueFilterKey)) {
                    // Fall back to the default value declared on UserSettingsModel for this key
                    try {
                        // Reads the property named by intentFilterKey from a fresh
                        // UserSettingsModel through its read method.
                        PropertyDescriptor propertyDescriptor = new PropertyDescriptor(intentFilterKey, UserSettingsModel.class);
                        Method readMethod = propertyDescriptor.getReadMethod();
                        Object value = readMethod.invoke(new UserSettingsModel());
                        if (value != null) intentValueFilterKey = value.toString();
                        // An empty default is turned into an exception so that every failure
                        // shares the "EVERYONE" fallback in the catch. A null read method also
                        // lands there, because invoking on it throws NullPointerException.
                        if (TextUtils.isEmpty(intentValueFilterKey))
                            throw new NullPointerException("readMethod.invoke is null");
                    } catch (IntrospectionException | NullPointerException | IllegalAccessException | InvocationTargetException ignored) {
                        intentValueFilterKey = "EVERYONE";
                    }
                }
                // The list load runs inside this callback so that intentValueFilterKey is already
                // set when initListeners draws it.
                loadPrivacySettingsFilterList();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A read error closes the screen without writing anything.
                finishCancelled();
            }
        });
    }

    private void loadPrivacySettingsFilterList() {
        // Without a list key there is nothing to read, so an empty list stands in and the database
        // read is skipped.
        if (TextUtils.isEmpty(intentFilterListKey)) {
            intentValueFilterList = new ArrayList<>();
            initListeners();
            return;
        }
        userDatabase.loadUserSingleSettings(userDatabase.getUid(), intentFilterListKey, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt on every callback, adding each child's value in the order
                // the snapshot gives.
                intentValueFilterList = new ArrayList<>();
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    for (DataSnapshot childrenSnapshot : dataSnapshot.getChildren()) {
                        intentValueFilterList.add((String) childrenSnapshot.getValue());
                    }
                }
                initListeners();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                finishCancelled();
            }
        });
    }

    private void initListeners() {
        // Loading is done at this point, so progress is hidden here.
        dialogUtil.hideProgress();

        renderCheckboxSelection();

        fabDone.setOnClickListener(view -> {
            // Done writes only if a choice is pending; otherwise it just closes. A choice without
            // a list ("EVERYONE", "CONTACTS", "NONE") removes the stored list key, so an old list
            // does not stay behind. Without a list key only the filter is written.
            if (returnFilterType != null) {
                // The filter value is written before its list.
                userDatabase.updateUserSettingsSingle(userDatabase.getUid(), intentFilterKey, returnFilterType);
                if (TextUtils.isEmpty(intentFilterListKey)) {
                    // nothing else to store
                } else if (returnFilterList != null) {
                    userDatabase.updateUserSettingsSingle(userDatabase.getUid(), intentFilterListKey, returnFilterList);
                } else {
                    userDatabase.removeUserSettingsSingle(userDatabase.getUid(), intentFilterListKey);
                }
            }
            finish();
        });
    }

    private void renderCheckboxSelection() {
        // The listener is detached so that the setChecked calls below do not reach
        // userSelectionPage, which would record a pending choice or open the picker for EXCEPT and
        // ONLY.
        checkboxGroup.setOnCheckedChangeListener(null);

        // intentValueFilterKey is non-empty by now because of the fallback. A value that matches
        // no case leaves every button as it was.
        switch (intentValueFilterKey) {
            case "EVERYONE": {
                // Each case sets all five buttons explicitly, so the drawn state does not depend
                // on what was checked before.
                checkboxEveryone.setChecked(true);
                checkboxMyContacts.setChecked(false);
                checkboxExcept.setChecked(false);
                checkboxOnly.setChecked(false);
                checkboxNone.setChecked(false);
                break;
            }
            case "CONTACTS": {
                checkboxEveryone.setChecked(false);
                checkboxMyContacts.setChecked(true);
                checkboxExcept.setChecked(false);
                checkboxOnly.setChecked(false);
                checkboxNone.setChecked(false);
                break;
            }
            case "EXCEPT": {
                checkboxEveryone.setChecked(false);
                checkboxMyContacts.setChecked(false);
                checkboxExcept.setChecked(true);
                checkboxOnly.setChecked(false);
                checkboxNone.setChecked(false);
                break;
            }
            case "ONLY": {
                checkboxEveryone.setChecked(false);
                checkboxMyContacts.setChecked(false);
                checkboxExcept.setChecked(false);
                checkboxOnly.setChecked(true);
                checkboxNone.setChecked(false);
                break;
            }
            case "NONE": {
                checkboxEveryone.setChecked(false);
                checkboxMyContacts.setChecked(false);
                checkboxExcept.setChecked(false);
                checkboxOnly.setChecked(false);
                checkboxNone.setChecked(true);
                break;
            }
        }
        // The listener is reattached only after the stored state is drawn.
        checkboxGroup.setOnCheckedChangeListener((group, checkedId) -> userSelectionPage(checkedId));
    }

    /**
     * The three plain choices also clear any pending list. For example, picking EXCEPT with two
     * users and then tapping Everyone gives EVERYONE with a null list, so Done removes the stored
     * list key.
     */
    private void userSelectionPage(int checkedId) {
        switch(checkedId) {
            case R.id.checkbox_everyone: {
                returnFilterType = "EVERYONE";
                returnFilterList = null;
                break;
            }
            case R.id.checkbox_my_contacts: {
                returnFilterType = "CONTACTS";
                returnFilterList = null;
                break;
            }
            case R.id.checkbox_everyone_except: {
                // "EXCEPT" and "ONLY" do not set returnFilterType here. It is set only when the
                // picker returns in onActivityResult under request code ACTIVITY_RESULT_USERSELECT.
                // The picker is preselected with the pending list if the pending choice has the
                // same type, otherwise with the stored list.
                SoulDatabase.startUserSelection(this, "ACTION_USER_SELECTION_EXCEPT", getString(R.string.txt_everyone_except),
                        null, Const.ACTIVITY_RESULT_USERSELECT, (returnFilterList != null && "EXCEPT".equals(returnFilterType)) ? returnFilterList : intentValueFilterList, null, false);
                break;
            }
            case R.id.checkbox_only_share: {
                // ONLY sends its own action string so onActivityResult can tell which list the
                // picker returns. If the pending choice is EXCEPT, the picker opened for ONLY is
                // preselected with the stored list.
                SoulDatabase.startUserSelection(this, "ACTION_USER_SELECTION_ONLY", getString(R.string.txt_only_share_with),
                        null, Const.ACTIVITY_RESULT_USERSELECT, (returnFilterList != null && "ONLY".equals(returnFilterType)) ? returnFilterList : intentValueFilterList, null, false);
                break;
            }
            case R.id.checkbox_none: {
                returnFilterType = "NONE";
                returnFilterList = null;
                break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked list is accepted only for request ACTIVITY_RESULT_USERSELECT, RESULT_OK, a known
        // action and at least one user. An empty selection counts as a cancel.
        if (data != null && resultCode == RESULT_OK && requestCode == Const.ACTIVITY_RESULT_USERSELECT && data.hasExtra("SOUL_DATA_TYPE_USER")) {
            // Each parcel is read as a UserModel, and only its id is kept.
            List<Parcelable> parcels = data.getParcelableArrayListExtra("SOUL_DATA_TYPE_USER");
            String action = data.getAction();
            if (parcels != null && !parcels.isEmpty() && action != null) {
                if ("ACTION_USER_SELECTION_EXCEPT".equals(action)) {
                    returnFilterType = "EXCEPT";
                    returnFilterList = new ArrayList<>();
                    for (UserModel userModel : (List<UserModel>) (Object) parcels) {
                        returnFilterList.add(userModel.getId());
                    }
                    // Returning here keeps the tapped button checked and the new pending choice in
                    // place.
                    return;
                } else if ("ACTION_USER_SELECTION_ONLY".equals(action)) {
                    returnFilterType = "ONLY";
                    returnFilterList = new ArrayList<>();
                    for (UserModel userModel : (List<UserModel>) (Object) parcels) {
                        returnFilterList.add(userModel.getId());
                    }
                    return;
                }
            }
        }
        // Any other result clears the pending choice and redraws the stored value, so the tapped
        // button reverts. For example, tapping Contacts, then Only, then cancelling leaves nothing
        // pending, and Done just closes.
        returnFilterType = null;
        returnFilterList = null;
        renderCheckboxSelection();
    }

}
