// Replacement for PickiT's callbacks, which the registry does not serve. All are called on the main thread.
package com.hbisoft.pickit;

public interface PickiTCallbacks {
    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason);
}
