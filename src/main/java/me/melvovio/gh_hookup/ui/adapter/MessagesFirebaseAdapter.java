/*
 * Renders a chat conversation held in Firebase as a scrolling list, choosing an incoming or
 * outgoing row for each message and inflating one content layout into that row's body for its
 * kind: text, image, video, audio, document, map, contact, link preview or status reply. Each bind
 * empties the body and picks one add…Source method. The media methods read two WorkManager records
 * per message to choose which progress, cancel, download or play controls to show: work tagged
 * with the bare message id, and download work tagged "file_" plus the id. Downloads are queued
 * through addDownloadWorker. Its observer feeds progress into the row's views and, on a terminal
 * state, asks the adapter to rebind the row from current state. User records are cached per
 * adapter, and at most one AudioWife player started here is live at a time. setContext must run
 * before rows are created or bound, because the inflater, resources and database helpers only
 * exist after it.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jcminarro.roundkornerlayout.CornerType;
import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import hari.bounceview.BounceView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.ProgressCallback;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.services.workers.DownloadWorker;
import me.melvovio.gh_hookup.ui.lifecycle.adapter.LifecycleRecyclerAdapter;
import me.melvovio.gh_hookup.ui.lifecycle.viewholder.LifecycleViewHolder;
import me.melvovio.gh_hookup.ui.views.SoulProgress;
import me.melvovio.gh_hookup.ui.views.SoulTextView;
import me.melvovio.gh_hookup.util.AudioWife;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.WorkManagerHelper;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.StatusDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.apache.commons.io.FilenameUtils;

/**
 * Items are ChatModel snapshots supplied through FirebaseRecyclerOptions. The holder type is
 * lifecycle-aware, so a row can stop its own audio when it leaves the screen.
 */
public class MessagesFirebaseAdapter extends LifecycleRecyclerAdapter<ChatModel, MessagesFirebaseAdapter.ItemHolder> {

    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder. Any value
     * other than INCOMING_MESSAGE gets the outgoing layout.
     */
    private static final int INCOMING_MESSAGE = 0;
    private static final int OUTGOING_MESSAGE = 1;
    /**
     * This field and the four after it stay null until setContext runs, and nearly every render
     * method dereferences them.
     */
    private MessageDatabase messageDatabase;
    private UserDatabase userDatabase;
    private Context mContext;
    private LayoutInflater layoutInflater;
    private Resources mResources;
    /**
     * The player most recently started by playAudio. playAudio destroys the previous one before
     * assigning a new one, so at most one player from this adapter exists at a time.
     */
    private AudioWife audioWife;
    /**
     * Maps a uid to the user record fetched for it. addRepliedChatModel and addStatusModel share
     * it to avoid repeat lookups. Nothing in this class removes entries, so a record stays as
     * first fetched for the adapter's lifetime.
     */
    private Map<String, UserModel> userModelMap = new HashMap<>();
    /**
     * Optional. While it is null, taps do nothing and long taps return false, so the event is not
     * consumed.
     */
    private OnMessageItemClickListener onMessageItemClickListener;

    /**
     * Tells the listener which part of a row produced a tap, so one callback can route to image
     * viewers, players, reply jumps and the like.
     */
    public enum ClickType {
        MESSAGE, LINK, IMAGE, VIDEO, DOCUMENT, REPLY, AUDIO, STATUS, MAP, CONTACT
    }

    /**
     * Only subclasses or classes in this package can construct it. The result is unusable until
     * setContext has been called on it.
     */
    protected MessagesFirebaseAdapter(@NonNull FirebaseRecyclerOptions<ChatModel> options) {
        super(options);
    }

    /**
     * Returns this so setup calls can be chained. It must run before the first onCreateViewHolder,
     * which inflates with mContext, and before any bind, since every render method uses
     * layoutInflater and mResources. Calling it again replaces both database helpers with new
     * instances.
     */
    public MessagesFirebaseAdapter setContext(Context mContext) {
        this.mContext = mContext;
        this.layoutInflater = LayoutInflater.from(mContext);
        this.messageDatabase = new MessageDatabase(mContext);
        this.userDatabase = new UserDatabase(mContext);
        this.mResources = mContext.getResources();
        return this;
    }

    @Override
    protected void onBindViewHolder(@NonNull ItemHolder holder, int position, @NonNull ChatModel model) {
        renderContentRows(holder, position, model);
    }

    /**
     * Resets and rebuilds a possibly recycled row. It first sets the row-level parts: tag, time,
     * spacer, ticks, background and date header. It then dispatches on message kind to exactly one
     * add…Source method, which inflates fresh content into messageBody. The order of the kind
     * checks matters: a message that satisfies several tests is rendered by the first branch that
     * matches.
     */
    private void renderContentRows(final ItemHolder holder, final int position, final ChatModel chatModel) {

        FileModel fileModel = chatModel.getFileModel();
        MapModel mapModel = chatModel.getMapModel();
        ContactModel contactModel = chatModel.getContactModel();
        LinkModel linkModel = chatModel.getLinkModel();
        StatusModel statusModel = chatModel.getStatusModel();

        // Direction drives the spacer, the delivery ticks, the bubble colour and every
        // corner-shape choice below.
        boolean isIncoming = SoulDatabase.isIncomingMessage(chatModel);

        // The row view carries the message id as its tag, so code holding only the view can tell
        // which message it shows.
        holder.wrap.setTag(chatModel.getId());
        // The holder's own tap and long-tap listeners were set once in its constructor and read
        // this field at tap time, so they always report the message currently bound.
        holder.chatModel = chatModel;
        holder.textMessageTime.setText(TextUtil.toHoursMinutes(chatModel.getTimeStamp()));

        //  Add spacer
        if (position > 0) {
            // A spacer separates runs of messages by direction. For example, an incoming message
            // after an outgoing one keeps the spacer visible, while two incoming messages in a row
            // hide it.
            holder.messageSpacer.setVisibility(View.VISIBLE);
            if (isIncoming) {
                if (SoulDatabase.isIncomingMessage(getItem(position - 1))) {
                    holder.messageSpacer.setVisibility(View.GONE);
                }
            } else {
                if (!SoulDatabase.isIncomingMessage(getItem(position - 1))) {
                    holder.messageSpacer.setVisibility(View.GONE);
                }
            }
        }
        if (!isIncoming) {
            // Only outgoing rows show ticks. Seen wins over delivered: seen 0 with delivered above
            // 0 gives the single tick, and both at 0 hides the icon.
            if (chatModel.getSeenTimestamp() > 0) {
                holder.imageMessageStatus.setVisibility(View.VISIBLE);
                holder.imageMessageStatus.setImageResource(R.drawable.ic_done_all_black_24dp);
            } else if (chatModel.getDeliveredTimestamp() > 0) {
                holder.imageMessageStatus.setVisibility(View.VISIBLE);
                holder.imageMessageStatus.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                holder.imageMessageStatus.setVisibility(View.GONE);
            }
        }

        // Recycled holders still contain the previous message's content views, so the body is
        // emptied first; otherwise new content would stack under the old.
        if (holder.messageBody.getChildCount() > 0) {
            holder.messageBody.removeAllViews();
        }
        // Only map and contact rows take taps on messageBody itself; they set it again below.
        holder.messageBody.setOnClickListener(null);
        // setOnClickListener turns clickability on even when handed null, so it is switched off
        // afterwards. A clickable body would otherwise take taps meant for the row behind it.
        holder.messageBody.setClickable(false);

        // An errored message gets the red background whatever its direction. Otherwise the colour
        // depends on direction.
        if (!chatModel.isError()) {
            if (isIncoming) {
                holder.messageBody.setBackgroundColor(mResources.getColor(R.color.light_accent));
            } else {
                holder.messageBody.setBackgroundColor(mResources.getColor(R.color.colorPrimaryDark));
            }
        } else {
            holder.messageBody.setBackgroundColor(mResources.getColor(R.color.red));
        }

        // The date header shows only on the first message of each date label. The label is
        // compared case-insensitively with the previous item's label, so a message on the same day
        // as its predecessor hides it.
        String date = TextUtil.getChatMessageHeaderDate(chatModel.getTimeStamp());
        holder.textMessageTimeHeader.setText(date);
        holder.textMessageTimeHeader.setVisibility(View.VISIBLE);
        if (position > 0) {
            String dateFromPreviousMessage = TextUtil.getChatMessageHeaderDate(getItem(position - 1).getTimeStamp());
            if (date.equalsIgnoreCase(dateFromPreviousMessage)) {
                holder.textMessageTimeHeader.setVisibility(View.GONE);
            }
        }


        // The text check comes before the others. Image, video, audio and document require a
        // FileModel. After that, map beats contact, contact beats link, and link beats status.
        if (SoulDatabase.isTextMessage(chatModel)) {
            addTextSource(chatModel, holder, R.layout.type_common_text_message);
        } else if (fileModel != null) {
            if (SoulDatabase.isImageMessage(chatModel)) {
                addImageSource(chatModel, fileModel, holder);
            } else if (SoulDatabase.isVideoMessage(chatModel)) {
                addVideoSource(chatModel, fileModel, holder);
            } else if (SoulDatabase.isAudioMessage(chatModel)) {
                addAudioSource(chatModel, fileModel, holder);
            } else if (SoulDatabase.isDocumentMessage(chatModel)) {
                addDocumentSource(chatModel, fileModel, holder);
            } else {
                // The fallback writes placeholder text into the model object itself, so the bound
                // ChatModel now carries it as its message.
                chatModel.setMessage("UNKNOWN MEDIA TYPE");
                addTextSource(chatModel, holder, R.layout.type_common_text_message);
            }
        } else if (mapModel != null) {
            addMapSource(chatModel, mapModel, holder);
        } else if (contactModel != null) {
            addContactSource(chatModel, contactModel, holder);
        } else if (linkModel != null) {
            addLinkSource(chatModel, holder);
        } else if (statusModel != null) {
            addStatusModel(chatModel, holder);
        } else {
            chatModel.setMessage("UNKNOWN MESSAGE TYPE");
            addTextSource(chatModel, holder, R.layout.type_common_text_message);
        }
    }

    /**
     * Inflates the given layout into the body and returns it, so addLinkSource and addStatusModel
     * can fill their extra views while keeping formatted text, link handling and the reply
     * preview. Any layout passed must contain text_container and text_message. Inflating with a
     * null parent means the root's layout_ attributes from the XML are not applied.
     */
    private View addTextSource(final ChatModel model, final ItemHolder holder, @LayoutRes int layout) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        View view = layoutInflater.inflate(layout, null);
        holder.messageBody.addView(view);

        RoundKornerRelativeLayout textContainer = view.findViewById(R.id.text_container);
        SoulTextView textMessage = view.findViewById(R.id.text_message);
        // The formatted message is parsed as HTML, so any markup it contains becomes styling
        // rather than visible text.
        textMessage.setText(Html.fromHtml(SoulDatabase.formatMessageText(model.getMessage(), false)));
        // The long-press handler returns true only when a listener is set. Without one, the press
        // is left for other handlers.
        textMessage.setOnLongClickListener(view1 -> callOnMessageItemLongClickListener(model, view1, holder.getAdapterPosition(), ClickType.MESSAGE));
        // Every Linkify pattern is made tappable. A tap opens the URL in another app, with a toast
        // when none can handle it. A long tap copies the URL. Both handlers return true, so the
        // default link behaviour does not also run.
        BetterLinkMovementMethod.linkify(Linkify.ALL, textMessage).setOnLinkClickListener((textView, url) -> {
            if (!TextUtil.openExternalUrl(mContext, url)) {
                Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        }).setOnLinkLongClickListener((textView, url) -> {
            Toast.makeText(mContext, R.string.msg_copied, Toast.LENGTH_SHORT).show();
            TextUtil.copyToClipboard(mContext, "Soul", url);
            return true;
        });

        // A reply preview is drawn inside text_container, above the message text.
        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        // Colours are chosen per direction to contrast with the bubble backgrounds set in
        // renderContentRows.
        if (isIncoming) {
            textMessage.setTextColor(mResources.getColor(R.color.colorPrimary));
            textMessage.setLinkTextColor(mResources.getColor(R.color.black));
        } else {
            textMessage.setTextColor(mResources.getColor(R.color.white));
            textMessage.setLinkTextColor(mResources.getColor(R.color.white));
        }

        return view;
    }

    /**
     * Turns text_container into a quote bubble with its top corner on the sender's side squared.
     * It fills the bubble with the replied-to message and its author, and makes a tap report
     * REPLY. On a cache miss the author is fetched asynchronously and the preview is filled only
     * when the record arrives. A missing record or a cancelled read leaves the inflated preview
     * unfilled.
     */
    private void addRepliedChatModel(ChatModel model, RoundKornerRelativeLayout textContainer, ItemHolder holder) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        // Padding and corner radii here are raw pixel values, not density-scaled.
        textContainer.setPadding(20, 20, 20, 20);
        textContainer.setBackgroundColor(mResources.getColor(R.color.colorPrimary));
        if (isIncoming) {
            textContainer.setCornerRadius(0, CornerType.TOP_LEFT);
            textContainer.setCornerRadius(50, CornerType.TOP_RIGHT);
        } else {
            textContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
            textContainer.setCornerRadius(50, CornerType.TOP_LEFT);
        }

        View previewLayout = layoutInflater.inflate(R.layout.item_common_chat_preview, null);
        textContainer.addView(previewLayout);
        textContainer.setVisibility(View.VISIBLE);
        textContainer.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.REPLY));
        // The uid belongs to the author of the quoted message, not to this message's sender.
        String uid = model.getChatModel().getUid();
        if (!userModelMap.containsKey(uid)) {
            userDatabase.getUserInfo(uid, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        UserModel userModel = dataSnapshot.getValue(UserModel.class);
                        if (userModel != null) {
                            // The record is cached before rendering, so later rows quoting the
                            // same author take the synchronous branch below.
                            userModelMap.put(uid, userModel);
                            SoulDatabase.renderRepliedChat(mContext, textContainer, model.getChatModel(), userModel);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        } else {
            SoulDatabase.renderRepliedChat(mContext, textContainer, model.getChatModel(), userModelMap.get(uid));
        }
    }

    /**
     * Builds on addTextSource with the link layout, so the message text keeps its clickable links
     * and reply preview. On top of that it shows the preview's title, description and image, with
     * a placeholder icon when the image is absent.
     */
    private void addLinkSource(final ChatModel model, final ItemHolder holder) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        View container = addTextSource(model, holder, R.layout.type_common_link_message);
        RoundKornerRelativeLayout linkContainer = container.findViewById(R.id.link_container);
        ImageView linkImage = container.findViewById(R.id.link_preview_image);
        TextView linkTitle = container.findViewById(R.id.link_preview_title);
        TextView linkDescription = container.findViewById(R.id.link_preview_description);
        linkTitle.setText(model.getLinkModel().getTitle());
        linkDescription.setText(model.getLinkModel().getDescription());

        FileUtil.loadGlideImage(mContext, model.getLinkModel().getImage(), R.drawable.ic_image_black_24dp, linkImage, null);

        // Corners are shaped only when there is no reply preview. With one, addRepliedChatModel
        // has already shaped the top of the bubble on text_container.
        if (!SoulDatabase.hasRepliedChatModel(model)) {
            if (isIncoming) {
                linkContainer.setCornerRadius(0, CornerType.TOP_LEFT);
                linkContainer.setCornerRadius(50, CornerType.TOP_RIGHT);
            } else {
                linkContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
                linkContainer.setCornerRadius(50, CornerType.TOP_LEFT);
            }
        }

        // A tap elsewhere on the inflated view reports LINK. Links inside the text keep their own
        // handlers from addTextSource.
        container.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.LINK));
    }

    /**
     * Renders a reply to a status. An incoming row credits the status to "you". An outgoing row
     * credits the user at getRuid, whose name comes from the cache or an asynchronous lookup. The
     * card shows text, or an image with caption, photo label or video duration. Taps report STATUS
     * only while the status has not expired by its added time.
     */
    private void addStatusModel(ChatModel model, ItemHolder holder) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        View container = addTextSource(model, holder, R.layout.type_common_status_message);
        RoundKornerRelativeLayout statusContainer = container.findViewById(R.id.status_container);
        AppCompatTextView statusUser = container.findViewById(R.id.status_user);
        AppCompatTextView statusDataText = container.findViewById(R.id.status_data);
        AppCompatImageView statusImage = container.findViewById(R.id.status_image);

        StatusModel statusModel = model.getStatusModel();

        if (isIncoming) {
            statusUser.setText(String.format(mContext.getString(R.string.txt_status_by), mContext.getString(R.string.txt_you)));
        } else {
            String uid = model.getRuid();
            if (!userModelMap.containsKey(uid)) {
                userDatabase.getUserInfo(model.getRuid(), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            UserModel userModel = dataSnapshot.getValue(UserModel.class);
                            if (userModel != null) {
                                userModelMap.put(uid, userModel);
                                // This only updates the label when the record arrives. If the
                                // lookup fails or finds nothing, the label keeps its inflated
                                // text.
                                statusUser.setText(String.format(mContext.getString(R.string.txt_status_by), userModel.getName()));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            } else {
                statusUser.setText(String.format(mContext.getString(R.string.txt_status_by), userModelMap.get(uid).getName()));
            }
        }

        // The type is matched as an exact string. Any other value leaves the image and data text
        // as inflated.
        switch (statusModel.getType()) {
            case "STATUS_TEXT":
                statusImage.setVisibility(View.GONE);
                statusDataText.setText(statusModel.getData());
                break;
            case "STATUS_IMAGE":
            case "STATUS_VIDEO":
                statusImage.setVisibility(View.VISIBLE);
                FileUtil.loadGlideImage(mContext, statusModel.getData(), R.drawable.ic_image_black_24dp, statusImage, null);

                // A caption wins. Without one, a video shows its duration and an image shows a
                // generic photo label.
                if (!TextUtils.isEmpty(statusModel.getText())) {
                    statusDataText.setText(statusModel.getText());
                } else {
                    if (statusModel.getType().equals("STATUS_VIDEO")) {
                        // The duration is divided by 1000 before being turned into time text. For
                        // example, a stored 65000 becomes 65 seconds.
                        statusDataText.setText(String.format(mContext.getString(R.string.txt_video_with_duration),
                                TextUtil.secondsToTime(statusModel.getDuration() / 1000)));
                    } else {
                        statusDataText.setText(R.string.txt_photo);
                    }
                }
                break;
        }

        //  check status expiry
        if (!StatusDatabase.statusExpired(statusModel.getAdded()))
            statusContainer.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.STATUS));

        // Same corner rule as addLinkSource: a reply preview, if present, already squares the top
        // corner.
        if (!SoulDatabase.hasRepliedChatModel(model)) {
            if (isIncoming) {
                statusContainer.setCornerRadius(0, CornerType.TOP_LEFT);
                statusContainer.setCornerRadius(50, CornerType.TOP_RIGHT);
            } else {
                statusContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
                statusContainer.setCornerRadius(50, CornerType.TOP_LEFT);
            }
        }
    }

    /**
     * Starts with CENTER_INSIDE, so the placeholder icon is shown whole. Once a real image reports
     * as loaded it switches to CENTER_CROP to fill the frame; a failed load stays centred.
     */
    private void glideImageLoader(String imageUrl, AppCompatImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FileUtil.loadGlideImage(mContext, imageUrl, R.drawable.ic_image_black_24dp, imageView, loaded -> {
            if (!loaded)
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            else
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        });
    }

    /**
     * Image row states, checked in order. An error shows the error view and a tap reports IMAGE. A
     * completed file shows either a running download, the local copy, or a download prompt when
     * the copy is missing. An incomplete file shows the transfer's progress. Two WorkInfo lookups
     * drive this: work tagged with the message id for the transfer, and "file_" plus the id for
     * the local download.
     */
    private void addImageSource(final ChatModel model, final FileModel fileModel, final ItemHolder holder) {
        View container = layoutInflater.inflate(R.layout.type_common_image_message, null);
        holder.messageBody.addView(container);

        String messageId = model.getId();
        WorkInfo workInfo = WorkManagerHelper.getWorkInfoByTag(messageId, mContext);
        WorkInfo downloadWorkInfo = WorkManagerHelper.getWorkInfoByTag(getDownloadWorkerTag(messageId), mContext);
        // Local path where the downloaded image lives, derived from the remote URL and file name.
        // It may not exist yet.
        File file = FileUtil.getImageFileLocation(mContext, fileModel.getUrl(), fileModel.getName());
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        RoundKornerRelativeLayout layoutMessageContainer = container.findViewById(R.id.container);
        AppCompatImageView imageMessage = container.findViewById(R.id.image_message);
        SoulProgress progressBar = container.findViewById(R.id.message_progress);
        View errorView = container.findViewById(R.id.message_error);

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        if (SoulDatabase.isIncomingMessage(model)) {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_LEFT);
        } else {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
        }

        // The thumbnail is preferred as a first picture, falling back to the full remote URL. If
        // the local copy exists it replaces this below.
        String imageUrl;
        if (!TextUtils.isEmpty(fileModel.getThumbnail())) {
            imageUrl = fileModel.getThumbnail();
        } else {
            imageUrl = fileModel.getUrl();
        }

        glideImageLoader(imageUrl, imageMessage);

        // Error rows return early, so no progress or download controls are set up for them.
        if (model.isError()) {
            errorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            imageMessage.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.IMAGE));
            return;
        } else if (fileModel.getCompleted() != 1 && !isIncoming && workInfo == null && !model.isError()) {
            messageDatabase.updateField(model.getRuid(), messageId, "error", true);
            messageDatabase.deleteReceieverMessage(model.getRuid(), messageId);
        }

        //  Handle Progressbar
        progressBar.setVisibility(View.GONE);
        // Start from hidden, idle and without a listener; each branch below turns on only what it
        // needs.
        progressBar.setDownloading(false);
        progressBar.setOnClickListener(null);
        // A completed value of 1 marks the remote file as fully available. Any other value means
        // the transfer tracked under the message id is still the thing to show.
        if (fileModel.getCompleted() == 1) {
            // A download under "file_" plus the id that has not finished puts the bar in
            // downloading mode, and a tap on the bar cancels that download.
            if (!isWorkFinished(downloadWorkInfo)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setDownloading(true);
                progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));
            } else {
                // The local copy replaces the thumbnail, and only in this state does tapping the
                // image report IMAGE.
                if (file.exists()) {
                    glideImageLoader(file.getAbsolutePath(), imageMessage);
                    imageMessage.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.IMAGE));
                } else {
                    // No running download and no local file: the bar sits idle, and tapping the
                    // bar or the image starts a download into the expected path.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setDownloading(false);
                    View.OnClickListener onClickListener = view -> {
                        downloadImage(model, fileModel, container);
                    };
                    progressBar.setOnClickListener(onClickListener);
                    imageMessage.setOnClickListener(onClickListener);
                }
            }
        } else {
            // The stored progress is applied only when above zero, so a fresh transfer keeps the
            // bar's default. Cancel taps are wired only when work under the message id exists and
            // is unfinished.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setDownloading(true);
            progressBar.setOnClickListener(null);

            if (model.getProgress() > 0)
                progressBar.setProgress(model.getProgress());

            if (workInfo != null && !workInfo.getState().isFinished()) {
                View.OnClickListener onClickListener = view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext);
                progressBar.setOnClickListener(onClickListener);
                imageMessage.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Starts the download and puts the bar into downloading mode. On any terminal result the
     * message's row, wherever it is then, is rebound, so the branches above pick up either the
     * file or the retry state. A tap on the bar cancels the download.
     */
    private void downloadImage(final ChatModel model, final FileModel fileModel, final View container) {
        File file = FileUtil.getImageFileLocation(mContext, fileModel.getUrl(), fileModel.getName());
        SoulProgress progressBar = container.findViewById(R.id.message_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setDownloading(true);

        // The success flag is ignored: success, failure and cancellation all rebind the row. Its
        // position is looked up again by id because rows may have moved since the tap. If a
        // download with this tag is still unfinished, addDownloadWorker returns without attaching
        // these callbacks.
        addDownloadWorker(model.getId(), fileModel.getUrl(), file.getAbsolutePath(), success -> {
            notifyItemChanged(getItemPositionByMessageId(model.getId()));
        }, (progress, maxProgress) -> {
            progressBar.setProgress(progress);
        });

        // The bar now cancels the download; the image keeps the listener from addImageSource,
        // which starts the download again.
        progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(model.getId()), mContext));
    }

    /**
     * Video rows follow the image states. Differences: the thumbnail is never replaced by the
     * local file; the play button appears only once the local copy exists; and an errored row
     * takes taps on the whole container. onClickListener starts as the VIDEO report and is swapped
     * for a download starter when the file is missing.
     */
    private void addVideoSource(final ChatModel model, final FileModel fileModel, final ItemHolder holder) {
        View.OnClickListener onClickListener = view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.VIDEO);
        View container = layoutInflater.inflate(R.layout.type_common_video_message, null);
        holder.messageBody.addView(container);

        String messageId = model.getId();
        WorkInfo workInfo = WorkManagerHelper.getWorkInfoByTag(messageId, mContext);
        WorkInfo downloadWorkInfo = WorkManagerHelper.getWorkInfoByTag(getDownloadWorkerTag(messageId), mContext);
        File file = FileUtil.getVideoFileLocation(mContext, fileModel.getUrl(), fileModel.getName());
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        RoundKornerRelativeLayout layoutMessageContainer = container.findViewById(R.id.container);
        AppCompatImageView imageMessage = container.findViewById(R.id.image_message);
        AppCompatImageButton buttonPlay = container.findViewById(R.id.btn_play);
        SoulProgress progressBar = container.findViewById(R.id.message_progress);
        View errorView = container.findViewById(R.id.message_error);

        buttonPlay.setVisibility(View.GONE);

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        if (SoulDatabase.isIncomingMessage(model)) {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_LEFT);
        } else {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
        }

        String imageUrl;
        if (!TextUtils.isEmpty(fileModel.getThumbnail())) {
            imageUrl = fileModel.getThumbnail();
        } else {
            imageUrl = fileModel.getUrl();
        }

        glideImageLoader(imageUrl, imageMessage);

        if (model.isError()) {
            errorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            container.setOnClickListener(onClickListener);
            return;
        } else if ((fileModel.getCompleted() != 1) && !isIncoming && (workInfo == null) && !model.isError()) {
            messageDatabase.updateField(model.getRuid(), messageId, "error", true);
            messageDatabase.deleteReceieverMessage(model.getRuid(), messageId);
        }

        //  Handle progressbar
        progressBar.setVisibility(View.GONE);
        progressBar.setDownloading(false);
        progressBar.setOnClickListener(null);
        if (fileModel.getCompleted() == 1) {
            if (!isWorkFinished(downloadWorkInfo)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setDownloading(true);
                progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));

                buttonPlay.setVisibility(View.GONE);
            } else {
                // With the file present, both the thumbnail and the play button report VIDEO.
                if (file.exists()) {
                    buttonPlay.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    imageMessage.setOnClickListener(onClickListener);
                    buttonPlay.setOnClickListener(onClickListener);
                } else {
                    // Reassigning the local listener makes taps on bar and image start the
                    // download instead of reporting VIDEO.
                    onClickListener = view -> {
                        downloadVideo(model, fileModel, container);
                    };
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setDownloading(false);
                    progressBar.setOnClickListener(onClickListener);

                    imageMessage.setOnClickListener(onClickListener);
                }
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setDownloading(true);
            progressBar.setOnClickListener(null);

            if (model.getProgress() > 0)
                progressBar.setProgress(model.getProgress());

            // Both listeners cancel the work under the bare message id, not the download tag.
            if (workInfo != null && !workInfo.getState().isFinished()) {
                progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
                imageMessage.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
            }
        }
    }

    /**
     * Same flow as downloadImage, but the file goes to the video location. The rebind on
     * completion lets addVideoSource show the play button once the copy exists.
     */
    private void downloadVideo(final ChatModel model, final FileModel fileModel, final View container) {
        File file = FileUtil.getVideoFileLocation(mContext, fileModel.getUrl(), fileModel.getName());
        SoulProgress progressBar = container.findViewById(R.id.message_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setDownloading(true);

        addDownloadWorker(model.getId(), fileModel.getUrl(), file.getAbsolutePath(), success -> {
            notifyItemChanged(getItemPositionByMessageId(model.getId()));
        }, (progress, maxProgress) -> {
            progressBar.setProgress(progress);
        });

        progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(model.getId()), mContext));
    }

    /**
     * Audio rows show at most one of play, pause, download, cancel or a progress ring, plus a seek
     * bar picked by direction. Errors show a bouncing error icon and report AUDIO on tap. A
     * completed file is played locally, downloaded, or offered for download. An incomplete one
     * shows transfer progress with cancel.
     */
    private void addAudioSource(final ChatModel model, final FileModel fileModel, final ItemHolder holder) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        View container = layoutInflater.inflate(R.layout.type_common_audio_message, null);
        holder.messageBody.addView(container);

        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        AppCompatImageButton buttonPlay = container.findViewById(R.id.btn_message_play);
        AppCompatImageButton buttonPause = container.findViewById(R.id.btn_message_pause);
        AppCompatImageButton buttonDownload = container.findViewById(R.id.btn_message_download);
        AppCompatImageView imgError = container.findViewById(R.id.image_error);
        AppCompatImageButton buttonCancel = container.findViewById(R.id.btn_message_cancel);
        CircularProgressBar progressBar = container.findViewById(R.id.message_progress_bar);
        SeekBar seekbarMessage = container.findViewById(R.id.message_seekbar);
        SeekBar seekbarMessagePrimary = container.findViewById(R.id.message_seekbar_primary);

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        String messageId = model.getId();
        WorkInfo workInfo = WorkManagerHelper.getWorkInfoByTag(messageId, mContext);
        WorkInfo downloadWorkInfo = WorkManagerHelper.getWorkInfoByTag(getDownloadWorkerTag(messageId), mContext);

        // Error rows hide every control except the outgoing-style seek bar and the error icon,
        // then return before any other state is applied.
        if (model.isError()) {
            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);
            seekbarMessage.setVisibility(View.GONE);
            seekbarMessagePrimary.setVisibility(View.VISIBLE);

            imgError.setVisibility(View.VISIBLE);

            BounceView.addAnimTo(container);

            container.setOnClickListener(view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.AUDIO));
            return;
        } else if ((fileModel.getCompleted() != 1) && !isIncoming && (workInfo == null) && !model.isError()) {
            messageDatabase.updateField(model.getRuid(), messageId, "error", true);
            messageDatabase.deleteReceieverMessage(model.getRuid(), messageId);
        }

        // Incoming rows switch to primary-coloured icons and show message_seekbar instead of
        // message_seekbar_primary. playAudio picks the seek bar by the same direction test, so it
        // drives the visible one.
        if (isIncoming) {
            buttonPlay.setImageResource(R.drawable.ic_play_arrow_primary_24dp);
            buttonPause.setImageResource(R.drawable.ic_pause_primary_24dp);
            buttonDownload.setImageResource(R.drawable.ic_get_app_primary_24dp);
            buttonCancel.setImageResource(R.drawable.ic_close_primary_24dp);
            progressBar.setForegroundStrokeColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            seekbarMessage.setVisibility(View.VISIBLE);
            seekbarMessagePrimary.setVisibility(View.GONE);
        }

        if (fileModel.getCompleted() == 1) {
            //  Play Locally Stored Audio
            File file = FileUtil.getAudioRecordingLocation(mContext, fileModel.getUrl(), fileModel.getName());
            // A download still pending or running shows only an indeterminate ring. Tapping the
            // ring or the row cancels it.
            if (!isWorkFinished(downloadWorkInfo)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                buttonCancel.setVisibility(View.GONE);
                buttonPlay.setVisibility(View.GONE);
                buttonPause.setVisibility(View.GONE);
                buttonDownload.setVisibility(View.GONE);
                progressBar.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));
                container.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));
            } else {
                // A local file makes the row playable. Otherwise a voice message starts
                // downloading straight away on every bind, so a failed or cancelled download is
                // started again the next time the row binds. Other audio waits for a tap.
                if (file.exists()) {
                    loadAudio(holder, model, fileModel, container);
                } else {
                    //  Download Audio
                    if (SoulDatabase.isVoiceMessage(model)) {
                        //  Start Audio Download with Progress
                        downloadAudio(model, fileModel, container);
                    } else {
                        //  Allow Download
                        progressBar.setVisibility(View.GONE);
                        // Manual download: only the download button shows, and it or a tap
                        // anywhere on the row calls downloadAudio.
                        buttonCancel.setVisibility(View.GONE);
                        buttonPlay.setVisibility(View.GONE);
                        buttonPause.setVisibility(View.GONE);
                        buttonDownload.setVisibility(View.VISIBLE);

                        View.OnClickListener onClickListener = view -> downloadAudio(model, fileModel, container);
                        container.setOnClickListener(onClickListener);
                        buttonDownload.setOnClickListener(onClickListener);
                    }
                }
            }
        } else {
            // Transfer in progress under the message id. The ring is indeterminate until some
            // progress above zero has been stored.
            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);

            //  Update Progress
            if (model.getProgress() > 0) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(model.getProgress());
            } else {
                progressBar.setIndeterminate(true);
            }

            // The cancel button is hidden on incoming rows, but the container tap set below still
            // cancels work under the message id for either direction.
            if (isIncoming) {
                buttonCancel.setVisibility(View.GONE);
            }

            container.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
            buttonCancel.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
        }
    }

    /**
     * Shows the bar with cancel while downloading. Each progress report reapplies that visibility
     * and switches the bar from indeterminate to the reported value. On completion the message's
     * row is rebound wherever it is then.
     */
    private void downloadAudio(final ChatModel model, final FileModel fileModel, final View container) {
        ImageButton buttonPlay = container.findViewById(R.id.btn_message_play);
        ImageButton buttonPause = container.findViewById(R.id.btn_message_pause);
        ImageButton buttonDownload = container.findViewById(R.id.btn_message_download);
        ImageButton buttonCancel = container.findViewById(R.id.btn_message_cancel);
        CircularProgressBar progressBar = container.findViewById(R.id.message_progress_bar);

        //  Download Locally Stored Audio
        File file = FileUtil.getAudioRecordingLocation(mContext, fileModel.getUrl(), fileModel.getName());
        progressBar.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        buttonDownload.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        buttonPause.setVisibility(View.GONE);

        // Any terminal state, success or not, rebinds the row found by message id, and
        // addAudioSource then picks play, retry or download from the new state.
        addDownloadWorker(model.getId(), fileModel.getUrl(), file.getAbsolutePath(), success -> {
            notifyItemChanged(getItemPositionByMessageId(model.getId()));
        }, (progress, maxProgress) -> {
            progressBar.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonDownload.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);

            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        });

        // Only the cancel button is rewired. A second tap on the row calls downloadAudio again,
        // which reapplies this state while addDownloadWorker skips queueing because the download
        // is unfinished.
        buttonCancel.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(model.getId()), mContext));
    }

    /**
     * Shows only the play button. No player is created until the first tap, so binding a row never
     * opens the audio file.
     */
    private void loadAudio(final ItemHolder holder, final ChatModel model, final FileModel fileModel, final View container) {
        ImageButton buttonPlay = container.findViewById(R.id.btn_message_play);
        ImageButton buttonPause = container.findViewById(R.id.btn_message_pause);
        ImageButton buttonDownload = container.findViewById(R.id.btn_message_download);
        ImageButton buttonCancel = container.findViewById(R.id.btn_message_cancel);
        CircularProgressBar progressBar = container.findViewById(R.id.message_progress_bar);

        progressBar.setVisibility(View.GONE);
        buttonPause.setVisibility(View.GONE);
        buttonDownload.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.VISIBLE);
        buttonPlay.setOnClickListener(view -> playAudio(holder, model, fileModel, container));
    }

    /**
     * Builds a new AudioWife on the local file and starts it. The player is bound to this row's
     * play, pause and direction-matched seek bar, and stored both on the adapter and on the holder
     * so onDisappear can recognise it. cancelPlayback runs first, so starting one message stops
     * any other this adapter was playing.
     */
    private void playAudio(final ItemHolder holder, final ChatModel model, final FileModel fileModel, final View container) {
        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        ImageButton buttonPlay = container.findViewById(R.id.btn_message_play);
        ImageButton buttonPause = container.findViewById(R.id.btn_message_pause);
        SeekBar seekbarMessage = isIncoming ? container.findViewById(R.id.message_seekbar) : container.findViewById(R.id.message_seekbar_primary);

        //  Play Locally Stored Audio
        File file = FileUtil.getAudioRecordingLocation(mContext, fileModel.getUrl(), fileModel.getName());
        cancelPlayback();

        audioWife = new AudioWife().init(mContext, Uri.fromFile(file))
                .setPlayView(buttonPlay)
                .setPauseView(buttonPause)
                .setSeekBar(seekbarMessage)
                .addOnDestroyListener((view) -> {
                    // When the player is destroyed, the play button is rewired to build a fresh
                    // player for this row on the next tap.
                    buttonPlay.setOnClickListener(v -> playAudio(holder, model, fileModel, container));
                });
        audioWife.play();

        holder.audioWife = audioWife;
    }

    /**
     * Destroys the current player and clears the field. It does nothing when no player is active.
     * It is public so code outside the adapter can stop playback as well.
     */
    public void cancelPlayback() {
        if (audioWife != null) {
            audioWife.destroy();
            audioWife = null;
        }
    }

    /**
     * Document row states. The extension is taken from the file name, and a thumbnail is shown
     * when one loads. When completed, a running download shows an indeterminate bar with cancel.
     * Otherwise an existing file opens on tap via DOCUMENT, or a download button is shown. When
     * not completed, progress is shown; cancel shows while work under the message id is
     * unfinished, hides otherwise, and never appears on incoming rows.
     */
    private void addDocumentSource(final ChatModel model, final FileModel fileModel, final ItemHolder holder) {
        // Default tap action: report DOCUMENT. The error state and the state with an existing
        // local file use it.
        View.OnClickListener onClickListener = view -> callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.DOCUMENT);

        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        View container = layoutInflater.inflate(R.layout.type_common_document_message, null);
        holder.messageBody.addView(container);

        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        ImageView imageThumbnail = container.findViewById(R.id.image_thumbnail);
        ImageView imageDocument = container.findViewById(R.id.image_document_icon);
        TextView textExtension = container.findViewById(R.id.text_message_extension);
        TextView textFilename = container.findViewById(R.id.text_message_filename);
        ImageButton buttonDownload = container.findViewById(R.id.btn_message_download);
        ImageView imageError = container.findViewById(R.id.image_error);
        ImageButton buttonCancel = container.findViewById(R.id.btn_message_cancel);
        CircularProgressBar progressBar = container.findViewById(R.id.message_progress_bar);

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        File file = FileUtil.getDocumentLocation(mContext, fileModel.getUrl(), fileModel.getName());

        String messageId = model.getId();
        WorkInfo workInfo = WorkManagerHelper.getWorkInfoByTag(messageId, mContext);
        WorkInfo downloadWorkInfo = WorkManagerHelper.getWorkInfoByTag(getDownloadWorkerTag(messageId), mContext);

        // The extension is the text after the last dot of the name. For example,
        // "report.final.pdf" shows "pdf", and a name with no dot shows empty text.
        textExtension.setText(FilenameUtils.getExtension(fileModel.getName()));
        textFilename.setText(fileModel.getName());

        //  Load thumbnails if exists
        if (!TextUtils.isEmpty(fileModel.getThumbnail())) {
            imageThumbnail.setVisibility(View.VISIBLE);
            // Glide is given the application context. On a failed load the thumbnail is hidden,
            // and returning false leaves Glide's own failure handling in place.
            Glide.with(mContext.getApplicationContext())
                    .load(fileModel.getThumbnail())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageThumbnail.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageThumbnail);
        }

        // Error rows show the error icon with the white document icon, bounce on touch, report
        // DOCUMENT on tap and return early.
        if (model.isError()) {
            progressBar.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);

            imageError.setVisibility(View.VISIBLE);
            imageDocument.setImageResource(R.drawable.ic_document_white_24dp);

            BounceView.addAnimTo(container);

            container.setOnClickListener(onClickListener);
            return;
        } else if (fileModel.getCompleted() != 1 && !isIncoming && workInfo == null && !model.isError()) {
            messageDatabase.updateField(model.getRuid(), messageId, "error", true);
            messageDatabase.deleteReceieverMessage(model.getRuid(), messageId);
        }

        if (isIncoming) {
            imageDocument.setImageResource(R.drawable.ic_document_primary_24dp);
            textFilename.setTextColor(mResources.getColor(R.color.colorPrimaryDark));
            textExtension.setTextColor(mResources.getColor(R.color.white));
            buttonDownload.setImageResource(R.drawable.ic_get_app_primary_24dp);
            buttonCancel.setImageResource(R.drawable.ic_close_primary_24dp);
            progressBar.setForegroundStrokeColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        }

        // The progress is reset to zero and all three controls hidden before the download
        // branches, so only the chosen state's controls end up visible.
        if (fileModel.getCompleted() == 1) {
            progressBar.setProgress(0);

            progressBar.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);

            if (!isWorkFinished(downloadWorkInfo)) {
                buttonCancel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);

                buttonCancel.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));
                container.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(messageId), mContext));
            } else {
                if (file.exists()) {
                    container.setOnClickListener(onClickListener);
                } else {
                    buttonDownload.setVisibility(View.VISIBLE);
                    View.OnClickListener downloadOnClickListener = v -> downloadDocument(model, fileModel, holder, container);
                    container.setOnClickListener(downloadOnClickListener);
                    buttonDownload.setOnClickListener(downloadOnClickListener);
                }
            }
        } else {
            buttonDownload.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // isWorkFinished also returns true when no work exists under the message id. The ring
            // then spins indeterminately with no cancel button.
            if (isWorkFinished(workInfo)) {
                buttonCancel.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
            } else {
                buttonCancel.setVisibility(View.VISIBLE);

                if (model.getProgress() > 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(model.getProgress());
                } else {
                    progressBar.setIndeterminate(true);
                }
            }

            if (isIncoming) {
                buttonCancel.setVisibility(View.GONE);
            }

            // These listeners are set even when cancel is hidden, so on incoming rows a tap on the
            // container still cancels work under the message id.
            buttonCancel.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
            container.setOnClickListener(view -> WorkManagerHelper.cancelTaskByTag(messageId, mContext));
        }
    }

    /**
     * If the file appeared since the row was bound, it is opened through the DOCUMENT report
     * instead of downloading again. Otherwise the ring spins until the first progress report
     * switches it to a value.
     */
    private void downloadDocument(ChatModel model, final FileModel fileModel, final ItemHolder holder, final View container) {
        File file = FileUtil.getDocumentLocation(mContext, fileModel.getUrl(), fileModel.getName());

        if (file.exists())
            callOnMessageItemClickListener(model, container, holder.getAdapterPosition(), ClickType.DOCUMENT);
        else {
            ImageButton buttonDownload = container.findViewById(R.id.btn_message_download);
            ImageButton buttonCancel = container.findViewById(R.id.btn_message_cancel);
            CircularProgressBar progressBar = container.findViewById(R.id.message_progress_bar);

            buttonDownload.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);

            // Completion rebinds the holder's current adapter position, not the position found by
            // message id as the image, video and audio downloads do.
            addDownloadWorker(model.getId(), fileModel.getUrl(), file.getAbsolutePath(), success -> {
                notifyItemChanged(holder.getAdapterPosition());
            }, (progress, maxProgress) -> {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            });

            // Cancelling hides the button and leaves the ring spinning. The worker's CANCELLED
            // state then reaches the success callback above, which rebinds the row.
            buttonCancel.setOnClickListener(view -> {
                WorkManagerHelper.cancelTaskByTag(getDownloadWorkerTag(model.getId()), mContext);
                buttonCancel.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
            });
        }
    }

    /**
     * Map rows show a map image for the coordinates with a location placeholder. The caption is
     * the address when present, otherwise the formatted latitude and longitude. A tap anywhere in
     * the body reports MAP; renderContentRows clears that listener on the next bind.
     */
    private void addMapSource(final ChatModel model, final MapModel mapModel, final ItemHolder holder) {
        View container = layoutInflater.inflate(R.layout.type_common_map_message, null);
        holder.messageBody.addView(container);

        boolean isIncoming = SoulDatabase.isIncomingMessage(model);
        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        RoundKornerRelativeLayout layoutMessageContainer = container.findViewById(R.id.container);
        AppCompatImageView imageMessage = container.findViewById(R.id.image_message);
        AppCompatTextView textCoordinates = container.findViewById(R.id.text_coordinates);

        holder.messageBody.setOnClickListener(view ->
                callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.MAP));

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        if (isIncoming) {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_LEFT);
        } else {
            layoutMessageContainer.setCornerRadius(0, CornerType.TOP_RIGHT);
        }

        String imageUrl = FileUtil.getMapImage(mContext, mapModel.getLatitude(), mapModel.getLongitude());
        FileUtil.loadGlideImage(mContext, imageUrl, R.drawable.ic_location_on_black_24dp, imageMessage, null);
        textCoordinates.setText(!TextUtils.isEmpty(mapModel.getAddress()) ?
                mapModel.getAddress() : String.format(mContext.getString(R.string.txt_lat_long), mapModel.getLatitude(), mapModel.getLongitude()));
    }

    /**
     * Contact rows show the contact's name and photo, with a per-direction text colour and add
     * icon. A tap anywhere in the body reports CONTACT.
     */
    private void addContactSource(final ChatModel model, final ContactModel contactModel, final ItemHolder holder) {
        View container = layoutInflater.inflate(R.layout.type_common_contact_message, null);
        holder.messageBody.addView(container);

        boolean isIncoming = SoulDatabase.isIncomingMessage(model);

        RoundKornerRelativeLayout textContainer = container.findViewById(R.id.text_container);
        CircleImageView image = container.findViewById(R.id.image_contact);
        AppCompatTextView textName = container.findViewById(R.id.text_contact_name);
        AppCompatImageButton buttonAdd = container.findViewById(R.id.btn_add);

        if (SoulDatabase.hasRepliedChatModel(model)) {
            addRepliedChatModel(model, textContainer, holder);
        }

        if (isIncoming) {
            textName.setTextColor(mResources.getColor(R.color.colorPrimaryDark));
            buttonAdd.setImageResource(R.drawable.ic_person_add_black_24dp);
        } else {
            textName.setTextColor(mResources.getColor(R.color.white));
            buttonAdd.setImageResource(R.drawable.ic_person_add_white_24dp);
        }

        // The photo is Base64 text decoded with DEFAULT flags. Malformed input shows the default
        // picture.
        if (!TextUtils.isEmpty(contactModel.getPhoto())) {
            try {
                FileUtil.loadGlideImage(mContext, Base64.decode(contactModel.getPhoto(), Base64.DEFAULT), image);
            } catch (IllegalArgumentException e) {
                image.setImageResource(R.drawable.no_picture);
            }
        } else {
            image.setImageResource(R.drawable.no_picture);
        }

        holder.messageBody.setOnClickListener(view ->
                callOnMessageItemClickListener(model, view, holder.getAdapterPosition(), ClickType.CONTACT));

        textName.setText(contactModel.getName());
    }

    /**
     * Keeps download work apart from the work tagged with the bare message id. For example,
     * message "abc" downloads under "file_abc".
     */
    private String getDownloadWorkerTag(String messageId) {
        return "file_" + messageId;
    }

    private boolean isWorkFinished(WorkInfo workInfo) {
        // A null WorkInfo counts as finished: no recorded work means nothing is running.
        return workInfo == null || workInfo.getState().isFinished();
    }

    /**
     * Queues one DownloadWorker for the URL and target path, tagged with the download tag for key.
     * If work with that tag exists and is unfinished, it returns at once and neither callback is
     * attached. Otherwise it watches the new request until it succeeds, fails or is cancelled. It
     * then calls successCallback with true or false and removes its observer.
     */
    private void addDownloadWorker(String key, String url, String filePath, SuccessCallback<Boolean> successCallback, ProgressCallback progressCallback) {
        String uniqueName = getDownloadWorkerTag(key);
        WorkInfo work = WorkManagerHelper.getWorkInfoByTag(uniqueName, mContext);

        //  If alredy running, then no need for restarting
        if (work != null && !work.getState().isFinished()) {
            return;
        }

        Data.Builder builder = new Data.Builder();
        // The worker reads these two input keys for the source URL and the destination file path.
        builder.putString("KEY_DOWNLOAD_URL", url);
        builder.putString("KEY_FILE_PATH", filePath);

        WorkManager workManager = WorkManager.getInstance(mContext.getApplicationContext());

        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(DownloadWorker.class)
                .setInputData(builder.build())
                .addTag(uniqueName)
                .build();

        workManager.enqueue(request);
        // observeForever attaches without any lifecycle owner. The observer therefore stays
        // active, and keeps calling back into these views, until it removes itself on a terminal
        // state.
        workManager.getWorkInfoByIdLiveData(request.getId())
                .observeForever(new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                if (successCallback != null)
                                    successCallback.success(true);

                                // Removal is looked up by request id, so it targets the LiveData
                                // this observer was registered on.
                                workManager.getWorkInfoByIdLiveData(request.getId()).removeObserver(this);
                            } else if (workInfo.getState() == WorkInfo.State.FAILED || workInfo.getState() == WorkInfo.State.CANCELLED) {
                                if (successCallback != null)
                                    successCallback.success(false);

                                workManager.getWorkInfoByIdLiveData(request.getId()).removeObserver(this);
                            }

                            //  Progressbar
                            if (progressCallback != null) {
                                // Progress is forwarded only in the RUNNING state, read from
                                // "DATA_PROGRESS" with 0 as the default, and -1L is passed as the
                                // maximum.
                                if (workInfo.getState() == WorkInfo.State.RUNNING) {
                                    int progress = workInfo.getProgress().getInt("DATA_PROGRESS", 0);
                                    progressCallback.onProgress(progress, -1L);
                                }
                            }
                        }
                    }
                });
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from mContext rather than the parent, so setContext must already have
        // run.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view;
        if (viewType == INCOMING_MESSAGE) {
            view = inflater.inflate(R.layout.layout_incoming_message, parent, false);
        } else {
            view = inflater.inflate(R.layout.layout_outgoing_message, parent, false);
        }
        return new ItemHolder(view);
    }

    @Override
    public ChatModel getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id is turned into text and parsed as a long, so any value that is not a
        // plain integer throws NumberFormatException. RecyclerView only asks for ids when stable
        // ids are enabled.
        return Long.parseLong(getItem(position).getMessageId() + "");
    }

    @Override
    public int getItemViewType(int position) {
        // Direction picks the view type, so incoming and outgoing rows are never recycled into
        // each other's layout.
        return SoulDatabase.isIncomingMessage(getItem(position)) ? INCOMING_MESSAGE : OUTGOING_MESSAGE;
    }

    /**
     * Returns this for chaining. Passing null switches click reporting off.
     */
    public MessagesFirebaseAdapter setOnMessageItemClickListener(OnMessageItemClickListener onMessageItemClickListener) {
        this.onMessageItemClickListener = onMessageItemClickListener;
        return this;
    }

    private void callOnMessageItemClickListener(ChatModel model, View view, int position, ClickType clickType) {
        if (onMessageItemClickListener != null)
            onMessageItemClickListener.onItemClick(model, view, position, clickType);
    }

    /**
     * The return value tells the view whether the long press was consumed: true only when a
     * listener received it.
     */
    private boolean callOnMessageItemLongClickListener(final ChatModel model, final View view, int position, ClickType clickType) {
        if (onMessageItemClickListener != null) {
            onMessageItemClickListener.onItemLongClick(model, view, position, clickType);
            return true;
        }
        return false;
    }

    /**
     * Returns the zero-based index of the first snapshot whose id equals messageId, and -1 when
     * none does. Every snapshot's getId must be non-null.
     */
    public int getItemPositionByMessageId(String messageId) {
        // The counter starts at -1 and is incremented before each comparison, so a match on the
        // first snapshot returns 0.
        int position = -1;
        for (ChatModel chatModel : getSnapshots()) {
            position++;
            if (chatModel.getId().equals(messageId))
                return position;
        }

        return -1;
    }

    /**
     * Holds the row-level views found once per inflated row. Content views inside messageBody are
     * rebuilt on every bind. The row's own tap and long-tap listeners report MESSAGE using
     * whichever chatModel is bound at tap time.
     */
    class ItemHolder extends LifecycleViewHolder {
        TextView textMessageTimeHeader, textMessageTime;
        View wrap, messageSpacer;
        RoundKornerLinearLayout messageBody;
        ImageView imageMessageStatus;
        /**
         * The player last started from this row by playAudio. The adapter may have replaced it
         * with one from another row since.
         */
        AudioWife audioWife;

        ChatModel chatModel;

        ItemHolder(View view) {
            super(view);
            this.wrap = view;
            this.textMessageTimeHeader = view.findViewById(R.id.text_message_time_header);
            this.messageSpacer = view.findViewById(R.id.message_spacer);
            this.messageBody = view.findViewById(R.id.message_body);
            this.imageMessageStatus = view.findViewById(R.id.image_message_status);
            this.textMessageTime = view.findViewById(R.id.text_message_time);
            this.wrap.setOnClickListener(v ->
                    callOnMessageItemClickListener(chatModel, this.wrap, getAdapterPosition(), ClickType.MESSAGE));
            this.wrap.setOnLongClickListener(v ->
                    callOnMessageItemLongClickListener(chatModel, this.wrap, getAdapterPosition(), ClickType.MESSAGE));
        }

        /**
         * When a row whose player is still the adapter's current one leaves the screen, that
         * player is destroyed.
         */
        @Override
        public void onDisappear() {
            super.onDisappear();
            // Identity is compared so that leaving the screen stops playback only when this row's
            // player is still the current one, not when another row has taken over.
            if (audioWife != null && audioWife == MessagesFirebaseAdapter.this.audioWife) {
                cancelPlayback();
                audioWife = null;
            }
        }
    }

    /**
     * Receives every tap and long tap from rows, with the message, the tapped view, the holder's
     * adapter position at the time and which part was used.
     */
    public interface OnMessageItemClickListener {
        void onItemClick(ChatModel model, View view, int position, ClickType clickType);

        void onItemLongClick(ChatModel model, View view, int position, ClickType clickType);
    }
}
