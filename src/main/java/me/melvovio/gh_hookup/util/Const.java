/*
 * Shared constants for the app: work tags, intent action names, extra and data keys, database
 * names, file and data type markers, activity request codes and a User-Agent value. Nothing is
 * computed here; callers use these literals so that a sender and a receiver match on the same text
 * or number.
 */
package me.melvovio.gh_hookup.util;

/**
 * Both warnings follow from how the class is built: every value is a hard-coded literal, and every
 * field is public.
 */
@SuppressWarnings({"HardCodedStringLiteral", "WeakerAccess"})
public class Const {
    // A format pattern with one %s slot, not a finished tag; for example
    // String.format(TAG_SOUL_UPDATES, "42") gives "PUSH_42".
    public static final String TAG_SOUL_UPDATES = "PUSH_%s";
    public static final String TAG_CONTINUOUS_WORKER = "TAG_CONTINUOUS_WORKER";

    public static final String CONTENT_TYPE_NOTIF_ID = "CONTENT_TYPE_NOTIF_ID";
    public static final String CONTENT_TYPE_USER_ID = "CONTENT_TYPE_USER_ID";
    public static final String CONTENT_TYPE_RECEIVER_ID = "CONTENT_TYPE_RECEIVER_ID";

    public static final String ACTION_USER_BLOCK = "ACTION_USER_BLOCK";
    public static final String ACTION_NOTIF_INLINE_REPLY = "ACTION_NOTIF_INLINE_REPLY";
    public static final String ACTION_NOTIF_HISTORY_CLEAR = "ACTION_NOTIF_HISTORY_CLEAR";
    public static final String ACTION_MEDIA_FORWARD = "ACTION_MEDIA_FORWARD";
    public static final String ACTION_USER_SELECTION_ONLY = "ACTION_USER_SELECTION_ONLY";
    public static final String ACTION_USER_SELECTION_EXCEPT = "ACTION_USER_SELECTION_EXCEPT";
    // Unlike the other ACTION_ values, this one is a dotted, package-style action name, so
    // anything that matches on it must use the identical text.
    public static final String ACTION_RESTART_SERVICE = "me.melvovio.soul.intent.action.RESTART_SERVICE";

    public static final String REMOTE_INPUT_KEY_REPLY = "REMOTE_INPUT_KEY_REPLY";

    // Request codes run from 8941 to 8949 with no repeats, so a result handler can tell each
    // picker apart; a new code should not reuse any of these numbers.
    public static final int ACTIVITY_RESULT_AUDIO = 8941;
    public static final int ACTIVITY_RESULT_CONTACT = 8942;
    public static final int ACTIVITY_RESULT_LOCATION = 8943;
    public static final int ACTIVITY_RESULT_CAMERA = 8944;
    public static final int ACTIVITY_RESULT_DOCUMENT = 8945;
    public static final int ACTIVITY_RESULT_CHAT = 8946;
    public static final int ACTIVITY_RESULT_MEDIA = 8947;
    public static final int ACTIVITY_RESULT_USERSELECT = 8948;
    // Belongs to the same number run as the ACTIVITY_RESULT_ codes even though its name has no
    // ACTIVITY_ prefix.
    public static final int RESULT_UNKNOWN_APP_SOURCES = 8949;

    // These database names are lowercase words, unlike the upper-case keys elsewhere in this
    // class; each value is distinct.
    public static final String DATABASE_MESSAGES = "messages";
    public static final String DATABASE_CONTACTS = "contacts";
    public static final String DATABASE_USERS = "users";
    public static final String DATABASE_STATUS = "status";
    public static final String DATABASE_BLOCKED_USERS = "blocked_users";
    public static final String DATABASE_USER_SETTINGS = "user_settings";

    // Each KEY_ value is the same text as its constant name.
    public static final String KEY_MESSAGE_TEXT = "KEY_MESSAGE_TEXT";
    public static final String KEY_RECEIVER_ID = "KEY_RECEIVER_ID";
    public static final String KEY_MIME_TYPE = "KEY_MIME_TYPE";
    public static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    public static final String KEY_DOWNLOAD_URL = "KEY_DOWNLOAD_URL";
    public static final String KEY_MESSAGE_REFERENCE_ID = "KEY_MESSAGE_REFERENCE_ID";

    // All FILE_TYPE_ values carry a SOUL_ prefix, so they differ from the DATA_TYPE_ values that
    // have similar names, such as DATA_TYPE_DOCUMENT.
    public static final String FILE_TYPE_IMAGE = "SOUL_FILE_TYPE_IMAGE";
    public static final String FILE_TYPE_AUDIO = "SOUL_FILE_TYPE_AUDIO";
    public static final String FILE_TYPE_VIDEO = "SOUL_FILE_TYPE_VIDEO";
    public static final String FILE_TYPE_VOICE = "SOUL_FILE_TYPE_VOICE";
    public static final String FILE_TYPE_DOCUMENT = "SOUL_FILE_TYPE_DOCUMENT";
    public static final String FILE_TYPE_UNKNOWN = "SOUL_FILE_TYPE_UNKNOWN";

    // Only some DATA_TYPE_ values carry the SOUL_ prefix, so compare whole values against these
    // constants rather than matching on a prefix.
    public static final String DATA_TYPE_FILE = "SOUL_DATA_TYPE_FILE";
    public static final String DATA_TYPE_AUDIO = "SOUL_DATA_TYPE_AUDIO";
    public static final String DATA_TYPE_CONTACT = "SOUL_DATA_TYPE_CONTACT";
    public static final String DATA_TYPE_LOCATION = "SOUL_DATA_TYPE_LOCATION";
    public static final String DATA_TYPE_CHAT = "SOUL_DATA_TYPE_CHAT";
    public static final String DATA_TYPE_URL = "SOUL_DATA_TYPE_URL";
    public static final String DATA_TYPE_USER = "SOUL_DATA_TYPE_USER";
    public static final String DATA_TYPE_TITLE = "SOUL_DATA_TYPE_TITLE";
    public static final String DATA_TYPE_DESCRIPTION = "DATA_TYPE_DESCRIPTION";
    public static final String DATA_TYPE_HEADER_TEXT = "DATA_TYPE_HEADER_TEXT";
    public static final String DATA_TYPE_STATUS = "DATA_TYPE_STATUS";
    public static final String DATA_TYPE_STATUS_ROW = "SOUL_DATA_TYPE_STATUS_ROW";
    public static final String DATA_TYPE_LINK = "DATA_TYPE_LINK";
    public static final String DATA_TYPE_STATUS_ROW_LIST = "SOUL_DATA_TYPE_STATUS_ROW_LIST";
    // Grouped with the DATA_TYPE_ markers, but neither its name nor its value contains TYPE.
    public static final String DATA_MEDIA_LIST = "DATA_MEDIA_LIST";
    public static final String DATA_TYPE_KEY_FILTER = "DATA_TYPE_KEY_FILTER";
    public static final String DATA_TYPE_KEY_LIST = "DATA_TYPE_KEY_LIST";
    public static final String DATA_TYPE_MEDIA = "DATA_TYPE_MEDIA";
    public static final String DATA_TYPE_DOCUMENT = "DATA_TYPE_DOCUMENT";

    public static final String DATA_LIST_STRING = "DATA_LIST_STRING";
    public static final String DATA_PRESELECT_LIST = "DATA_PRESELECT_LIST";
    public static final String DATA_EXCLUDED_LIST = "DATA_EXCLUDED_LIST";
    public static final String DATA_MEDIA_CAPTION = "DATA_MEDIA_CAPTION";
    public static final String DATA_MEDIA_USER_ID = "DATA_MEDIA_USER_ID";
    public static final String DATA_USER_ID = "DATA_USER_ID";
    public static final String DATA_PROGRESS = "DATA_PROGRESS";
    public static final String DATA_EXTRA = "DATA_EXTRA";
    public static final String DATA_ALLOW_EMPTY = "DATA_ALLOW_EMPTY";
    public static final String DATA_MEDIA_PATH = "DATA_MEDIA_PATH";
    public static final String DATA_MEDIA_IMAGE_ONLY = "DATA_MEDIA_IMAGE_ONLY";
    public static final String DATA_MEDIA_MAX_LENGTH = "DATA_MEDIA_MAX_LENGTH";
    public static final String DATA_MEDIA_TRIM_MEDIA = "DATA_MEDIA_TRIM_MEDIA";
    public static final String DATA_POSITION = "DATA_POSITION";
    // A fixed desktop-browser User-Agent literal; it does not change with the device, the platform
    // or the app.
    public static final String URL_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36";
}
