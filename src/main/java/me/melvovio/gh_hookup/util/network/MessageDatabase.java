/*
 * Stores and syncs chat messages in a Firebase Realtime Database tree under "messages", keyed by
 * owner uid, then peer uid, then message id, with each sent message written twice: under the
 * sender and under the receiver. Most send methods build a ChatModel, get an id from
 * SoulDatabase.getMessageReferenceId, write both copies and then ask PushyAPI to notify the
 * receiver's topic. File sends instead enqueue an UploadWorker job through WorkManager, carrying
 * the file path, ids and an optional JSON reply. Delivery, seen, field-update and removal methods
 * act on both copies, some only after a single read confirms the node exists. Several methods read
 * the current uid from Client.getUid() and return silently when it is null.
 */
package me.melvovio.gh_hookup.util.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.melvovio.gh_hookup.listener.DatabaseResponseCallback;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.services.workers.PushyAPI;
import me.melvovio.gh_hookup.services.workers.UploadWorker;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.StatusModel;

public class MessageDatabase {

    /**
     * Static, so every MessageDatabase instance shares this one map from string keys to Firebase
     * upload tasks.
     */
    public static Map<String, UploadTask> uploadTaskRuntime = new HashMap<>();

    private final DatabaseReference rootReference;
    private Context mContext;
    private final StorageReference storageReference;
    private UserDatabase userDatabase;

    /**
     * Each instance resolves its own "messages" database and storage references and its own
     * UserDatabase, which supplies the current uid used in every path below.
     */
    public MessageDatabase(Context context){
        this.mContext = context;
        rootReference = Client.getDatabaseReference(mContext, "messages");
        storageReference = Client.getStorageReference(mContext, "messages");
        userDatabase = new UserDatabase(context);
        // keepSynced(true) makes the Firebase client keep the whole "messages" subtree cached and
        // up to date even when no listener is attached.
        rootReference.keepSynced(true);
    }

    public DatabaseReference getRootReference() {
        return rootReference;
    }

    public StorageReference getStorageReference() {
        return storageReference;
    }

    private ChatModel createChatModel(String receiverId, String text, ChatModel reply){
        // The sender name is left out while the current user's profile is not loaded yet.
        return new ChatModel(userDatabase.getUid(), receiverId, text, reply,
                                UserDatabase.userLoaded == null ? null : UserDatabase.userLoaded.getName());
    }

    public ChatModel createFileModel(String receiverId, FileModel fileModel, ChatModel reply){
        return new ChatModel(userDatabase.getUid(), receiverId, fileModel, reply);
    }

    private ChatModel createMapModel(String receiverId, MapModel mapModel, ChatModel reply){
        return new ChatModel(userDatabase.getUid(), receiverId, mapModel, reply);
    }

    private ChatModel createLinkModel(String receiverId, LinkModel linkModel, String text, ChatModel reply){
        return new ChatModel(userDatabase.getUid(), receiverId, linkModel, text, reply);
    }

    private ChatModel createContactModel(String receiverId, ContactModel contactModel, ChatModel reply){
        return new ChatModel(userDatabase.getUid(), receiverId, contactModel, reply);
    }

    private ChatModel createStatusModel(String receiverId, StatusModel statusModel, String text){
        return new ChatModel(userDatabase.getUid(), receiverId, statusModel, text);
    }


    public void sendMessage(String receiverId, String text, ChatModel reply){
        send(receiverId, createChatModel(receiverId, text, reply));
    }

    public void sendLinkModel(String receiverId, LinkModel linkModel, String text, ChatModel reply){
        send(receiverId, createLinkModel(receiverId, linkModel, text, reply));
    }

    /**
     * A null or empty type becomes "SOUL_FILE_TYPE_UNKNOWN" before the upload job is queued, and
     * the message id is allocated later by sendFileFirebase.
     */
    public void sendFile(String receiverId, File file, String chatFileType, ChatModel reply){
        sendFileFirebase(receiverId, file,
                TextUtils.isEmpty(chatFileType)? "SOUL_FILE_TYPE_UNKNOWN": chatFileType, reply);
    }

    public void sendFile(String receiverId, File file, String chatFileType, String text, ChatModel reply){
        sendFileFirebase(receiverId, file,
                TextUtils.isEmpty(chatFileType)? "SOUL_FILE_TYPE_UNKNOWN": chatFileType, text, reply);
    }

    /**
     * A null messageId falls through to the overload that allocates a new id. Otherwise the given
     * id is reused and the message text is passed as null.
     */
    public void sendFile(String receiverId, String messageId, File file, String chatFileType, ChatModel reply){
        if(messageId == null) sendFile(receiverId, file, chatFileType, reply);
        else sendFileFirebase(receiverId, messageId, file,
                    TextUtils.isEmpty(chatFileType)? "SOUL_FILE_TYPE_UNKNOWN": chatFileType, null, reply);
    }

    public void sendFileModel(String receiverId, FileModel fileModel, ChatModel reply){
        send(receiverId, createFileModel(receiverId, fileModel, reply));
    }

    public void sendContact(String receiverId, ContactModel contactModel, ChatModel reply){
        send(receiverId, createContactModel(receiverId, contactModel, reply));
    }

    public void sendStatus(String receiverId, StatusModel statusModel, String text){
        send(receiverId, createStatusModel(receiverId, statusModel, text));
    }

    public void sendMap(String receiverId, MapModel mapModel, ChatModel reply){
        send(receiverId, createMapModel(receiverId, mapModel, reply));
    }

    /**
     * If no id can be obtained, nothing is written and no push is sent.
     */
    private void send(String receiverId, ChatModel chat){
        String messageId = SoulDatabase.getMessageReferenceId(receiverId, rootReference);
        if(messageId == null) return;
        send(receiverId, messageId, chat);
    }

    // Writes the message to the sender's node and a copy to the receiver's node.
    public void send(String receiverId, String messageId, ChatModel chat){
        // The id is set before either write, so both copies and the push payload carry the same
        // message id.
        chat.setId(messageId);
        rootReference.child(userDatabase.getUid()).child(receiverId).child(messageId).setValue(chat);
        // The receiver copy is a clone, so setting its ruid to the sender's uid leaves the
        // sender's chat, which is later handed to the push, unchanged.
        ChatModel receiverChat = chat.cloneModel();
        receiverChat.setRuid(userDatabase.getUid());
        rootReference.child(receiverId).child(userDatabase.getUid()).child(messageId).setValue(receiverChat);
        // The setValue calls are asynchronous, so the push request is issued without waiting for
        // either write to be confirmed.
        pushMessageToBackend(receiverId, chat);
    }


    public void removeMessage(String receiverId, String messageId) {
        // The current user's own copy is removed whenever it exists and parses as a ChatModel,
        // with no check on author or age.
        removeMessage(userDatabase.getUid(), receiverId, messageId, (dataSnapshot, dataModel) ->
                dataSnapshot.getRef().removeValue());
        // Remove the receiver's copy only if this user sent it within the last hour.
        removeMessage(receiverId, userDatabase.getUid(), messageId, (dataSnapshot, dataModel) -> {
            // The receiver's copy is left alone when it was written by the other user.
            if(!dataModel.getUid().equals(userDatabase.getUid())) return;
            long dataModelTime = dataModel.getTimeStamp();
            long currentTime = new Date().getTime();
            // Elapsed milliseconds are truncated to whole seconds. A gap of 3,600,999 ms gives
            // 3600, which is not above 3600, so the copy is still removed; 3,601,000 ms gives 3601
            // and the copy is kept.
            if((currentTime - dataModelTime)/1000 > 3600) return;
            dataSnapshot.getRef().removeValue();
        });
    }

    /**
     * Both copies are deleted directly, without reading them and without the author or one-hour
     * checks of removeMessage.
     */
    public void forceRemoveMessage(String receiverId, String messageId) {
        rootReference.child(userDatabase.getUid()).child(receiverId).child(messageId).removeValue();
        rootReference.child(receiverId).child(userDatabase.getUid()).child(messageId).removeValue();
    }

    /**
     * Reads the node once. The callback runs only when the node exists and converts to a non-null
     * ChatModel, so missing or unreadable messages are ignored.
     */
    private void removeMessage(String ownerId, String peerId, String messageId, DatabaseResponseCallback<ChatModel> databaseResponseCallback) {
        rootReference.child(ownerId).child(peerId).child(messageId).addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()) return;
                ChatModel dataModel = dataSnapshot.getValue(ChatModel.class);
                if(dataModel == null) return;
                databaseResponseCallback.success(dataSnapshot, dataModel);
            }
        });
    }

    /**
     * Allocates an id for a file message without text. A null id stops the send before any work is
     * queued.
     */
    private void sendFileFirebase(String receiverId, File path, String type, ChatModel reply){
        String messageReferenceId = SoulDatabase.getMessageReferenceId(receiverId, rootReference);
        if(messageReferenceId == null) return;
        sendFileFirebase(receiverId, messageReferenceId, path, type, null, reply);
    }

    /**
     * Same as the overload above, but carries the caption text to the upload job.
     */
    private void sendFileFirebase(String receiverId, File path, String type, String message, ChatModel reply){
        String messageReferenceId = SoulDatabase.getMessageReferenceId(receiverId, rootReference);
        if(messageReferenceId == null) return;
        sendFileFirebase(receiverId, messageReferenceId, path, type, message, reply);
    }

    private void sendFileFirebase(String receiverKey, String messageReferenceId, File path,
                                  String type, String message, ChatModel reply){
        if (messageReferenceId == null) return;
        // Builds the input keys the upload job receives. The absolute path is stored rather than
        // the File, because WorkManager Data holds only primitives, strings and arrays of them.
        Data.Builder builder =
                new Data.Builder()
                        .putString("KEY_RECEIVER_ID", receiverKey)
                        .putString("KEY_MESSAGE_REFERENCE_ID", messageReferenceId)
                        .putString("KEY_MESSAGE_TEXT", message)
                        .putString("KEY_FILE_PATH", path.getAbsolutePath())
                        .putString("KEY_MIME_TYPE", type);
        // The reply is stored as a Gson JSON string for the same reason, and the key is left out
        // entirely when there is no reply.
        if(reply != null)
            builder.putString("SOUL_DATA_TYPE_CHAT", new Gson().toJson(reply));
        // Tagging the request with the message id lets WorkManager look up or cancel the upload by
        // that id.
        OneTimeWorkRequest uploadFile =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setInputData(builder.build())
                        .addTag(messageReferenceId)
                        .build();
        WorkManager.getInstance(mContext.getApplicationContext()).enqueue(uploadFile);
    }

    /**
     * A null or empty receiverId attaches to the current user's node. Any other value attaches to
     * that user's top-level node, which holds all of that user's conversations.
     */
    public void addMessageListChildEventListener(String receiverId, ChildEventListener childEventListener){
        String userId = TextUtils.isEmpty(receiverId)? userDatabase.getUid(): receiverId;
        rootReference.child(userId).addChildEventListener(childEventListener);
    }

    /**
     * To detach, callers must pass the same receiverId and the same listener instance that were
     * used to attach.
     */
    public void removeMessageListChildEventListener(String receiverId, ChildEventListener childEventListener){
        String userId = TextUtils.isEmpty(receiverId)? userDatabase.getUid(): receiverId;
        rootReference.child(userId).removeEventListener(childEventListener);
    }

    public void setMessageDelivered(String receiverId, String messageId){
        String loggedInId = Client.getUid();
        // The time is taken once, so both copies receive the same delivered timestamp.
        long currentTime = new Date().getTime();

        if(loggedInId == null) return;

        // The timestamp is overwritten only when the field already exists. A message that lacks
        // deliveredTimestamp never gains one here.
        rootReference.child(loggedInId).child(receiverId).child(messageId).child("deliveredTimestamp").addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    dataSnapshot.getRef().setValue(currentTime);
                }
            }
        });
        rootReference.child(receiverId).child(loggedInId).child(messageId).child("deliveredTimestamp").addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    dataSnapshot.getRef().setValue(currentTime);
                }
            }
        });
    }

    /**
     * Both copies get the same seen time, and as with delivery only an existing seenTimestamp
     * field is overwritten.
     */
    public void setMessageSeen(String receiverId, String messageId, long messageTime){
        String loggedInId = Client.getUid();
        long currentTime = new Date().getTime();

        if(loggedInId == null) return;

        // A messageTime of 0, a negative value or a time after now also marks the message
        // delivered. For example, messageTime 0 triggers setMessageDelivered, whose own clock
        // reading may differ by a few milliseconds from currentTime.
        if(messageTime <= 0 || messageTime > currentTime)
            setMessageDelivered(receiverId, messageId);

        rootReference.child(loggedInId).child(receiverId).child(messageId).child("seenTimestamp").addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    dataSnapshot.getRef().setValue(currentTime);
                }

            }
        });
        rootReference.child(receiverId).child(loggedInId).child(messageId).child("seenTimestamp").addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    dataSnapshot.getRef().setValue(currentTime);
                }

            }
        });
    }

    /**
     * Removes the entire conversation with receiverId from both users' trees, not a single
     * message.
     */
    public void deleteMessage(String receiverId) {
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;

        rootReference.child(loggedInId).child(receiverId).removeValue();
        rootReference.child(receiverId).child(loggedInId).removeValue();
    }

    /**
     * Removes only the receiver's copy, so the current user's own copy stays.
     */
    public void deleteReceieverMessage(String receiverId, String messageId) {
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;
        rootReference.child(receiverId).child(loggedInId).child(messageId).removeValue();
    }

    public void updateField(String receiverId, String messageId, String field, Object fieldValue){
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;

        // The own copy is written unconditionally, so a missing message node would be created
        // containing only this field.
        rootReference.child(loggedInId).child(receiverId).child(messageId).child(field).setValue(fieldValue);

        // The receiver's copy is updated only if it still exists, so a copy already removed on
        // that side is not recreated as a partial record.
        rootReference.child(receiverId).child(loggedInId).child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                    dataSnapshot.getRef().child(field).setValue(fieldValue);
            }

            // Read failures are ignored, so the receiver's copy may stay out of date without any
            // signal.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Same effect as forceRemoveMessage, but the uid comes from Client.getUid() and a null uid
     * skips both deletes.
     */
    public void deleteMessageItem(String receiverId, String messageId) {
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;

        rootReference.child(loggedInId).child(receiverId).child(messageId).removeValue();
        rootReference.child(receiverId).child(loggedInId).child(messageId).removeValue();
    }

    public void deleteMessageItem(String receiverId, ChatModel chatModel) {
        // Incoming messages are deleted only from the current user's tree. Outgoing ones are also
        // deleted from the receiver's tree.
        boolean incoming = SoulDatabase.isIncomingMessage(chatModel);
        rootReference.child(userDatabase.getUid()).child(receiverId).child(chatModel.getId()).removeValue();
        if(!incoming) rootReference.child(receiverId).child(userDatabase.getUid()).child(chatModel.getId()).removeValue();
    }

    /**
     * Listens on the whole message tree of the logged-in user and does nothing when no user is
     * logged in. removeParentEventListeners needs the same listener instance.
     */
    public void addParentEventListeners(ChildEventListener childEventListener){
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;

        rootReference.child(loggedInId).addChildEventListener(childEventListener);
    }

    public void removeParentEventListeners(ChildEventListener childEventListener){
        String loggedInId = Client.getUid();
        if(loggedInId == null) return;

        rootReference.child(loggedInId).removeEventListener(childEventListener);
    }

    private void pushMessageToBackend(String receiverUserId, ChatModel chatModel){
        // No push is sent for error messages, or for file messages whose completed flag is not 1.
        if(chatModel.isError()) return;
        if(SoulDatabase.hasFileModel(chatModel) && chatModel.getFileModel().getCompleted() != 1)
            return;
        Map contentMap = new HashMap<>();
        // The "receiver_id" key holds the current user's uid, and the name and photo are added
        // only once that user's profile is loaded.
        contentMap.put("receiver_id", userDatabase.getUid());
        if(UserDatabase.userLoaded != null){
            contentMap.put("receiver_name", UserDatabase.userLoaded.getName());
            contentMap.put("receiver_photo", UserDatabase.userLoaded.getPhoto());
        }
        contentMap.put("message_id", chatModel.getId());
        contentMap.put("message", SoulDatabase.getMessageContent(chatModel, true));
        // Only the first matching kind adds a preview. Image thumbnails are added even when empty,
        // while video, contact and link previews require a non-empty value and status previews
        // require type "STATUS_IMAGE".
        if(SoulDatabase.isImageMessage(chatModel)) contentMap.put("image", chatModel.getFileModel().getThumbnail());
        else if(SoulDatabase.isVideoMessage(chatModel)) {
            if(!TextUtils.isEmpty(chatModel.getFileModel().getThumbnail()))
                contentMap.put("image", chatModel.getFileModel().getThumbnail());
        }else if(SoulDatabase.hasMapModel(chatModel)){
            contentMap.put("map", FileUtil.getMapImage(mContext, chatModel.getMapModel().getLatitude(),
                    chatModel.getMapModel().getLongitude()));
        } else if(SoulDatabase.hasContactModel(chatModel) &&
                !TextUtils.isEmpty(chatModel.getContactModel().getPhoto()))
            contentMap.put("contact", chatModel.getContactModel().getPhoto());
        else if(SoulDatabase.hasLinkModel(chatModel) &&
                !TextUtils.isEmpty(chatModel.getLinkModel().getImage()))
            contentMap.put("link", chatModel.getLinkModel().getImage());
        else if(SoulDatabase.hasStatusModel(chatModel) && chatModel.getStatusModel().getType().equals("STATUS_IMAGE"))
            contentMap.put("status", chatModel.getStatusModel().getData());
        // Push to backend to send notification.
        PushyAPI.PushyPushRequest pushyPushRequest = new PushyAPI.PushyPushRequest(contentMap,
                "/topics/" + userDatabase.getTopicId(receiverUserId));
        // The topic is built from the receiver's topic id, so every device subscribed to that
        // topic is the push target.
        PushyAPI.sendPush(mContext, pushyPushRequest);
    }

    /**
     * Reads once all messages between the current user and userId, taken from the current user's
     * copy.
     */
    public void addMessageListSingleEventListener(String userId, ValueEventListener valueEventListener) {
        rootReference.child(userDatabase.getUid()).child(userId).addListenerForSingleValueEvent(valueEventListener);
    }
}
