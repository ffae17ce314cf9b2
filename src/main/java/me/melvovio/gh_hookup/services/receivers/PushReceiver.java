/*
 * Handles an incoming message broadcast. It reads the sender and the message parts from the intent
 * extras and marks the message delivered. Then it either shows an in-app banner or posts a system
 * notification. Nothing happens when the sender id is empty or equals the signed-in user's id. If
 * the app is visible, a banner appears over the current activity and opens that chat on tap,
 * unless MessageActivity.receiverId already equals the sender id. Otherwise a high-importance
 * notification is built, with its pictures taken from the first non-empty image-like extras.
 */
package me.melvovio.gh_hookup.services.receivers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.tapadoo.alerter.Alerter;

import me.melvovio.gh_hookup.MessageActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SoulApp;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Notify;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.network.MessageDatabase;

public class PushReceiver extends BroadcastReceiver {

  /**
   * Set at the start of each onReceive and read by the helpers below, so they may only run after
   * that assignment.
   */
  private Context mContext;

  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;

    String chatId = intent.getStringExtra("receiver_id");
    String chatName = intent.getStringExtra("receiver_name");
    String chatPhoto = intent.getStringExtra("receiver_photo");
    String messageId = intent.getStringExtra("message_id");
    String txtMessage = intent.getStringExtra("message");
    String imageMessage = intent.getStringExtra("image");
    String mapMessage = intent.getStringExtra("map");
    String contactMessage = intent.getStringExtra("contact");
    String linkMessage = intent.getStringExtra("link");
    String statusMessage = intent.getStringExtra("status");

    // TextUtils.isEmpty also covers a missing extra (null), so equals is never called on null.
    if (!TextUtils.isEmpty(chatId) && !chatId.equals(Client.getUid())) {
      // Delivery is marked in both branches, whether the receipt ends as a banner, a notification
      // or nothing at all.
      new MessageDatabase(context).setMessageDelivered(chatId, messageId);

      if (isAppOnForeground()) {
        // When the ids match, no banner is shown, but the message has already been marked
        // delivered above.
        if (!chatId.equals(MessageActivity.receiverId)) {
          publishResult(chatId, chatName, txtMessage);
        }
      } else {
        renderNotification(
            chatId,
            chatName,
            chatPhoto,
            txtMessage,
            imageMessage,
            mapMessage,
            contactMessage,
            linkMessage,
            statusMessage);
      }
    }
  }

  private void publishResult(String chatId, String name, String message) {
    Activity activity = ((SoulApp) mContext.getApplicationContext()).getCurrentActivity();

    // With no current activity, the message is marked delivered but nothing is shown.
    if (activity != null) {
      showAlerter(activity, chatId, name, message);
    }
  }

  private void showAlerter(Activity activity, String chatId, String name, String message) {
    // The banner stays for 2000 milliseconds, and tapping it opens the chat with this sender.
    Alerter.create(activity)
        .setTitle(name)
        .setText(message)
        .setIcon(R.drawable.ic_soul_black_24dp)
        .setBackgroundResource(R.color.colorPrimary)
        .setDuration(2000)
        .setOnClickListener(v -> openChatWithUser(chatId))
        .show();
  }

  private void openChatWithUser(String chatId) {
    Intent intent = new Intent(mContext, MessageActivity.class);
    intent.putExtra("DATA_USER_ID", chatId);
    // A new task is required because the activity is started from the receiver's context, not from
    // an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  private void renderNotification(
      String chatId,
      String name,
      String photo,
      String message,
      String image,
      String map,
      String contact,
      String link,
      String status) {

    // Derives a stable id from the chat id. intValue keeps only the low 32 bits of the BigInteger,
    // so two different chat ids can map to the same id. Math.abs makes the result non-negative for
    // every value except Integer.MIN_VALUE.
    int notifyId = Math.abs(TextUtil.stringToBigInteger(chatId).intValue());

    Intent contentIntent =
        new Intent(mContext, MessageActivity.class).putExtra("DATA_USER_ID", chatId);

    // Reply action
    // Key for the string that's delivered in the action's intent.
    String KEY_TEXT_REPLY = "REMOTE_INPUT_KEY_REPLY";

    String replyLabel = mContext.getString(R.string.txt_write_a_message);

    RemoteInput remoteInput =
        new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build();

    // Unlike contentIntent, which uses DATA_USER_ID, the reply intent carries the chat id and the
    // notification id under their own keys.
    Intent replyIntent = new Intent(mContext, MessageActivity.class);
    replyIntent.putExtra("CONTENT_TYPE_RECEIVER_ID", chatId);
    replyIntent.putExtra("CONTENT_TYPE_NOTIF_ID", notifyId);

    // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_MUTABLE lets the system add the
    // typed reply text from the remote input.
    PendingIntent replyPendingIntent =
        PendingIntent.getActivity(mContext, 0, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

    // Create the reply action and add the remote input.
    new NotificationCompat.Action.Builder(
            android.R.drawable.sym_action_chat,
            mContext.getString(R.string.txt_reply),
            replyPendingIntent)
        .addRemoteInput(remoteInput)
        .setAllowGeneratedReplies(true)
        .build();

    // Tapping the notification launches contentIntent, which opens MessageActivity for this chat.
    Notify notify =
        Notify.create(mContext.getApplicationContext())
            .setTitle(name)
            .setContent(message)
            .setSmallIcon(R.drawable.ic_stat_soul)
            .setColor(R.color.colorPrimary)
            .setAutoCancel(true)
            .setAction(contentIntent)
            .setImportance(Notify.NotificationImportance.HIGH)
            .setId(notifyId);

    // The large icon is the message image if there is one, otherwise the sender photo; with
    // neither, no large icon is set.
    if (!TextUtils.isEmpty(image)) {
      notify.setLargeIcon(convertImageFile(image)).circleLargeIcon();
    } else if (!TextUtils.isEmpty(photo)) {
      notify.setLargeIcon(convertImageFile(photo)).circleLargeIcon();
    }

    // The big picture is the first non-empty of image, map, contact, link and status, in that
    // order. For example, a message with only map and link set uses map.
    if (!TextUtils.isEmpty(image)) {
      notify.setBigPicture(convertImageFile(image));
    } else if (!TextUtils.isEmpty(map)) {
      notify.setBigPicture(convertImageFile(map));
    } else if (!TextUtils.isEmpty(contact)) {
      notify.setBigPicture(convertImageFile(contact));
    } else if (!TextUtils.isEmpty(link)) {
      notify.setBigPicture(convertImageFile(link));
    } else if (!TextUtils.isEmpty(status)) {
      notify.setBigPicture(convertImageFile(status));
    }

    notify.show();
  }

  // Data URIs are decoded to a bitmap; anything else is passed through as is
  private Object convertImageFile(String imageSource) {
    // The base64 payload is the text after the first comma. Input that starts with "data:image"
    // but has no comma makes index 1 throw ArrayIndexOutOfBoundsException.
    if (imageSource.startsWith("data:image")) {
      byte[] imageByteArray = Base64.decode(imageSource.split(",")[1], Base64.DEFAULT);
      // decodeByteArray returns null when the bytes are not a decodable image, so the caller may
      // receive null.
      return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
    }
    return imageSource;
  }

  private boolean isAppOnForeground() {
    // Visibility comes from the application object, which this cast requires to be a SoulApp.
    return ((SoulApp) mContext.getApplicationContext()).isActivityVisible();
  }
}
