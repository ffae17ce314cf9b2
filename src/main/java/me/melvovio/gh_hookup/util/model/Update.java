/*
 * Turns a JSON configuration object into update and maintenance settings. The constructor first
 * passes the object through fillDefaults, which adds each missing key with the value of the
 * matching field's initializer, then reads every key back through the setters, so absent keys keep
 * their defaults. Release notes arrive as a JSON array and are stored as one HTML string.
 * isUpdateAvailable compares the stored version string with a fixed version string through the
 * Version class.
 */
package me.melvovio.gh_hookup.util.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import me.melvovio.gh_hookup.util.Version;

public class Update {

    private String version = "1.0.0";
    private String versionCode = "1";
    private String updateUrl = "";
    private String changeLog = "";

    private boolean status = false;
    private String message = "We will be back soon!";
    private String title = "Maintenance";
    private boolean endTask = true;


    /**
     * JSON key names read by the constructor and filled by fillDefaults; both rely on the same
     * constants.
     */
    private static String KEY_VERSION = "latestVersion";
    private static String KEY_VERSION_CODE = "latestVersionCode";
    private static String KEY_URL = "url";
    private static String KEY_RELEASE_NOTES = "releaseNotes";
    private static String KEY_STATUS = "status";
    private static String KEY_MESSAGE = "message";
    private static String KEY_TITLE = "title";
    private static String KEY_END_TASK = "endTask";


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEndTask() {
        return endTask;
    }

    public void setEndTask(boolean endTask) {
        this.endTask = endTask;
    }

    /**
     * Field initializers have already run before this body, so fillDefaults reads the defaults
     * through the getters.
     */
    public Update(JsonObject jsonObject){

        JsonObject updateObject = fillDefaults(jsonObject);

        // Every get here relies on fillDefaults having put the key in place; a key that is present
        // but holds JSON null or a value the getAs call cannot convert is kept as is, and that
        // call throws.
        setVersion(updateObject.get(KEY_VERSION).getAsString());
        setVersionCode(updateObject.get(KEY_VERSION_CODE).getAsString());
        setUpdateUrl(updateObject.get(KEY_URL).getAsString());
        setChangeLog(toReleaseNotesString(updateObject.get(KEY_RELEASE_NOTES).getAsJsonArray()));
        setStatus(updateObject.get(KEY_STATUS).getAsBoolean());
        setMessage(updateObject.get(KEY_MESSAGE).getAsString());
        setTitle(updateObject.get(KEY_TITLE).getAsString());
        setEndTask(updateObject.get(KEY_END_TASK).getAsBoolean());
    }

    private JsonObject fillDefaults(JsonObject jsonObject){

        // A null argument becomes an empty object, so every key below is added and the result
        // holds only defaults.
        if(jsonObject == null){
            jsonObject = new JsonObject();
        }

        // Only absence is checked through has(); the passed object is changed in place, so the
        // caller's JsonObject gains the added keys.
        if(!jsonObject.has(KEY_VERSION)){
            jsonObject.addProperty(KEY_VERSION, getVersion());
        }

        if(!jsonObject.has(KEY_VERSION_CODE)){
            jsonObject.addProperty(KEY_VERSION_CODE, getVersionCode());
        }

        if(!jsonObject.has(KEY_URL)){
            jsonObject.addProperty(KEY_URL, getUpdateUrl());
        }

        if(!jsonObject.has(KEY_RELEASE_NOTES)){
            // Missing notes become an empty array, which toReleaseNotesString turns into an empty
            // string.
            jsonObject.add(KEY_RELEASE_NOTES, new JsonArray());
        }

        if(!jsonObject.has(KEY_STATUS)){
            jsonObject.addProperty(KEY_STATUS, isStatus());
        }

        if(!jsonObject.has(KEY_MESSAGE)){
            jsonObject.addProperty(KEY_MESSAGE, getMessage());
        }

        if(!jsonObject.has(KEY_TITLE)){
            jsonObject.addProperty(KEY_TITLE, getTitle());
        }

        if(!jsonObject.has(KEY_END_TASK)){
            jsonObject.addProperty(KEY_END_TASK, isEndTask());
        }

        return jsonObject;

    }

    private String toReleaseNotesString(JsonArray jsonArray){

        StringBuilder builder = new StringBuilder();

        // Wraps each note in strong tags and puts a line break before every note but the first,
        // for example ["Fixes","Speed"] gives "<strong>Fixes</strong><br
        // /><strong>Speed</strong>".
        for(int i = 0; i < jsonArray.size(); i++){

            if(i != 0){
                builder.append("<br />");
            }

            builder.append("<strong>").append(jsonArray.get(i).getAsString()).append("</strong>");

        }

        return builder.toString();

    }

    public boolean isUpdateAvailable(){
        return new Version(getVersion()).isHigherThan("4.8.2.1");
    }



}
