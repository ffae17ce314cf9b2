package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import me.melvovio.gh_hookup.util.RandomId;

/**
 * The type Chat model.
 */
public class ChatModel implements Parcelable{

    /**
     * The message id.
     */
    private int messageId;

    /**
     * Separate from messageId. It is copied by cloneModel and parceled but never generated here,
     * so it stays null until setId is called.
     */
    private String id;

    /**
     * The Uid.
     */
    private String uid;

    /**
     * The Ruid.
     */
    private String ruid;

    /**
     * The Sender name.
     */
    private String sender_name;

    /**
     * The Message.
     */
    private String message;

    /**
     * The Seen timestamp.
     */
    private long seenTimestamp;

    /**
     * The Delivered timestamp.
     */
    private long deliveredTimestamp;

    /**
     * The Error.
     */
    public boolean isError() {
        return error;
    }

    /**
     * Sets error.
     *
     * @param error the error
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Parcels as an int, 1 for true and 0 for false.
     */
    private boolean error = false;

    /**
     * The Progress.
     */
    private int progress = 0;
    /**
     * The Time stamp.
     */
    private long timeStamp;
    /**
     * The Chat model.
     */
    private ChatModel chatModel;
    /**
     * The Map model.
     */
    private MapModel mapModel;

    /**
     * The Contact model.
     */
    private ContactModel contactModel;
    /**
     * The Status model.
     */
    private StatusModel statusModel;
    /**
     * The Link model.
     */
    private LinkModel linkModel;
    /**
     * The File model.
     */
    private FileModel fileModel;

    /**
     * Instantiates a new Chat model.
     */
    public ChatModel(){
        // Gets a fresh messageId but leaves uid, timestamps and every payload unset. cloneModel
        // overwrites the id right after calling this.
        messageId = generateId();
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param message          the message
     * @param replyMessage     the reply message
     */
    public ChatModel(String uid, String ruid, String message, ChatModel replyMessage){
        // The reply goes through setChatModel, which clears the reply's own reply. Only one level
        // of quoting is kept, and the passed-in model is changed too.
        generateDefaults(uid, ruid);
        setChatModel(replyMessage);
        setMessage(message);
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param message          the message
     * @param replyMessage     the reply message
     * @param sender_name      the sender name
     */
    public ChatModel(String uid, String ruid, String message, ChatModel replyMessage, String sender_name){
        // Everything except the sender name comes from the four-argument text constructor.
        this(uid, ruid, message, replyMessage);
        setSender_name(sender_name);
    }



    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param contactModel     the contact model
     * @param replyMessage     the reply message
     */
    public ChatModel(String uid, String ruid, ContactModel contactModel, ChatModel replyMessage){
        generateDefaults(uid, ruid);
        setChatModel(replyMessage);
        setContactModel(contactModel);
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param fileChatModel    the file chat model
     * @param replyMessage     the reply message
     */
    public ChatModel(String uid, String ruid, FileModel fileChatModel, ChatModel replyMessage){
        generateDefaults(uid, ruid);
        setChatModel(replyMessage);
        setFileModel(fileChatModel);
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param linkModel        the link model
     * @param message          the message
     * @param replyMessage     the reply message
     */
    public ChatModel(String uid, String ruid, LinkModel linkModel, String message, ChatModel replyMessage){
        generateDefaults(uid, ruid);
        setChatModel(replyMessage);
        setMessage(message);
        setLinkModel(linkModel);
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid              the uid
     * @param ruid             the ruid
     * @param mapModel         the map model
     * @param replyMessage     the reply message
     */
    public ChatModel(String uid, String ruid, MapModel mapModel, ChatModel replyMessage){
        generateDefaults(uid, ruid);
        setChatModel(replyMessage);
        setMapModel(mapModel);
    }

    /**
     * Instantiates a new Chat model.
     *
     * @param uid         the uid
     * @param ruid        the ruid
     * @param statusModel the status model
     * @param message     the message
     */
    public ChatModel(String uid, String ruid, StatusModel statusModel, String message){
        // A status message takes no reply, so chatModel stays null here.
        generateDefaults(uid, ruid);
        setMessage(message);
        setStatusModel(statusModel);
    }

    /**
     * Clone model chat model.
     *
     * @return the chat model
     */
    public ChatModel cloneModel(){
        // Shallow copy: the reply and payload models are shared by reference, not copied. The
        // clone takes this messageId in place of its own fresh one. Fields not set below keep the
        // no-argument defaults: deliveredTimestamp 0, error false and sender_name null.
        ChatModel model = new ChatModel();

        model.setMessageId(this.getMessageId());
        model.setId(this.getId());
        model.setUid(this.getUid());
        model.setRuid(this.getRuid());
        model.setMessage(this.getMessage());
        model.setSeenTimestamp(this.getSeenTimestamp());
        model.setTimeStamp(this.getTimeStamp());

        model.setChatModel(this.getChatModel());
        model.setFileModel(this.getFileModel());
        model.setMapModel(this.getMapModel());
        model.setLinkModel(this.getLinkModel());

        model.setProgress(this.getProgress());

        model.setContactModel(this.getContactModel());
        model.setStatusModel(this.getStatusModel());

        return model;

    }

    /**
     * Shared by the payload constructors. It sets a fresh id, zeroes the seen and delivered times
     * and progress, and stamps the creation time in epoch milliseconds from Date.getTime().
     */
    private void generateDefaults(String uid, String ruid){
        // Goes through setMessageId, so the random id also passes through Math.abs.
        setMessageId(generateId());
        setUid(uid);
        setRuid(ruid);
        setSeenTimestamp(0);
        setProgress(0);
        setDeliveredTimestamp(0);
        setTimeStamp(new Date().getTime());
    }

    private int generateId(){
        return RandomId.getID();
    }


    /**
     * Gets message id.
     *
     * @return the message id
     */
    public int getMessageId(){
        return messageId;
    }

    /**
     * Sets message id.
     *
     * @param messageId the message id
     */
    public void setMessageId(int messageId){
        // Stores the absolute value, so a negative id from a caller or a parcel becomes positive,
        // for example -42 becomes 42. Integer.MIN_VALUE has no positive counterpart, and Math.abs
        // returns it unchanged.
        this.messageId = Math.abs(messageId);
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId(){
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(String id){
        this.id = id;
    }

    /**
     * Gets uid.
     *
     * @return the uid
     */
    public String getUid(){
        return uid;
    }

    /**
     * Sets uid.
     *
     * @param uid the uid
     */
    public void setUid(String uid){
        this.uid = uid;
    }

    /**
     * Gets message.
     *
     * @return the message
     */
    public String getMessage(){
        return message;
    }

    /**
     * Sets message.
     *
     * @param message the message
     */
    public void setMessage(String message){
        this.message = message;
    }


    /**
     * Gets time stamp.
     *
     * @return the time stamp
     */
    public long getTimeStamp(){
        return timeStamp;
    }

    /**
     * Sets time stamp.
     *
     * @param timeStamp the time stamp
     */
    public void setTimeStamp(long timeStamp){
        this.timeStamp = timeStamp;
    }

    /**
     * Gets map model.
     *
     * @return the map model
     */
    public MapModel getMapModel(){
        return mapModel;
    }

    /**
     * Sets map model.
     *
     * @param mapModel the map model
     */
    public void setMapModel(MapModel mapModel){
        this.mapModel = mapModel;
    }

    /**
     * Gets ruid.
     *
     * @return the ruid
     */
    public String getRuid(){
        return ruid;
    }

    /**
     * Sets ruid.
     *
     * @param ruid the ruid
     */
    public void setRuid(String ruid){
        this.ruid = ruid;
    }


    /**
     * Gets chat model.
     *
     * @return the chat model
     */
    public ChatModel getChatModel(){
        return chatModel;
    }

    /**
     * Sets chat model.
     *
     * @param chatModel the chat model
     */
    public void setChatModel(ChatModel chatModel){
        // Drops the reply's own reply before attaching it. A chain of replies is cut to one level,
        // so parceling or cloning follows at most one nested model.
        if(chatModel != null) {
            chatModel.chatModel = null;
        }
        this.chatModel = chatModel;
    }


    /**
     * Gets file model.
     *
     * @return the file model
     */
    public FileModel getFileModel(){
        return fileModel;
    }

    /**
     * Sets file model.
     *
     * @param fileModel the file model
     */
    public void setFileModel(FileModel fileModel){
        this.fileModel = fileModel;
    }

    /**
     * Gets contact model.
     *
     * @return the contact model
     */
    public ContactModel getContactModel(){
        return contactModel;
    }

    /**
     * Sets contact model.
     *
     * @param contactModel the contact model
     */
    public void setContactModel(ContactModel contactModel){
        this.contactModel = contactModel;
    }

    /**
     * Gets status model.
     *
     * @return the status model
     */
    public StatusModel getStatusModel(){
        return statusModel;
    }

    /**
     * Sets status model.
     *
     * @param statusModel the status model
     */
    public void setStatusModel(StatusModel statusModel){
        this.statusModel = statusModel;
    }

    /**
     * Gets seen timestamp.
     *
     * @return the seen timestamp
     */
    public long getSeenTimestamp(){
        return seenTimestamp;
    }

    /**
     * Sets seen timestamp.
     *
     * @param seenTimestamp the seen timestamp
     */
    public void setSeenTimestamp(long seenTimestamp){
        this.seenTimestamp = seenTimestamp;
    }

    /**
     * Gets delivered timestamp.
     *
     * @return the delivered timestamp
     */
    public long getDeliveredTimestamp(){
        return deliveredTimestamp;
    }

    /**
     * Sets delivered timestamp.
     *
     * @param deliveredTimestamp the delivered timestamp
     */
    public void setDeliveredTimestamp(long deliveredTimestamp){
        this.deliveredTimestamp = deliveredTimestamp;
    }


    /**
     * Gets progress.
     *
     * @return the progress
     */
    public int getProgress(){
        return progress;
    }

    /**
     * Sets progress.
     *
     * @param progress the progress
     */
    public void setProgress(int progress){
        this.progress = progress;
    }

    /**
     * Gets link model.
     *
     * @return the link model
     */
    public LinkModel getLinkModel(){
        return linkModel;
    }

    /**
     * Sets link model.
     *
     * @param linkModel the link model
     */
    public void setLinkModel(LinkModel linkModel){
        this.linkModel = linkModel;
    }

    @Override
    public String toString(){
        StringBuilder b = new StringBuilder();

        b.append("ChatModel{");
        // Only the payload, text, time and user fields are shown. The ids, reply, status, contact
        // and link models are left out.
        b.append("mapModel=").append(mapModel);
        b.append(", file=").append(fileModel);
        b.append(", timeStamp='").append(timeStamp).append('\'');
        b.append(", message='").append(message).append('\'');
        b.append(", uid=").append(uid);
        b.append(", ruid=").append(ruid);
        b.append('}');

        return b.toString();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * needs the same change on both sides. The reply read back passes through setChatModel again,
     * so it arrives with no nested reply.
     */
    public ChatModel(Parcel parcel){
        setMessageId(parcel.readInt());
        setId(parcel.readString());
        setUid(parcel.readString());
        setRuid(parcel.readString());
        setMessage(parcel.readString());
        setSeenTimestamp(parcel.readLong());
        setDeliveredTimestamp(parcel.readLong());
        // 1 reads as true; any other int reads as false.
        setError(parcel.readInt() == 1);
        setTimeStamp(parcel.readLong());
        // Any nested model may be null. writeParcelable writes a null marker, and readParcelable
        // returns null for it.
        setChatModel(parcel.readParcelable(ChatModel.class.getClassLoader()));
        setFileModel(parcel.readParcelable(FileModel.class.getClassLoader()));
        setMapModel(parcel.readParcelable(MapModel.class.getClassLoader()));
        setLinkModel(parcel.readParcelable(LinkModel.class.getClassLoader()));
        setContactModel(parcel.readParcelable(ContactModel.class.getClassLoader()));
        setStatusModel(parcel.readParcelable(StatusModel.class.getClassLoader()));

    }
    /**
     * The constant CREATOR.
     */
    public static final Creator CREATOR = new Creator(){
        @Override
        public ChatModel createFromParcel(Parcel in){
            return new ChatModel(in);
        }

        @Override
        public ChatModel[] newArray(int size){
            return new ChatModel[size];
        }
    };

    @Override
    public int describeContents(){
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i){

        // This write order is the format read back by ChatModel(Parcel); keep the two lists in
        // step.
        parcel.writeInt(messageId);
        parcel.writeString(id);
        parcel.writeString(uid);
        parcel.writeString(ruid);
        parcel.writeString(message);
        parcel.writeLong(seenTimestamp);
        parcel.writeLong(deliveredTimestamp);
        parcel.writeInt(error ? 1 : 0);
        parcel.writeLong(timeStamp);
        // Nested models are written with the same flags that were passed in.
        parcel.writeParcelable(chatModel, i);
        parcel.writeParcelable(fileModel, i);
        parcel.writeParcelable(mapModel, i);
        parcel.writeParcelable(linkModel, i);
        parcel.writeParcelable(contactModel, i);
        parcel.writeParcelable(statusModel, i);
    }

    /**
     * Gets sender name.
     *
     * @return the sender name
     */
    public String getSender_name(){
        return sender_name;
    }

    /**
     * Sets sender name.
     *
     * @param sender_name the sender name
     */
    public void setSender_name(String sender_name){
        this.sender_name = sender_name;
    }
}
