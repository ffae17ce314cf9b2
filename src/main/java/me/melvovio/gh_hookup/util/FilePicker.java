/*
 * Resolves a Uri to a file path through PickiT and passes the result to an optional listener. Each
 * call creates a new PickiT. The start and progress callbacks do nothing; only completion is
 * forwarded, with its values unchanged.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;

public class FilePicker {

    public static void pickFile(Context context, Uri uri, OnPickListener onPickListener) {
        PickiT pickiT = new PickiT(context, new PickiTCallbacks() {
            @Override
            public void PickiTonStartListener() {

            }

            @Override
            public void PickiTonProgressUpdate(int percent) {

            }

            @Override
            public void PickiTonCompleteListener(String nPath, boolean nWasDriveFile, boolean nWasUnknownProvider, boolean nWasSuccessful, String nReason) {
                // If the listener is null, the result is dropped.
                if (onPickListener != null){
                    onPickListener.onPick(nPath, nWasDriveFile, nWasUnknownProvider, nWasSuccessful, nReason);
                }
            }
        });
        pickiT.getPath(uri, Build.VERSION.SDK_INT);
    }

    public interface OnPickListener {
        void onPick(String nPath, boolean nWasDriveFile, boolean nWasUnknownProvider, boolean nWasSuccessful, String nReason);
    }
}
