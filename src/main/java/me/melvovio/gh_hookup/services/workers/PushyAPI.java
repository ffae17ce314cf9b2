package me.melvovio.gh_hookup.services.workers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import me.melvovio.gh_hookup.R;

/**
 * Sends a push through the Pushy REST endpoint (the pushy_endpoint string resource), with the key
 * from the pushy_client string resource in the query.
 */
public class PushyAPI {

  public static void sendPush(Context context, PushyPushRequest request) {

    String url = String.format("%s/push?api_key=%s", context.getString(R.string.pushy_endpoint),
        context.getString(R.string.pushy_client));

    JsonParser parser = new JsonParser();

    // The call returns before the request completes. Only an "error" field in a non-null response
    // is logged.
    Ion.with(context)
      .load(url)
      .setJsonObjectBody(parser.parse(new Gson().toJson(request)).getAsJsonObject())
      .asJsonObject()
      .setCallback((e, result) -> {
        if (result != null) {
          if (result.has("error"))
            Log.e("PushyAPI", result.get("error").getAsString());
        }
      });
  }

  /**
   * Gson serializes this as {"to": ..., "data": ...}. The constructor takes data first and to
   * second.
   */
  public static class PushyPushRequest {
    public Object to;
    public Object data;

    public PushyPushRequest(Object data, Object to) {
      this.to = to;
      this.data = data;
    }
  }
}
