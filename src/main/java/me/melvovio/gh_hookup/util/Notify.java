/*
 * Collects a notification's settings through chained setters, some going straight into a
 * NotificationCompat.Builder and the rest held in fields until show. Images given as URL strings
 * are loaded with a blocking Glide call, so show runs post on a new thread when either image is a
 * String and on the caller's thread otherwise. post turns the images into Bitmaps, adds the tap
 * intent, creates the channel on Android O and later, and notifies under id.
 */
package me.melvovio.gh_hookup.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.exceptions.NotifyDefaultChannelInfoNotFoundException;

/**
 * Builds and posts a notification on the channel named by the strings notify_channel_id, _name
 * and _description. Large icon and big picture may be Bitmaps or image URLs; URLs are fetched on
 * a background thread before posting.
 */
public class Notify {

    /**
     * Pairs the channel importance used on Android O and later with the builder priority used
     * below it; setImportance sets the priority at once and post uses the importance for the
     * channel.
     */
    public enum NotificationImportance {
        DEFAULT(NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_DEFAULT),
        HIGH(NotificationManagerCompat.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH);

        private final int importance;
        private final int priority;

        NotificationImportance(int importance, int priority) {
            this.importance = importance;
            this.priority = priority;
        }
    }

    private final Context context;
    private final String channelId;
    private final String channelName;
    private final String channelDescription;
    private final NotificationCompat.Builder builder;
    private NotificationImportance importance = NotificationImportance.DEFAULT;
    /**
     * Taken from the clock and truncated to int, so instances created at different moments usually
     * get different ids unless setId is called; the id is also the PendingIntent request code.
     */
    private int id = (int) System.currentTimeMillis();
    private Intent action;
    /**
     * Holds a Bitmap or a URL String, and so does bigPicture; null leaves the image off, and any
     * other type fails the cast in toBitmap.
     */
    private Object largeIcon;
    private Object bigPicture;
    private boolean circleLargeIcon;

    /**
     * Reads all three channel strings up front, so a missing resource surfaces as
     * NotifyDefaultChannelInfoNotFoundException at creation.
     */
    private Notify(Context context) {
        this.context = context;
        try {
            channelId = context.getString(R.string.notify_channel_id);
            channelName = context.getString(R.string.notify_channel_name);
            channelDescription = context.getString(R.string.notify_channel_description);
        } catch (Resources.NotFoundException e) {
            throw new NotifyDefaultChannelInfoNotFoundException();
        }
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public static Notify create(Context context) {
        return new Notify(context);
    }

    public Notify setTitle(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public Notify setContent(String content) {
        builder.setContentText(content);
        return this;
    }

    public Notify setSmallIcon(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public Notify setColor(@ColorRes int color) {
        builder.setColor(ContextCompat.getColor(context, color));
        return this;
    }

    public Notify setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /**
     * The activity intent started when the notification is tapped.
     */
    public Notify setAction(Intent intent) {
        action = intent;
        return this;
    }

    public Notify setImportance(NotificationImportance importance) {
        this.importance = importance;
        builder.setPriority(importance.priority);
        return this;
    }

    public Notify setId(int id) {
        this.id = id;
        return this;
    }

    public Notify setLargeIcon(Object bitmapOrUrl) {
        largeIcon = bitmapOrUrl;
        return this;
    }

    public Notify circleLargeIcon() {
        circleLargeIcon = true;
        return this;
    }

    public Notify setBigPicture(Object bitmapOrUrl) {
        bigPicture = bitmapOrUrl;
        return this;
    }

    public void show() {
        // Glide's blocking get is meant for background threads, so a URL in either slot moves the
        // whole post to a new thread.
        if (largeIcon instanceof String || bigPicture instanceof String) {
            new Thread(this::post).start();
        } else {
            post();
        }
    }

    private void post() {
        Bitmap large = toBitmap(largeIcon);
        Bitmap big = toBitmap(bigPicture);
        if (large != null) builder.setLargeIcon(circleLargeIcon ? toCircle(large) : large);
        if (big != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(big));
        if (action != null) {
            // With FLAG_UPDATE_CURRENT, an earlier PendingIntent with the same request code and
            // intent gets this intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, id, action,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating a channel that already exists updates only its name and description, so a
        // later importance change may not reach that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance.importance);
            channel.setDescription(channelDescription);
            manager.createNotificationChannel(channel);
        }
        manager.notify(id, builder.build());
    }

    private Bitmap toBitmap(Object image) {
        if (!(image instanceof String)) return (Bitmap) image;
        try {
            // Waits until Glide has loaded and decoded the URL; a failed load or an interrupt
            // gives null, so the notification posts without that image.
            return Glide.with(context).asBitmap().load(image).submit().get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    private static Bitmap toCircle(Bitmap bitmap) {
        // Centre-crops a square the size of the shorter side and paints it through a clamped
        // shader as a circle on a transparent bitmap; a 200x120 icon gives a 120 px circle.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = ThumbnailUtils.extractThumbnail(bitmap, size, size);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circle;
    }
}
