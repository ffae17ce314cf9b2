/*
 * Wraps Firebase Realtime Database access for user profiles, contacts, block lists and per-user
 * settings, plus Firebase Storage uploads for profile pictures and Pushy device registration. The
 * constructor resolves the "users", "contacts", "blocked_users" and "user_settings" references
 * through Client and may start a one-time load of the signed-in user into the static userLoaded,
 * which is shared by every instance. Almost every operation is asynchronous: it attaches a
 * listener or issues a write and reports back through the passed callbacks or ValueEventListeners.
 * Picture uploads chain Storage upload, download-URL lookup and then a write of the "photo" field
 * through updateField.
 */
package me.melvovio.gh_hookup.util.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.Date;
import java.util.Map;

import me.melvovio.gh_hookup.listener.CompleteCallback;
import me.melvovio.gh_hookup.listener.FailCallback;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.ImageCompression;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.pushy.sdk.Pushy;
import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.exceptions.PushyException;

import needle.Needle;

public class UserDatabase {

    /**
     * Shared across all instances and assigned only inside the constructor's listener, and only
     * when the user node exists, so it stays null until that read completes or if the node is
     * missing.
     */
    public static UserModel userLoaded;

    /**
     * Its application context is what Pushy receives; it is also passed to Client when resolving
     * Storage and the "messages" reference.
     */
    public Context mContext;

    private final DatabaseReference databaseReference;

    /**
     * Entries are laid out as contacts/{owner}/{contact} = true, as written by updateSelfContact.
     */
    private final DatabaseReference contactDatabaseReference;

    /**
     * Entries are laid out as blocked_users/{blocker}/{blocked} = true; a missing key means not
     * blocked.
     */
    private final DatabaseReference blockListDatabaseReference;

    private final DatabaseReference settingsDatabaseReference;

    private FirebaseAuth auth;

    /**
     * Captured once at construction, so getUid and the empty-id fallbacks below keep using this
     * user even if the sign-in state changes later.
     */
    private FirebaseUser user;

    private ImageCompression imageCompression;

    public UserDatabase(Context context, boolean hasLoaded){
        this.mContext =context;
        this.imageCompression =new ImageCompression(context);
        this.databaseReference =Client.getDatabaseReference(context,"users");
        this.contactDatabaseReference =Client.getDatabaseReference(context,"contacts");
        this.blockListDatabaseReference =Client.getDatabaseReference(context,"blocked_users");
        this.settingsDatabaseReference =Client.getDatabaseReference(context,"user_settings");
        // keepSynced makes the client keep these four paths cached locally, so later single-value
        // reads and listeners can be answered from the local copy.
        this.databaseReference.keepSynced(true);
        this.contactDatabaseReference.keepSynced(true);
        this.blockListDatabaseReference.keepSynced(true);
        this.settingsDatabaseReference.keepSynced(true);
        this.auth = Client.getInstance();
        this.user = Client.getCurrentUser();
        // Cache the signed-in user's model once per process
        if(!hasLoaded && (getUid()!=null) && userLoaded== null){
            getUserInfo(getUid(), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // A missing node leaves userLoaded null, so the next instance built with
                    // hasLoaded false tries again.
                    if (snapshot.exists()){
                        userLoaded = snapshot.getValue(UserModel.class);
                    }
                }

                // Cancellation is ignored, leaving userLoaded null and allowing a later retry.
                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    /**
     * Never returns null: a null snapshot, a missing node or a value that deserializes to null all
     * yield a default UserSettingsModel.
     */
    public static UserSettingsModel settingsModel(DataSnapshot snapshot){
        UserSettingsModel settingsModel = snapshot!=null && snapshot.exists()? snapshot.getValue(UserSettingsModel.class) : null;
        return settingsModel ==null? new UserSettingsModel() : settingsModel;
    }

    public UserDatabase(Context context){
        this(context,false);
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    public DatabaseReference getBlockListDatabaseReference() {
        return blockListDatabaseReference;
    }

    public DatabaseReference getSettingsDatabaseReference() {
        return settingsDatabaseReference;
    }

    public DatabaseReference getContactDatabaseReference() {
        return contactDatabaseReference;
    }

    public FirebaseAuth getFirebaseAuth() {
        return auth;
    }

    public FirebaseUser getFirebaseUser() {
        return user;
    }

    /**
     * Null when nobody was signed in at construction time.
     */
    public String getUid (){
        return user!=null? user.getUid() : null;
    }

    /**
     * Replaces the whole users/{id} node with the model, so any child not present in the model is
     * removed. Both callbacks are invoked without null checks, so callers must pass both.
     */
    public void updateUserModel(final UserModel userModel, final SuccessCallback<UserModel> successCallback, final FailCallback failCallback){
        databaseReference.child(userModel.getId())
                .setValue(userModel, (error, ref) -> {
                    if(error==null){
                        successCallback.success(userModel);
                    }else{
                        failCallback.fail(error.toException());
                    }
                });
    }

    /**
     * Reads users/{uid} once; if absent, creates and writes a fresh model, otherwise hands the
     * stored model to successCallback. Both callbacks must be non-null.
     */
    public void addIfNotExists(final FirebaseUser user, final String authTokenProvider, final SuccessCallback<UserModel> successCallback, final FailCallback failCallback){
        if(user == null){
            failCallback.fail(new Exception("User is null"));
            return;
        }

        databaseReference.child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        if (!snapshot.exists()){
                            // The photo URL falls back to "" when the account has none; the
                            // creation time is the current epoch milliseconds.
                            UserModel newUserModel = new UserModel(user.getUid(),user.getDisplayName(),user.getPhotoUrl() !=null? user.getPhotoUrl().toString() :"",user.getEmail(),"","TYPING_NONE",new Date().getTime());
                            newUserModel.setAuthTokenProvider(authTokenProvider);
                            databaseReference.child(user.getUid())
                                    .setValue(newUserModel, (error, ref) -> {
                                        if(error!=null){
                                            failCallback.fail(new Exception(error.getMessage()));
                                            return;
                                        }
                                        successCallback.success(newUserModel);
                                    });
                        }else{
                            successCallback.success(snapshot.getValue(UserModel.class));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        failCallback.fail(new Exception(error.getMessage()));
                    }
                });
    }

    /**
     * A null or empty userId falls back to the current user's uid, which requires a signed-in user
     * at construction, because getFirebaseUser() is dereferenced.
     */
    public void addValueEventListenerForUserId(final String userId, final ValueEventListener valueEventListener){
        String uid = TextUtils.isEmpty(userId)? getFirebaseUser().getUid() : userId;
        databaseReference.child(uid)
                .addValueEventListener(valueEventListener);
    }

    /**
     * To detach, pass the same userId (or the same empty fallback) and the same listener instance
     * used when attaching.
     */
    public void removeValueEventListenerForUserId(final String userId,final ValueEventListener valueEventListener){
        String uid = TextUtils.isEmpty(userId)? getFirebaseUser().getUid() : userId;
        databaseReference.child(uid)
                .removeEventListener(valueEventListener);
    }

    /**
     * Child events arrive for each user node, ordered by the "name" child.
     */
    public void addValueEventListener(final ChildEventListener valueEventListener){
        databaseReference.orderByChild("name")
                .addChildEventListener(valueEventListener);
    }

    public void removeValueEventListener(final ChildEventListener valueEventListener){
        databaseReference.removeEventListener(valueEventListener);
    }

    /**
     * Despite its name, this performs a single read of all users ordered by "name", and the
     * listener fires once.
     */
    public void addValueEventListener(final ValueEventListener valueEventListener){
        databaseReference.orderByChild("name")
                .addListenerForSingleValueEvent(valueEventListener);
    }

    public void removeValueEventListener(final ValueEventListener valueEventListener){
        databaseReference.removeEventListener(valueEventListener);
    }

    /**
     * Stores the current epoch milliseconds rather than a boolean, so "online" holds the time of
     * the last update; an empty userId falls back to the current user.
     */
    public void updateOnlineStatus(final String userId, SuccessCallback<Object> successCallback, FailCallback failCallback, CompleteCallback<Object> completeCallback){
        final String uid = TextUtils.isEmpty(userId)? getFirebaseUser().getUid() : userId;
        updateField(uid,"online", new Date().getTime(), successCallback, failCallback, completeCallback);
    }

    /**
     * Writes users/{userId}/{field}. All three callbacks are optional. On error, fail and complete
     * each receive an Exception carrying the error message. On success, success and complete each
     * receive the written object, so a CompleteCallback has to tell the two cases apart by the
     * type of its argument.
     */
    public void updateField(final String userId, final String field, final Object object, SuccessCallback<Object> successCallback, FailCallback failCallback, CompleteCallback<Object> completeCallback){
        databaseReference.child(userId)
                .child(field)
                .setValue(object, (error, ref) -> {
                    if (error!=null){
                        if(failCallback!=null)
                            failCallback.fail(new Exception(error.getMessage()));
                        if(completeCallback != null)
                            completeCallback.complete(new Exception(error.getMessage()));
                    }else{
                        if(successCallback != null)
                            successCallback.success(object);
                        if(completeCallback!=null)
                            completeCallback.complete(object);
                    }
                });
    }

    /**
     * Reads users/{userId} once; the listener is not kept attached.
     */
    public void getUserInfo(final String userId, final ValueEventListener valueEventListener){
        databaseReference.child(userId).addListenerForSingleValueEvent(valueEventListener);
    }


    /**
     * The write has no completion listener, so failures are not reported to the caller.
     */
    public void setTypingTo(final String userId, final String toUserId){
        databaseReference.child(userId)
                .child("typingTo")
                .setValue(toUserId);
    }

    /**
     * Reads user_settings/{userId} once; settingsModel(snapshot) turns the result into a non-null
     * model.
     */
    public void loadUserSettings(String userId, ValueEventListener valueEventListener){
        settingsDatabaseReference.child(userId)
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Keeps firing on every change to the settings node until removeUserSettingsListener is called
     * with the same id and listener.
     */
    public void addUserSettingsListener(String userId, ValueEventListener valueEventListener){
        settingsDatabaseReference.child(userId)
                .addValueEventListener(valueEventListener);
    }

    public void removeUserSettingsListener(String userId, ValueEventListener valueEventListener){
        settingsDatabaseReference.child(userId)
                .removeEventListener(valueEventListener);
    }

    /**
     * Reads only user_settings/{userId}/{settings}, so the snapshot holds that single value, not a
     * full settings model.
     */
    public void loadUserSingleSettings(String userId, String settings, ValueEventListener valueEventListener){
        settingsDatabaseReference.child(userId).child(settings)
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Replaces the whole settings node; to change one key without touching the others, use
     * updateUserSettingsSingle.
     */
    public void updateUserSettings(String userId, UserSettingsModel settingsModel) {
        settingsDatabaseReference.child(userId)
                .setValue(settingsModel);
    }

    public void updateUserSettingsSingle(String userId, String settingsKey, Object value) {
        settingsDatabaseReference.child(userId)
                .child(settingsKey).setValue(value);
    }

    public void removeUserSettingsSingle(String userId, String settingsKey) {
        settingsDatabaseReference.child(userId)
                .child(settingsKey).removeValue();
    }

    /**
     * Same flow as addIfNotExists, but every callback is optional and an existing user is reported
     * as success(null), so a null result means the user already existed and a non-null one means
     * it was just created.
     */
    public void addUserIfNotExists(final FirebaseUser user, final String authTokenProvider, final SuccessCallback<UserModel> successCallback, final FailCallback failCallback){
        if(user == null){
            if(failCallback!=null)
                failCallback.fail(new Exception("User is null"));
            return;
        }

        databaseReference.child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        if (!snapshot.exists()){
                            UserModel newUserModel =new UserModel(user.getUid(),user.getDisplayName(),user.getPhotoUrl() !=null? user.getPhotoUrl().toString() :"",user.getEmail(),"","TYPING_NONE",new Date().getTime());
                            newUserModel.setAuthTokenProvider(authTokenProvider);
                            databaseReference.child(user.getUid())
                                    .setValue(newUserModel, (error, ref) -> {
                                        if(error!=null){
                                            if (failCallback!=null)
                                                failCallback.fail(error.toException());
                                            return;
                                        }
                                        if(successCallback!=null)
                                            successCallback.success(newUserModel);

                                    });
                        }else{
                            if(successCallback!=null)
                                successCallback.success(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        if (failCallback!=null)
                            failCallback.fail(error.toException());
                    }
                });
    }

    /**
     * Uses the uid captured at construction.
     */
    public String getTopicId(){
        return getTopicId(getUid());
    }

    /**
     * The whole string is lowercased, prefix included; for example uid "AbC12" gives "push_abc12",
     * and a null uid gives "push_null".
     */
    String getTopicId(final String uid){
        return String.format("PUSH_%s", uid).toLowerCase();
    }

    /**
     * Returns false with no writes when there is no uid or no Pushy credentials. Otherwise it
     * writes the token to users/{uid}/deviceToken with no callbacks, queues the topic subscription
     * and returns true before that subscription has run.
     */
    public boolean updateDeviceToken(){

        final PushyDeviceCredentials credentials = Pushy.getDeviceCredentials(mContext.getApplicationContext());
        if(getUid() == null || credentials == null){
            return false;
        }
        final String token = Pushy.getDeviceCredentials(mContext.getApplicationContext()).token;

        updateField(getUid(), "deviceToken", token, null, null, null);

        // Pushy.subscribe performs network I/O, so it runs on a Needle background thread;
        // serially() runs queued tasks one at a time, in order. A failure there is only printed
        // and never reaches the caller.
        Needle.onBackgroundThread().serially().execute(() -> {
            try {
                Pushy.subscribe(getTopicId(), mContext.getApplicationContext());
            } catch (PushyException e) {
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * Defaults updateDb to true, so the "photo" field is updated after the upload.
     */
    public void uploadProfilePicture(final String userId, File image, SuccessCallback<String> successCallback, FailCallback failCallback){
        uploadProfilePicture(userId, image, successCallback, failCallback,true);
    }

    /**
     * Checks that the file exists, compresses it and uploads the bytes to Storage under
     * users/{userId}/{generated filename}, then fetches the download URL. With updateDb it writes
     * that URL through updateProfilePicture; otherwise it passes the URL straight to
     * successCallback. Either way, success receives the URL string.
     */
    public void uploadProfilePicture(final String userId, File image, SuccessCallback<String> successCallback, FailCallback failCallback, boolean updateDb){
        if(!image.exists()){
            if (failCallback!=null) {
                failCallback.fail(new Exception("Image does not exists"));
            }
            return;
        }
        // A null result from compressImage is the only signal that the image could not be
        // processed, and it is reported as an unsupported format.
        byte[] imageByte = imageCompression.compressImage(image);
        if(imageByte == null){
            if(failCallback!= null){
                failCallback.fail(new Exception("Image format not supported"));
            }
            return;
        }
        StorageReference storageReference = Client.getStorageReference(mContext, "users");
        storageReference.child(userId)
                .child(TextUtil.generateStorageFilename(image))
                .putBytes(imageByte)
                .addOnSuccessListener(taskSnapshot -> taskSnapshot.getStorage().getDownloadUrl()
                        .addOnCompleteListener(task -> {
                            // A failed URL lookup or a null result is reported as an empty server
                            // response, even though the bytes have already been uploaded.
                            if (task.isSuccessful() && task.getResult()!=null){
                                if(updateDb)
                                    updateProfilePicture(userId, task.getResult().toString(), successCallback, failCallback);
                                else if(successCallback!=null)
                                    successCallback.success(task.getResult().toString());
                            }else{
                                if(failCallback!=null){
                                    failCallback.fail(new Exception("Empty response from server"));
                                }
                            }
                        }))
                .addOnFailureListener(e -> {
                    if (failCallback!=null)
                        failCallback.fail(e);
                })
                .addOnCanceledListener(() -> {
                    if (failCallback!=null)
                        failCallback.fail(new Exception("Profile picture update cancelled"));
                });
    }

    /**
     * The String cast holds because updateField hands back the very object it wrote, which is
     * photoUrl here. completeCallback is null, so only success and fail are used.
     */
    public void updateProfilePicture(String userId, String photoUrl, SuccessCallback<String> successCallback, FailCallback failCallback){
        updateField(userId, "photo", photoUrl,
                o -> {if(successCallback!=null) successCallback.success((String) o); },
                e -> {if(failCallback!=null) failCallback.fail(e); }, null);
    }

    /**
     * Reads contacts/{contactId}/{userId}, i.e. whether contactId has userId as a contact. A
     * cancelled read is reported as false rather than as an error, and successCallback must be
     * non-null.
     */
    public void isContactExists(String contactId, String userId, SuccessCallback<Boolean> successCallback){
        contactDatabaseReference.child(contactId).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                successCallback.success(dataSnapshot.exists());

            }

            @Override
            public void onCancelled(DatabaseError error) {
                successCallback.success(false);
            }
        });
    }

    /**
     * Edits the contact list of whoever Client reports as signed in at call time, not of this
     * instance's user, and does nothing when nobody is signed in. Both the add and the remove are
     * fire-and-forget.
     */
    static void updateSelfContact(Context context, String userId, boolean add){
        String uid = Client.getUid();
        if (uid==null) return;
        DatabaseReference databaseReference = Client.getDatabaseReference(context, "contacts");
        if (add)
            databaseReference.child(uid).child(userId).setValue(true);
        else
            databaseReference.child(uid).child(userId).removeValue();
    }

    /**
     * Checks blocked_users/{blockerId}/{currentUid}. With no signed-in user, the answer is true,
     * so callers treat an unknown user as blocked.
     */
    public void isIamBlocked(String blockerId, SuccessCallback<Boolean> successCallback){
        String uid = Client.getUid();
        if (uid==null){
            successCallback.success(true);
            return;
        }
        blockListDatabaseReference.child(blockerId).child(uid).addListenerForSingleValueEvent(new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    successCallback.success(true);
                }else{
                    successCallback.success(false);
                }
            }
        });
    }

    /**
     * The listened path is blocked_users/{userId}/{blockerId}, which is the same entry that
     * blockUser(userId, blockerId) writes.
     */
    public void addBlockListListenerFor(String blockerId, String userId, ValueEventListener valueEventListener){
        blockListDatabaseReference.child(userId).child(blockerId).addValueEventListener(valueEventListener);
    }

    public void removeBlockListListenerFor(String blockerId, String userId, ValueEventListener valueEventListener){
        blockListDatabaseReference.child(userId).child(blockerId).removeEventListener(valueEventListener);
    }

    /**
     * Fires with the whole block list of userId, a map of blocked ids to true, on every change.
     */
    public void addBlockListListener(String userId, ValueEventListener valueEventListener){
        blockListDatabaseReference.child(userId).addValueEventListener(valueEventListener);
    }

    public void removeBlockListListener(String userId, ValueEventListener valueEventListener){
        blockListDatabaseReference.child(userId).removeEventListener(valueEventListener);
    }

    /**
     * The entry is stored as true, and unBlockUser deletes the key instead of writing false, so
     * existence alone is the blocked flag that isIamBlocked relies on.
     */
    public void blockUser(String userId, String other){
        this.blockListDatabaseReference.child(userId).child(other).setValue(true);
    }

    public void unBlockUser(String userId, String other){
        this.blockListDatabaseReference.child(userId).child(other).removeValue();
    }

    /**
     * With no signed-in user, it reports false and deletes nothing. Otherwise it issues deletes of
     * the user's contacts, block list, settings and own messages node without waiting for them. It
     * then reads the whole "messages" tree once to remove this user's entry under every other
     * user, deletes the profile node and reports true. True means the deletes were issued, not
     * that they were confirmed.
     */
    public void deleteCurrentUserAccount(SuccessCallback<Boolean> successCallback){
        String uid = Client.getUid();
        if(uid==null)
            successCallback.success(false);
        else{

            DatabaseReference messageDbRef = Client.getDatabaseReference(mContext,"messages");

            this.contactDatabaseReference.child(uid).removeValue();
            this.blockListDatabaseReference.child(uid).removeValue();
            this.settingsDatabaseReference.child(uid).removeValue();

            messageDbRef.child(uid).removeValue();
            // Remove this user's conversation entries from every other user's messages
            messageDbRef.addListenerForSingleValueEvent(new SimpleValueListener() {
                @Override
                public void onSnapshot(DataSnapshot dataSnapshot) {
                    // With no message data at all, only the profile node remains to delete.
                    if (!dataSnapshot.exists()){
                        databaseReference.child(uid).removeValue();
                        successCallback.success(true);
                    } else{
                        // Top-level keys under "messages" are user ids, each holding per-peer
                        // children, so messages/{otherId}/{uid} is this user's conversation with
                        // otherId. The read may include messages/{uid} itself, depending on
                        // whether the earlier delete has already been applied.
                        if(dataSnapshot.hasChildren()){
                            for (DataSnapshot ds : dataSnapshot.getChildren()){
                                if(ds!=null && ds.getKey()!=null){
                                    messageDbRef.child(ds.getKey()).child(uid).removeValue();
                                }
                            }
                        }
                        // The profile node is deleted last, after the message cleanup has been
                        // issued.
                        databaseReference.child(uid).removeValue();
                        successCallback.success(true);
                    }
                }
            });
        }
    }

    /**
     * Replaces the entire list; for example, {"u2": true} leaves only u2 blocked. Firebase treats
     * setValue(null) like removeValue, so a null map clears the list.
     */
    public void updateBlockList(String userId, Map<String, Boolean> blockedUsers) {
        this.blockListDatabaseReference.child(userId).setValue(blockedUsers);
    }

    /**
     * Deletes the user's whole block list, so isIamBlocked reports false for every id this user
     * had blocked.
     */
    public void clearBlockList(String userId) {
        this.blockListDatabaseReference.child(userId).removeValue();
    }
}
