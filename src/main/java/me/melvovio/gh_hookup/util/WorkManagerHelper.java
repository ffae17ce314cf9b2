package me.melvovio.gh_hookup.util;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Synchronous look-ups of WorkManager work by tag.
 */
public class WorkManagerHelper {

    /**
     * The unfinished work under the tag if there is one, else the last finished one, else null.
     */
    public static WorkInfo getWorkInfoByTag(String tag, Context context) {
        WorkInfo result = null;
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            for (WorkInfo info : infos) {
                if (result == null || result.getState().isFinished()) result = info;
            }
        } catch (ExecutionException | InterruptedException ignored) {
        }
        return result;
    }

    public static void cancelTaskByTag(String tag, Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    public static boolean isWorkScheduled(String tag, Context context) {
        WorkInfo info = getWorkInfoByTag(tag, context);
        return info != null && !info.getState().isFinished();
    }
}
