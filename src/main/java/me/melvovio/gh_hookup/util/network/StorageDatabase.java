/*
 * Lists the files stored under users/<uid> in Firebase Storage and reports them through callbacks:
 * a non-empty listing goes to the success callback, while an empty listing, a missing result, or a
 * failed or cancelled task goes to the failure callback.
 */
package me.melvovio.gh_hookup.util.network;

import android.content.Context;

import com.google.firebase.storage.StorageReference;

import java.util.List;

import me.melvovio.gh_hookup.listener.FailCallback;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.util.Client;

public class StorageDatabase {
    private final StorageReference storageReference;
    private Context mContext;

    public StorageDatabase(Context context) {
        this.mContext = context;
        storageReference = Client.getStorageReference(this.mContext, null);
    }

    /**
     * Only item references are passed on; nested folders returned as prefixes are not reported.
     */
    public void getUserProfilePictures(String uid, SuccessCallback<List<StorageReference>> successCallback,
                                       FailCallback failCallback){
        storageReference.child("users")
                .child(uid)
                .listAll()
                .addOnCompleteListener(task -> {
                    // A failed or cancelled listing is reported once, by the listeners below.
                    if (!task.isSuccessful()) return;
                    // A successful task with no result is reported as a failure carrying the
                    // task's exception.
                    if (task.getResult() == null){
                        failCallback.fail(task.getException());
                        return;
                    }
                    if (!task.getResult().getItems().isEmpty()) {
                        successCallback.success(task.getResult().getItems());
                    }else{
                        // An empty listing is reported as a failure with the message "Empty".
                        failCallback.fail(new Exception("Empty"));
                    }

                })
                .addOnFailureListener(failCallback::fail)
                .addOnCanceledListener(() -> failCallback.fail(new Exception("Cancelled")));
    }

}
