/*
 * Keeps each user's stories in the Realtime Database under "status", one row per user id holding
 * the story list, the owner id and a last-updated time. Adding reads the caller's row once, drops
 * null entries from its list, appends new stories stamped with the user's visibility settings,
 * writes the whole row back and then enqueues a background upload for each new story with its
 * index in the list. Removal reads a row, deletes the storage files at the chosen indices and
 * either drops the row or writes it back compacted. Static helpers test the one-day expiry and
 * wrap stories into single-row lists.
 */
package me.melvovio.gh_hookup.util.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.melvovio.gh_hookup.listener.FailCallback;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.services.workers.StatusUploadWorker;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;

/**
 * The signed-in user is read once in the constructor, so every method that writes the caller's row
 * uses the user who was signed in when the instance was built.
 */
public class StatusDatabase {
    private final DatabaseReference databaseReference;
    private final StorageReference storageReference;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, well within int range; only statusExpired reads it.
     */
    private static final int ONE_DAY_TIMESTAMP = 24 * 60 * 60 * 1000; //24h
    public Context mContext;
    FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;

    public StatusDatabase(Context context) {
        this.mContext = context;

        databaseReference = Client.getDatabaseReference(context,  "status");
        // keepSynced(true) keeps a local copy of the whole "status" tree current, so the
        // single-value reads below can be answered from that copy.
        databaseReference.keepSynced(true);
        firebaseAuth = Client.getInstance();
        // Captured once; if no user is signed in at this point it stays null, and each method that
        // calls getUid on it throws.
        firebaseUser = Client.getCurrentUser();

        storageReference = Client.getStorageReference(this.mContext, "status");
    }

    /**
     * A child listener here fires once per user row under "status" as rows are added, changed or
     * removed.
     */
    public void addChildEventListener(ChildEventListener childEventListener){
        databaseReference.addChildEventListener(childEventListener);
    }

    public void removeChildEventListener(ChildEventListener childEventListener){
        databaseReference.removeEventListener(childEventListener);
    }

    /**
     * Writes straight to statusModels/<position> with no read first, so position must be the
     * story's current index; after a removal compacts the list, an old index can name a different
     * story.
     */
    public void updateStatusModel(String id, int position, StatusModel statusModel){
        databaseReference.child(id).child("statusModels/"+position).setValue(statusModel);
    }

    /**
     * Writes the model over the stored story with the same id, wherever it now is in the row.
     */
    public void updateStatusModel(String id, StatusModel statusModel){
        // Reads the list once and overwrites each entry whose id equals the model's id; the
        // model's id must be non-null, and if nothing matches, nothing is written.
        databaseReference.child(id).child("statusModels").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot story : dataSnapshot.getChildren()){
                    StatusModel stored = story.getValue(StatusModel.class);
                    if (stored != null && statusModel.getId().equals(stored.getId())) story.getRef().setValue(statusModel);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * texts is read at the same index as filePaths, so it needs at least as many entries; an empty
     * filePaths returns before any read. Settings are fetched first and then the row, and a
     * settings failure ends the call silently.
     */
    public void addStatus(List<String> filePaths, List<String> texts){
        if (filePaths.isEmpty()) return;
        getUserSettings(userSettings -> {
            databaseReference.child(firebaseUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            StatusRowModel statusRowModel = null;
                            if (dataSnapshot.exists()){
                                statusRowModel = dataSnapshot.getValue(StatusRowModel.class);
                            }

                            if (statusRowModel == null){
                                statusRowModel = new StatusRowModel();
                            }

                            // Gaps in a stored array come back as null entries; copying only the
                            // non-null ones compacts the list, so the indices recorded below match
                            // the array that is written back.
                            List<StatusModel> statusModels = new ArrayList<>();
                            for (StatusModel emptyCheck: statusRowModel.getStatusModels()){
                                if (emptyCheck != null){
                                    statusModels.add(emptyCheck);
                                }
                            }

                            long added = new Date().getTime();

                            List<Integer> positions = new ArrayList<>();
                            List<StatusModel> updatingStatusModel = new ArrayList<>();

                            int count = 0;
                            for (String filePath: filePaths) {
                                // Each story gets its own timestamp; after the loop, added holds
                                // the last file's time, which becomes the row's updated value.
                                added = new Date().getTime();
                                boolean isImage = FileUtil.isImageFile(filePath);

                                StatusModel statusModel = new StatusModel();
                                statusModel.setData(filePath);
                                statusModel.setText(texts.get(count));
                                statusModel.setAdded(added);
                                statusModel.setCompleted(false);
                                statusModel.setFilterType(userSettings.getShow_status_filter());
                                statusModel.setFilterList(userSettings.getShow_status_list());
                                // Any file that is not an image is stored as video and gets its
                                // duration read from the file.
                                if (isImage){
                                    statusModel.setType("STATUS_IMAGE");
                                }else{
                                    statusModel.setType("STATUS_VIDEO");
                                    statusModel.setDuration(FileUtil.getDurationOfVideo(mContext, new File(filePath)));
                                }
                                if (statusModels.add(statusModel)) {
                                    // The new story's index is the list size minus one after
                                    // appending; e.g. with two stored stories and two files,
                                    // positions become 2 and 3.
                                    positions.add(statusModels.size()-1);
                                    updatingStatusModel.add(statusModel);
                                }
                                count = count + 1;
                            }

                            statusRowModel.setUserId(firebaseUser.getUid());
                            statusRowModel.setUpdated(added);
                            statusRowModel.setStatusModels(statusModels);
                            // The whole row is overwritten before any upload is enqueued, and each
                            // upload carries the index its story has in the list just written.
                            dataSnapshot.getRef().setValue(statusRowModel);

                            for (int s = 0; s < positions.size(); s++){
                                updateStatusFile(updatingStatusModel.get(s), positions.get(s));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }, e -> {});
    }

    /**
     * Builds the model without visibility settings, which the private addStatus fills in, and
     * enqueues the upload only once the index of the appended story is known.
     */
    public void addStatus(File file, String text){
        boolean isImage = FileUtil.isImageFile(file.getAbsolutePath());

        StatusModel statusModel = new StatusModel();
        statusModel.setData(file.getAbsolutePath());
        statusModel.setText(text);
        statusModel.setAdded(new Date().getTime());
        statusModel.setCompleted(false);
        if (isImage){
            statusModel.setType("STATUS_IMAGE");
        }else{
            statusModel.setType("STATUS_VIDEO");
            statusModel.setDuration(FileUtil.getDurationOfVideo(mContext, file));
        }

        addStatus(statusModel, position -> {
            //upload status file to storage
            updateStatusFile(statusModel, position);
        });
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }
    public StorageReference getStorageReference() {
        return storageReference;
    }
    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }
    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    /**
     * Enqueues a worker that uploads the status file.
     */
    final void updateStatusFile(StatusModel statusModel, int position){
        // The worker receives the index and the model serialized to JSON with Gson; the request is
        // tagged with the story id so the work can be found by that id in WorkManager.
        Data updateStatusData = new Data.Builder()
                .putInt("DATA_POSITION", position)
                .putString("DATA_TYPE_STATUS", new Gson().toJson(statusModel))
                .build();
        WorkManager workManager = WorkManager.getInstance(mContext.getApplicationContext());

        OneTimeWorkRequest statusUploadWorkRequest =
                new OneTimeWorkRequest.Builder(StatusUploadWorker.class)
                        .setInputData(updateStatusData)
                        .addTag(statusModel.getId())
                        .build();
        workManager.enqueue(statusUploadWorkRequest);
    }

    public void addStatus(StatusModel statusModel){
        addStatus(statusModel, null);
    }

    /**
     * Fetches settings, then the caller's row; copies the filter type and list onto the model,
     * appends it after dropping null entries, writes the row and reports the new index, which is
     * the list size minus one. A null callback skips the report.
     */
    private void addStatus(StatusModel statusModel, SuccessCallback<Integer> successCallback){
        getUserSettings(userSettings -> {
            databaseReference.child(firebaseUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            statusModel.setFilterType(userSettings.getShow_status_filter());
                            statusModel.setFilterList(userSettings.getShow_status_list());
                            StatusRowModel statusRowModel = null;
                            if (dataSnapshot.exists()){
                                statusRowModel = dataSnapshot.getValue(StatusRowModel.class);
                            }

                            if (statusRowModel == null){
                                statusRowModel = new StatusRowModel();
                            }

                            List<StatusModel> statusModels = new ArrayList<>();
                            for (StatusModel emptyCheck: statusRowModel.getStatusModels()){
                                if (emptyCheck != null){
                                    statusModels.add(emptyCheck);
                                }
                            }

                            statusModels.add(statusModel);

                            statusRowModel.setUserId(firebaseUser.getUid());
                            // The row's updated time is the new story's added time, not the time
                            // of the write.
                            statusRowModel.setUpdated(statusModel.getAdded());
                            statusRowModel.setStatusModels(statusModels);
                            dataSnapshot.getRef().setValue(statusRowModel);

                            if (successCallback != null) {
                                successCallback.success( statusRowModel.getStatusModels().size()-1);
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }, e -> {});
    }

    /**
     * Appends the stories as given, with no settings lookup, null filtering or upload; updated
     * becomes the largest added time among them, or 0 for an empty list.
     */
    public void addStatus(List<StatusModel> statusModelList){
        databaseReference.child(firebaseUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        StatusRowModel statusRowModel = null;
                        if (dataSnapshot.exists()){
                            statusRowModel = dataSnapshot.getValue(StatusRowModel.class);
                        }

                        if (statusRowModel == null){
                            statusRowModel = new StatusRowModel();
                        }

                        long updated = 0;
                        for (StatusModel statusModel: statusModelList){
                            statusRowModel.getStatusModels().add(statusModel);
                            if (statusModel.getAdded() > updated){
                                updated = statusModel.getAdded();
                            }
                        }

                        statusRowModel.setUserId(firebaseUser.getUid());
                        statusRowModel.setUpdated(updated);
                        dataSnapshot.getRef().setValue(statusRowModel);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    public void removeStory(String id, int position){
        List<Integer> positions = new ArrayList<>();
        positions.add(position);
        removeStories(id, positions);
    }

    /**
     * positions are indices into the stored list. The reverse happens in place on the caller's
     * list, and for ascending input it makes removal run from the highest index down so that lower
     * indices still name the same stories; e.g. [1, 3] becomes [3, 1], and removing index 3 first
     * leaves index 1 unchanged.
     */
    public void removeStories(String id, List<Integer> positions){
        if (positions.isEmpty()) return;

        Collections.reverse(positions);

        databaseReference.child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()){
                            return;
                        }

                        StatusRowModel statusRowModel = dataSnapshot.getValue(StatusRowModel.class);
                        if (statusRowModel == null){
                            return;
                        }

                        // Each index must lie within the stored list; a null entry still has its
                        // slot removed but has no file to delete.
                        for (int position: positions){
                            if (statusRowModel.getStatusModels().get(position) != null){
                                removeStatusFileFromStorage(statusRowModel.getStatusModels().get(position).getStoragePath());
                            }
                            statusRowModel.getStatusModels().remove(position);
                        }

                        // A row with nothing left is deleted rather than written back empty.
                        if (statusRowModel.getStatusModels().isEmpty()){
                            dataSnapshot.getRef().removeValue();
                        }else{
                            // updated starts at the current time and only rises for a story whose
                            // added time is later than now, so the row normally ends up with the
                            // time of the removal.
                            long updated = new Date().getTime();

                            List<StatusModel> statusModelList = new ArrayList<>();
                            for (StatusModel statusModelCheck: statusRowModel.getStatusModels()){
                                if (statusModelCheck != null){
                                    statusModelList.add(statusModelCheck);
                                    if (statusModelCheck.getAdded() > updated){
                                        updated = statusModelCheck.getAdded();
                                    }
                                }
                            }

                            statusRowModel.setStatusModels(statusModelList);
                            statusRowModel.setUpdated(updated);
                            dataSnapshot.getRef().setValue(statusRowModel);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * A null or empty path is skipped; the result of the delete task is not observed.
     */
    private void removeStatusFileFromStorage(String storagePath){
        if (TextUtils.isEmpty(storagePath)){
            return;
        }
        StorageReference storyReference = Client.getStorageReference(mContext, storagePath);
        storyReference.delete();
    }

    /**
     * Reads the current user's settings once; a missing record or null value yields a default
     * UserSettingsModel, and only a cancelled read reaches failCallback.
     */
    private void getUserSettings(SuccessCallback<UserSettingsModel> successCallback, FailCallback failCallback){
        UserDatabase userDatabase = new UserDatabase(mContext);
        userDatabase.loadUserSettings(userDatabase.getUid(), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserSettingsModel userSettingsModel = snapshot.exists() ? snapshot.getValue(UserSettingsModel.class) : null;
                if (userSettingsModel == null){
                    userSettingsModel = new UserSettingsModel();
                }

                successCallback.success(userSettingsModel);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                failCallback.fail(databaseError.toException());
            }
        });
    }

    /**
     * True only when created is more than 24 hours before now; e.g. a story added 25 hours ago is
     * expired, while one added 23 hours ago, or exactly 24 hours ago, is not.
     */
    public static boolean statusExpired(long created){
        return created < (System.currentTimeMillis() - ONE_DAY_TIMESTAMP);
    }

    /**
     * Attaches a continuous listener to the caller's row; removing it needs the same listener
     * instance and the same user.
     */
    public void addMyStoriesListener(ValueEventListener valueEventListener){
        databaseReference.child(firebaseUser.getUid()).addValueEventListener(valueEventListener);
    }
    public void removeMyStoriesListener(ValueEventListener valueEventListener){
        databaseReference.child(firebaseUser.getUid()).removeEventListener(valueEventListener);
    }

    /**
     * Wraps the stories into a list holding a single row with the given owner and updated time,
     * with no database access.
     */
    public static ArrayList<StatusRowModel> createStatusRowModelListFromStoryList(List<StatusModel> statusModelList, String userId, long updated){
        StatusRowModel statusRowModel = new StatusRowModel();
        statusRowModel.setUserId(userId);
        statusRowModel.setUpdated(updated);
        statusRowModel.setStatusModels(statusModelList);

        ArrayList<StatusRowModel> statusRowModels = new ArrayList<>();
        statusRowModels.add(statusRowModel);
        return statusRowModels;
    }

    /**
     * The single-story form of the above helper.
     */
    public static ArrayList<StatusRowModel> createStatusRowModelListFromStory(StatusModel statusModel, String userId, long updated){
        List<StatusModel> statusModels = new ArrayList<>();
        statusModels.add(statusModel);
        return createStatusRowModelListFromStoryList(statusModels, userId, updated);
    }

}
