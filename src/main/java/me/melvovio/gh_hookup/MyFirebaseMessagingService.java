package me.melvovio.gh_hookup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.melvovio.gh_hookup.util.TextUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private FirebaseAuth auth;

  public void onCreate() {
    super.onCreate();

    auth = FirebaseAuth.getInstance();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    // These keys come from the data payload. A missing key yields null, which is passed on
    // unchanged.
    sendNotification(remoteMessage.getData().get("message"),
      remoteMessage.getData().get("sender_name"),
      remoteMessage.getData().get("uid"));
  }

  private void sendNotification(String message, String name, String uid) {
    // The id comes from the sender's uid (a missing one reads "null"), so each sender has one
    // notification that its newer messages replace. intValue keeps only the low 32 bits.
    int id = TextUtil.stringToBigInteger(String.valueOf(uid)).intValue();
    // This makes the id non-negative, except for Integer.MIN_VALUE, which Math.abs returns
    // unchanged.
    id = Math.abs(id);

    Intent intent = new Intent(this, MessageActivity.class);
    intent.putExtra("CONTENT_TYPE_RECEIVER_ID", uid);
    intent.putExtra("CONTENT_TYPE_NOTIF_ID", id);
    intent.putExtra("DATA_USER_ID", uid);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // The id as request code gives each sender's notification its own PendingIntent; with
    // FLAG_UPDATE_CURRENT a sender's newest extras overwrite its earlier ones.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String channelId = getString(R.string.default_notification_channel_id);
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentTitle(name)
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // For Android Oreo and higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel name equals its id. Creating a channel whose id already exists leaves it
      // unchanged, so repeating this for each message is allowed.
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    notificationManager.notify(id, builder.build());
  }
}
