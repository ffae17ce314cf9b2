/*
 * Displays a contact received as a parcelable extra and lets the user act on it. onCreate fills
 * the header with the name and photo. For each phone number and email it builds a row through
 * addRow, which also records a matching ContentValues entry in contactData, and it attaches icon
 * buttons through addAction. The add button sends the collected entries and the name to the system
 * insert-contact screen; onCreate fills contactData before returning, so the list is complete by
 * the time the button can be tapped. Without the extra the activity finishes before any layout is
 * set.
 */
package me.melvovio.gh_hookup;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import me.melvovio.gh_hookup.util.DpUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ContactModel;

/**
 * Shows a shared contact (extra "SOUL_DATA_TYPE_CONTACT"): photo, name, each number with call and
 * message actions, each email with a send action, and "add to contacts".
 */
public class ContactViewerActivity extends BaseActivity {

    /**
     * The rows go here in the order addRow adds them: all numbers first, then all emails.
     */
    private LinearLayout listInfo;
    /**
     * The rows handed to the system's "new contact" screen.
     */
    private final ArrayList<ContentValues> contactData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactModel contactModel = getIntent().getParcelableExtra("SOUL_DATA_TYPE_CONTACT");
        if (contactModel == null) {
            finish();
            // Returning here skips every findViewById call, which would fail with no layout set.
            return;
        }
        setContentView(R.layout.activity_contact_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        listInfo = findViewById(R.id.list_info);

        ((TextView) findViewById(R.id.txt_name)).setText(contactModel.getName());
        // The photo is Base64 text, as in the chat bubble; without one the layout's no_picture stays.
        if (!TextUtils.isEmpty(contactModel.getPhoto())) {
            FileUtil.loadGlideImage(this, Base64.decode(contactModel.getPhoto(), Base64.DEFAULT),
                    findViewById(R.id.image_user));
        }

        if (contactModel.getNumbers() != null) {
            for (ContactModel.Phone phone : contactModel.getNumbers()) {
                // Copied into a local so each button's lambda keeps its own number.
                String number = phone.getNumber();
                LinearLayout row = addRow(number, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Each number row gets two buttons, one to dial and one to send a message.
                addAction(row, R.drawable.ic_local_phone_black_24dp, v -> TextUtil.dialNumber(this, number));
                addAction(row, R.drawable.ic_chat_bubble_outline_white_24dp, v -> TextUtil.messageNumber(this, number));
            }
        }
        if (contactModel.getEmails() != null) {
            for (String email : contactModel.getEmails()) {
                LinearLayout row = addRow(email, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.ADDRESS);
                addAction(row, R.drawable.ic_email_black_24dp, v -> TextUtil.sendEmail(this, email));
            }
        }

        findViewById(R.id.btn_add).setOnClickListener(v -> {
            // The insert action opens the system contact editor prefilled, and the user confirms
            // it there; nothing is written directly.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactModel.getName());
            // Each entry holds a MIMETYPE and one value column; a number row, for example, is
            // Phone.CONTENT_ITEM_TYPE with NUMBER set to the number.
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds a row showing text to the list and the matching data row for "add to contacts".
     */
    private LinearLayout addRow(String text, String mimeType, String column) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(column, text);
        // Every displayed row adds exactly one entry, so the saved contact gets the same numbers
        // and emails the screen shows.
        contactData.add(values);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextIsSelectable(true);
        // Width 0 with weight 1 gives the text all leftover width and pushes the action buttons to
        // the row's end.
        row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listInfo.addView(row);
        return row;
    }

    private void addAction(LinearLayout row, @DrawableRes int icon, View.OnClickListener listener) {
        TypedValue background = new TypedValue();
        // Resolves the theme's borderless ripple so the icon buttons give touch feedback without a
        // visible box.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true);
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        // Icons are tinted with the primary colour whatever colour their drawable has.
        button.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        button.setBackgroundResource(background.resourceId);
        button.setOnClickListener(listener);
        // A 48 dp square converted to pixels, giving each button a full touch target.
        int size = (int) DpUtil.toPixel(48, this);
        row.addView(button, new LinearLayout.LayoutParams(size, size));
    }
}
