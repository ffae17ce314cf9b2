package me.melvovio.gh_hookup.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;

import com.google.firebase.database.DataSnapshot;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import me.melvovio.gh_hookup.util.model.ChatModel;

/**
 * Text, date and small intent helpers.
 */
public class TextUtil {

    /**
     * "just now" under a minute, otherwise a relative span such as "5 min. ago" or "Yesterday".
     */
    public static String timeElapsed(Context context, long time) {
        long now = System.currentTimeMillis();
        if (now - time < DateUtils.MINUTE_IN_MILLIS) return "just now";
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    public static String toHoursMinutes(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * "Today", "Yesterday" or the long date, for the day headers of a chat.
     */
    public static String getChatMessageHeaderDate(long time) {
        if (DateUtils.isToday(time)) return "Today";
        if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) return "Yesterday";
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
    }

    public static String getFormattedDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String secondsToTime(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ENGLISH, "%d:%02d", m, s);
    }

    /**
     * The first web URL in the text, or null.
     */
    public static String parseUrlFromText(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Opens the URL in another app; false when no app can open it.
     */
    public static boolean openExternalUrl(Context context, String url) {
        if (!url.contains("://")) url = "http://" + url;
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void dialNumber(Context context, String number) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void messageNumber(Context context, String number) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    public static void sendEmail(Context context, String email) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A name starts with a letter and holds only letters, spaces, dots, apostrophes and hyphens,
     * at most 50 characters.
     */
    public static boolean isValidPersonName(String name) {
        return name != null && name.matches("\\p{L}[\\p{L}\\p{M} .'-]{0,49}");
    }

    /**
     * The UTF-8 bytes of the text read as one positive number; equal texts give equal numbers.
     */
    public static BigInteger stringToBigInteger(String text) {
        return new BigInteger(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A storage object name that stays the same for the same file (path, size and modification
     * time), so an upload finds the object stored before. The extension is kept.
     */
    public static String generateStorageFilename(File file) {
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            String extension = FilenameUtils.getExtension(file.getName());
            return String.format("%040x", new BigInteger(1, digest)) + (extension.isEmpty() ? "" : "." + extension);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toBase64String(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The messages of the snapshots, newest first.
     */
    public static List<ChatModel> reverseChatModelFromDataSnapshot(Iterable<DataSnapshot> snapshots) {
        List<ChatModel> list = new ArrayList<>();
        for (DataSnapshot snapshot : snapshots) {
            ChatModel chatModel = snapshot.getValue(ChatModel.class);
            if (chatModel != null) list.add(chatModel);
        }
        Collections.reverse(list);
        return list;
    }
}
