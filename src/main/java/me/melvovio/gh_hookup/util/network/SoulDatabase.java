/*
 * Gathers static helpers shared by the chat screens: it summarises Firebase chat snapshots,
 * classifies a ChatModel by which attachment it carries, turns a message into preview text, and
 * fills or clears a quoted-reply view. It also decides, through UserDatabase lookups and a
 * SuccessCallback, whether a contact may see one of the user's profile fields or receive seen
 * receipts, based on a filter string and a uid list from UserSettingsModel. The remaining helpers
 * launch UserSelectorActivity with extras, read feature flags from boolean resources, and load a
 * banner AdView that requests a new ad whenever its ad is closed. Most helpers compare against
 * Client.getUid(), so results depend on the signed-in user.
 */
package me.melvovio.gh_hookup.util.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.UserSelectorActivity;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.ui.views.SoulTextView;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.SingleChatModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;

/**
 * This database handles all the 1-1 or 1-multiple logics, global logics
 */

public class SoulDatabase {

    /**
     * Returns the last chat model of the snapshots together with the count of
     * unseen incoming messages, or null if there is none.
     **/
    public static SingleChatModel getLastChatModel(Iterable<DataSnapshot> iterable) {
        // The uid is read once before the loop. A message counts as unread only when another user
        // sent it and its seenTimestamp is below 1. Example: snapshots [contact, seen 0], [me,
        // seen 0], [contact, seen 1700] give a count of 1 and return the third model.
        String myUid = Client.getUid();
        ChatModel returnChatModel = null;
        int unreadMessagesCount = 0;

        for (DataSnapshot ds : iterable) {
            if (ds.exists()) {
                ChatModel chatModel = ds.getValue(ChatModel.class);

                if (chatModel != null) {
                    if (chatModel.getUid() != null && !chatModel.getUid().equals(myUid)) {
                        if (chatModel.getSeenTimestamp() < 1) unreadMessagesCount++;
                    }
                }

                // This is assigned for every existing snapshot, so the result is the model of the
                // last existing snapshot in iteration order. If that snapshot decodes to null, the
                // method returns null even when earlier ones decoded.
                returnChatModel = chatModel;
            }
        }

        // form single chat
        return returnChatModel != null
                ? new SingleChatModel(unreadMessagesCount, returnChatModel)
                : null;
    }

    /**
     * Generates a new push key under the current user's chat with the contact.
     **/
    public static String getMessageReferenceId(String contactId, DatabaseReference databaseReference) {

        // Firebase push() builds a new unique, time-ordered key on the client without writing
        // anything. The key is placed under uid/contactId, and null is returned when no user is
        // signed in.
        return Client.getUid() != null ? databaseReference.child(Client.getUid()).child(contactId).push().getKey() : null;
    }

    public static boolean isIncomingMessage(ChatModel chatModel) {
        // Throws NullPointerException if the model has no uid; a model from any other uid is
        // treated as incoming.
        return !chatModel.getUid().equals(Client.getUid());
    }

    public static boolean isTextMessage(ChatModel chatModel) {
        // True only when none of the five attachment models is set. A nested reply quote
        // (getChatModel) does not stop a message from counting as text.
        return chatModel.getFileModel() == null && chatModel.getMapModel() == null
                && chatModel.getContactModel() == null && chatModel.getLinkModel() == null
                && chatModel.getStatusModel() == null;
    }

    public static boolean isRepliedTextMessage(ChatModel chatModel) {
        // Same test as hasRepliedChatModel: a nested ChatModel marks the message as a reply.
        return chatModel.getChatModel() != null;
    }

    public static boolean hasFileModel(ChatModel chatModel) {
        return chatModel.getFileModel() != null;
    }

    public static boolean hasMapModel(ChatModel chatModel) {
        return chatModel.getMapModel() != null;
    }

    public static boolean hasRepliedChatModel(ChatModel chatModel) {
        return chatModel.getChatModel() != null;
    }

    public static boolean hasLinkModel(ChatModel chatModel) {
        return chatModel.getLinkModel() != null;
    }

    public static boolean hasContactModel(ChatModel chatModel) {
        return chatModel.getContactModel() != null;
    }

    public static boolean hasStatusModel(ChatModel chatModel) {
        return chatModel.getStatusModel() != null;
    }

    private static boolean isMediaTypeMessage(ChatModel chatModel, String fileType) {
        // The file type is compared case-insensitively. The short-circuit keeps getType() from
        // running when there is no file model, but a file model with a null type throws.
        return hasFileModel(chatModel) &&
                chatModel.getFileModel().getType().equalsIgnoreCase(fileType);
    }

    public static boolean isImageMessage(ChatModel chatModel) {
        return isMediaTypeMessage(chatModel, "SOUL_FILE_TYPE_IMAGE");
    }

    public static boolean isVideoMessage(ChatModel chatModel) {
        return isMediaTypeMessage(chatModel, "SOUL_FILE_TYPE_VIDEO");
    }

    public static boolean isVoiceMessage(ChatModel chatModel) {
        return isMediaTypeMessage(chatModel, "SOUL_FILE_TYPE_VOICE");
    }

    public static boolean isAudioMessage(ChatModel chatModel) {
        // Voice notes count as audio here, so callers that need to tell them apart must test
        // isVoiceMessage separately, as renderRepliedChat does.
        return isMediaTypeMessage(chatModel, "SOUL_FILE_TYPE_AUDIO") ||
                isVoiceMessage(chatModel);
    }

    public static boolean isDocumentMessage(ChatModel chatModel) {
        return isMediaTypeMessage(chatModel, "SOUL_FILE_TYPE_DOCUMENT");
    }

    public static String getMessageContent(ChatModel chatModel) {
        // Defaults to unformatted, so line breaks in plain text come back as <br /> tags.
        return getMessageContent(chatModel, false);
    }

    public static String getMessageContent(ChatModel chatModel, boolean formatted) {
        String content;

        // Attachments are checked in a fixed order (file, map, link, contact, status), and the
        // first one present decides the summary, so a message carrying both a file and a link
        // reads as a file. The type match below is exact, so a lower-case type that
        // isMediaTypeMessage would accept still summarises as "Sent a file".
        if (chatModel.getFileModel() != null) {
            String type = chatModel.getFileModel().getType();

            if ("SOUL_FILE_TYPE_IMAGE".equals(type)) {
                content = "Sent an image";
            } else if ("SOUL_FILE_TYPE_AUDIO".equals(type)) {
                content = "Sent an audio";
            } else if ("SOUL_FILE_TYPE_VIDEO".equals(type)) {
                content = "Sent a video";
            } else if ("SOUL_FILE_TYPE_VOICE".equals(type)) {
                content = "Sent a voice";
            } else if ("SOUL_FILE_TYPE_DOCUMENT".equals(type)) {
                content = "Sent a document";
            } else {
                content = "Sent a file";
            }

        } else if (chatModel.getMapModel() != null) {
            content = "Shared a location";

        } else if (chatModel.getLinkModel() != null) {
            content = "Shared a link";

        } else if (chatModel.getContactModel() != null) {
            content = "Shared a contact";

        } else if (chatModel.getStatusModel() != null) {
            // The wording depends on who sent the story reply: the signed-in user sees "You
            // replied to their story", and the other side sees "Replied to your story".
            content = chatModel.getUid().equals(Client.getUid()) ? "You replied to their story" : "Replied to your story";

        } else {
            content = formatMessageText(chatModel.getMessage(), formatted);
        }
        return content;
    }

    public static String formatMessageText(String text, boolean format) {
        // When format is false, each run of carriage returns and line feeds becomes a single <br
        // /> tag, so "a\r\n\r\nb" becomes "a<br />b". With format true, the text is returned
        // unchanged. A null text with format false throws NullPointerException.
        if (!format) text = text.replaceAll("[\r\n]+", "<br />");
        return text;
    }

    public static void removeRepliedChatModel(View view) {

        // Resets every quoted-reply widget to its placeholder and hides the icons and the whole
        // view, so a reused view does not keep showing the previous quote.
        TextView textView_quotedUser = view.findViewById(R.id.text_quoted_user);
        TextView textView_quotedContent = view.findViewById(R.id.text_quoted_content);
        ImageView imageView_quotedContentType = view.findViewById(R.id.image_quoted_content_type);
        ImageView imageView_quotedContent = view.findViewById(R.id.image_quoted_content);

        textView_quotedUser.setText(R.string.txt_loading);
        textView_quotedContent.setText(R.string.txt_loading);
        imageView_quotedContentType.setImageResource(R.drawable.ic_image_black_24dp);
        imageView_quotedContentType.setVisibility(View.GONE);
        imageView_quotedContent.setImageResource(R.drawable.ic_image_black_24dp);
        imageView_quotedContent.setVisibility(View.GONE);

        view.setVisibility(View.GONE);

    }

    public static void renderRepliedChat(Context context, View view, ChatModel chatModel, UserModel userModel) {
        TextView textView_quotedUser = view.findViewById(R.id.text_quoted_user);
        SoulTextView textView_quotedContent = view.findViewById(R.id.text_quoted_content);
        ImageView imageView_quotedContentType = view.findViewById(R.id.image_quoted_content_type);
        ImageView imageView_quotedContent = view.findViewById(R.id.image_quoted_content);

        // Only the preview layout with this id is made visible here; any other container keeps its
        // current visibility, which the caller controls.
        final int viewId = view.getId();

        if (viewId == R.id.layout_chat_preview) {
            view.setVisibility(View.VISIBLE);
        }

        // Throws if the quoted model has no uid; userModel is only read when the quote came from
        // someone else.
        if (!chatModel.getUid().equals(Client.getUid())) {
            textView_quotedUser.setText(userModel.getName());
        } else {
            textView_quotedUser.setText(R.string.txt_you);
        }

        // Text, link and status quotes share this branch. Links show the URL with a link icon,
        // while text and status use getMessageContent with formatted set to true, so line breaks
        // are kept rather than turned into <br />.
        if (isTextMessage(chatModel) || hasLinkModel(chatModel) || hasStatusModel(chatModel)) {
            if (hasLinkModel(chatModel)) {
                imageView_quotedContentType.setVisibility(View.VISIBLE);
                imageView_quotedContentType.setImageResource(R.drawable.ic_link_black_24dp);
                textView_quotedContent.setText(chatModel.getLinkModel().getUrl());
            } else {
                textView_quotedContent.setText(getMessageContent(chatModel, true));
            }
        } else if (hasFileModel(chatModel)) {

            // The type icon is shown for every file quote. The image branch sets no drawable for
            // it, so it keeps whatever icon it already held, such as the placeholder set by
            // removeRepliedChatModel.
            imageView_quotedContentType.setVisibility(View.VISIBLE);

            if (isImageMessage(chatModel)) {
                imageView_quotedContent.setVisibility(View.VISIBLE);

                String _url;

                // fall back to the full url when no thumbnail is set
                if (TextUtils.isEmpty(chatModel.getFileModel().getThumbnail())) {
                    _url = chatModel.getFileModel().getUrl();
                } else {
                    _url = chatModel.getFileModel().getThumbnail();
                }

                FileUtil.loadGlideImage(context.getApplicationContext(), _url,
                        R.drawable.ic_image_black_24dp, imageView_quotedContent, null);
                textView_quotedContent.setText(R.string.txt_photo);

            } else if (isVideoMessage(chatModel)) {
                imageView_quotedContentType.setImageResource(R.drawable.ic_videocam_black_24dp);
                textView_quotedContent.setText(getMessageContent(chatModel));

            } else if (isAudioMessage(chatModel)) {

                // This branch is reached only after the video check fails. Voice and plain audio
                // share the audio icon and differ only in their label.
                imageView_quotedContentType.setImageResource(R.drawable.ic_audio_black_24dp);

                textView_quotedContent.setText(isVoiceMessage(chatModel) ?
                        R.string.txt_voice : R.string.txt_audio);

            } else if (isDocumentMessage(chatModel)) {
                imageView_quotedContentType.setImageResource(R.drawable.ic_document_black_24dp);
                // Documents show their file name rather than a generic label.
                textView_quotedContent.setText(chatModel.getFileModel().getName());

            }
        } else if (hasContactModel(chatModel)) {
            imageView_quotedContentType.setVisibility(View.VISIBLE);
            imageView_quotedContentType.setImageResource(R.drawable.ic_contact_black_24dp);
            textView_quotedContent.setText(R.string.txt_contact);
        } else if (hasMapModel(chatModel)) {
            imageView_quotedContentType.setVisibility(View.VISIBLE);
            imageView_quotedContentType.setImageResource(R.drawable.ic_location_on_black_24dp);
            textView_quotedContent.setText(R.string.txt_location);
        }
    }

    /**
     * Shared visibility rule for profile fields, answered through callback. The signed-out and
     * self cases answer at once; otherwise one or two UserDatabase lookups run first. When
     * isIamBlocked reports true for the contact, every filter is skipped. appearList holds viewer
     * uids, so with "EXCEPT" and the list [me] the field is hidden, and with "ONLY" and [me] it is
     * shown. A null showFilter throws from the switch.
     */
    private static void commonFieldsCanBeShown(String showFilter, List<String> appearList, String contactId,
                                               UserSettingsModel userSettingsModel, // unused
                                               UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        if (Client.getUid() == null) {
            callback.success(false);
        } else if (contactId.equals(Client.getUid())) {
            // the user can always see their own fields
            callback.success(true);
        } else {
            userDatabase.isIamBlocked(contactId, isBlocked -> {
                if (isBlocked) {
                    callback.success(false);
                } else {
                    switch (showFilter) {
                        case "EVERYONE":
                            callback.success(true);
                            break;
                        case "EXCEPT":
                            callback.success(!appearList.contains(Client.getUid()));
                            break;
                        case "ONLY":
                            callback.success(appearList.contains(Client.getUid()));
                            break;
                        case "CONTACTS":
                            // The callback is handed on to isContactExists with the contact's id
                            // first and the current uid second, the reverse of the order used in
                            // seenCanBeSend.
                            userDatabase.isContactExists(contactId, Client.getUid(), callback);
                            break;
                        default:
                            // unknown filter: do not show
                            callback.success(false);
                    }
                }
            });

        }
    }

    /**
     * Each of these wrappers takes the filter and list for one field from the same settings model
     * and passes them to commonFieldsCanBeShown.
     */
    public static void pictureCanBeShown(String contactId, UserSettingsModel userSettingsModel,
                                         UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        commonFieldsCanBeShown(userSettingsModel.getShow_image_filter(),
                userSettingsModel.getShow_image_list(), contactId,
                userSettingsModel, userDatabase, callback);
    }

    public static void emailCanBeShown(String contactId, UserSettingsModel userSettingsModel,
                                       UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        commonFieldsCanBeShown(userSettingsModel.getShow_email_filter(),
                userSettingsModel.getShow_email_list(), contactId,
                userSettingsModel, userDatabase, callback);
    }

    public static void aboutCanBeShown(String contactId, UserSettingsModel userSettingsModel,
                                       UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        commonFieldsCanBeShown(userSettingsModel.getShow_about_filter(),
                userSettingsModel.getShow_about_list(), contactId,
                userSettingsModel, userDatabase, callback);
    }

    public static void numberCanBeShown(String contactId, UserSettingsModel userSettingsModel,
                                        UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        commonFieldsCanBeShown(userSettingsModel.getShow_number_filter(),
                userSettingsModel.getShow_number_list(), contactId,
                userSettingsModel, userDatabase, callback);
    }

    public static void onlineCanBeShown(String contactId, UserSettingsModel userSettingsModel,
                                        UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        commonFieldsCanBeShown(userSettingsModel.getShow_online_filter(),
                userSettingsModel.getShow_online_list(), contactId,
                userSettingsModel, userDatabase, callback);
    }

    /**
     * Unlike the profile-field checks, there is no self or block check here, and the seen list is
     * searched for the contact's id rather than the current uid. For example, "EXCEPT" with the
     * list [contact] yields false, so no seen receipt is sent.
     */
    public static void seenCanBeSend(String contactId, UserSettingsModel userSettingsModel,
                                     UserDatabase userDatabase, SuccessCallback<Boolean> callback) {
        if (Client.getUid() == null) {
            callback.success(false);
        } else {
            switch (userSettingsModel.getShow_seen_filter()) {
                case "EVERYONE":
                    callback.success(true);
                    break;
                case "EXCEPT":
                    callback.success(!userSettingsModel.getShow_seen_list().contains(contactId));
                    break;
                case "ONLY":
                    callback.success(userSettingsModel.getShow_seen_list().contains(contactId));
                    break;
                case "CONTACTS":
                    // Contact existence is queried with the current uid first, the opposite of the
                    // profile-field checks.
                    userDatabase.isContactExists(Client.getUid(), contactId, callback);
                    break;
                default:
                    // unknown filter: do not send
                    callback.success(false);
            }
        }
    }

    public static void startUserSelection(Activity activity,
                                          String action,
                                          String title,
                                          Parcelable parcelable,
                                          int code,
                                          List<String> preSelect,
                                          List<String> excluded,
                                          boolean allow_empty) {
        // The action and extras are delivered to UserSelectorActivity, and its result comes back
        // through the activity's onActivityResult under the given request code.
        Intent i = new Intent(activity, UserSelectorActivity.class);
        i.setAction(action);
        i.putExtra("SOUL_DATA_TYPE_TITLE", title);
        i.putExtra("DATA_EXTRA", parcelable);
        i.putExtra("DATA_ALLOW_EMPTY", allow_empty);

        // Lists are attached only when non-empty, so the selector sees a missing extra for both
        // null and empty lists. The cast requires callers to pass an ArrayList; any other List
        // type throws ClassCastException.
        if (preSelect != null && !preSelect.isEmpty())
            i.putStringArrayListExtra("DATA_PRESELECT_LIST", (ArrayList<String>)
                    preSelect);

        if (excluded != null && !excluded.isEmpty())
            i.putStringArrayListExtra("DATA_EXCLUDED_LIST", (ArrayList<String>) excluded);

        activity.startActivityForResult(i, code);
    }

    public static boolean isUserCanBeListed(Context context, UserModel userModel) {
        // Null users, users without an id, and the signed-in user are left out. When no one is
        // signed in, every user with an id passes, since equals(null) is false.
        if (userModel == null) return false;

        if (userModel.getId() == null) return false;

        return !userModel.getId().equals(Client.getUid());
    }

    public static boolean isAdsEnabled(Context context) {
        // Ad and update switches come from boolean resources, so they are fixed by the build's
        // resources rather than changed at run time.
        return context.getResources().getBoolean(R.bool.ad_enabled);
    }

    public static boolean isBannerAdEnabled(Context context) {
        // ad_enabled is the master switch: the banner and interstitial flags only take effect when
        // it is true.
        Resources r = context.getResources();
        return r.getBoolean(R.bool.ad_enabled) && r.getBoolean(R.bool.ad_banner);
    }

    public static boolean isInterstitialAdEnabled(Context context) {
        Resources r = context.getResources();
        return r.getBoolean(R.bool.ad_enabled) && r.getBoolean(R.bool.ad_interstitial);
    }

    public static boolean isUpdatesEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.updates_enabled);
    }

    public static boolean showAdsOnHome(Context context) {
        // Each per-screen check needs both banner switches plus its own screen flag, so turning
        // off ad_banner hides banners on all five screens.
        return isBannerAdEnabled(context) && context.getResources().getBoolean(R.bool.show_ad_home);
    }

    public static boolean showAdsOnMessages(Context context) {
        return isBannerAdEnabled(context) && context.getResources().getBoolean(R.bool.show_ad_message);
    }

    public static boolean showAdsOnProfile(Context context) {
        return isBannerAdEnabled(context) && context.getResources().getBoolean(R.bool.show_ad_profile);
    }

    public static boolean showAdsOnMedia(Context context) {
        return isBannerAdEnabled(context) && context.getResources().getBoolean(R.bool.show_ad_media);
    }

    public static boolean showAdsOnSettings(Context context) {
        return isBannerAdEnabled(context) && context.getResources().getBoolean(R.bool.show_ad_settings);
    }

    public static void initializeAdLoader(Activity activity, ViewGroup container) {
        // Expects the container to hold a view with id adView; if it is missing, refreshAdLoader
        // fails on a null reference.
        AdView adView = container.findViewById(R.id.adView);

        refreshAdLoader(adView);
    }

    private static void refreshAdLoader(AdView adView) {

        // The listener is attached before loadAd so that the outcome of this request reaches it.
        adView.setAdListener(getAdListener(adView));

        // Each call builds a fresh default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

    }

    private static AdListener getAdListener(AdView adView) {

        // The view is shown only once an ad has loaded and hidden when loading fails, so an empty
        // banner takes no space.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Closing an ad starts a new request on the same view, which also attaches a new
                // listener, so the banner loads again after every close.
                refreshAdLoader(adView);
            }
        };

    }

}
