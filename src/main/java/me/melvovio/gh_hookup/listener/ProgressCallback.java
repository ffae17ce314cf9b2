package me.melvovio.gh_hookup.listener;

/**
 * Defines the callback that will be notified of the progress.
 */
public interface ProgressCallback {

    /**
     * Used to notify the progress.
     *
     * @param progress the current file progress.
     * @param size     The total size of the file.
     */
    void onProgress(long progress, long size);
}
