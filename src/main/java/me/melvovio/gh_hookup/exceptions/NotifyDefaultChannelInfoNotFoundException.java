/*
 * Resources-not-found error whose message names the three notification channel strings expected in
 * string resources.
 */
package me.melvovio.gh_hookup.exceptions;

import android.content.res.Resources;

public class NotifyDefaultChannelInfoNotFoundException  extends Resources.NotFoundException {

    @Override
    public String getMessage() {
        return "One or more of the next values is missing from string resources: notify_channel_id, notify_channel_name or notify_channel_description";
    }
}
