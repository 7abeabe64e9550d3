/*
 * Holds one group record that is filled from a JSONObject by fromJson and written back out by
 * toJson. Because the class is Serializable, the owners array is kept inside a
 * SerializableJsonArray wrapper rather than a plain JSONArray. The members list and the archived
 * flag are kept in memory only: fromJson never reads them and toJson never writes them. They
 * change only through their setters.
 */
package com.tordenex.bookshelf.model;

import com.taldatra.util.SerializableJsonArray;
import com.tordenex.groups.GroupInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {

    private String id;
    private String title;
    private String groupType;
    private String lastModifiedTime;
    /**
     * Stays null until fromJson reaches the owners key.
     */
    private SerializableJsonArray owners;
    private int totalSubscribers;
    /**
     * Starts as an empty list, so getMembers returns a non-null list until setMembers replaces it.
     */
    private ArrayList<GroupInfo> members = new ArrayList<>();
    private String groupCode;
    private boolean archived;
    private boolean hasStatusPending;

    public String getId() {
        return id;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unwraps the stored array, so it throws NullPointerException if fromJson never set owners.
     */
    public JSONArray getOwners() {
        return owners.getWrappedArray();
    }

    public String getGroupCode() {
        return groupCode;
    }

    public boolean getHasStatusPending() {
        return hasStatusPending;
    }

    public void setHasStatusPending(boolean hasStatusPending) {
        this.hasStatusPending = hasStatusPending;
    }

    public ArrayList<GroupInfo> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<GroupInfo> members) {
        this.members = members;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * The keys id, title, groupType, owners and totalSubscribers are required. If one is missing,
     * the JSONException is printed and swallowed. Fields assigned before that key keep their new
     * values, and the later fields keep their old ones.
     */
    public void fromJson(JSONObject data){
        try{
            id = data.getString("id");
            title = data.getString("title");
            groupType = data.getString("groupType");
            // Reset first, so a response without this key does not keep a time left over from an
            // earlier call.
            lastModifiedTime = "";
            if(data.has("lastModifiedTime")){
                lastModifiedTime = data.getString("lastModifiedTime");
            }
            JSONArray ownersJSONArray = data.getJSONArray("owners");
            owners = new SerializableJsonArray(ownersJSONArray);
            totalSubscribers = data.getInt("totalSubscribers");
            // When the key is absent, optString gives "" and optBoolean gives false.
            groupCode = data.optString("groupCode");
            hasStatusPending = data.optBoolean("hasStatusPending");
        }catch (JSONException e ){
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        JSONObject groupJSON = new JSONObject();
        try{
            groupJSON.put("id",id);
            groupJSON.put("title",title);
            groupJSON.put("groupType",groupType);
            groupJSON.put("lastModifiedTime",lastModifiedTime);
            groupJSON.put("owners",owners == null ? null : owners.getWrappedArray());
            groupJSON.put("totalSubscribers",totalSubscribers);
            // A null or blank code is left out, for example "  ", so it reads back as "" through
            // optString.
            if(groupCode != null && groupCode.trim().length() > 0){
                groupJSON.put("groupCode",groupCode);
            }
            // Written only when true; an absent key reads back as false.
            if(hasStatusPending){
                groupJSON.put("hasStatusPending",hasStatusPending);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return groupJSON;
    }
}
