/*
 * Holds one subscription record that fromJson fills from a JSONObject, where every key is
 * optional. A tpSubscriptionId can come from the caller or from the data itself. It is written out
 * only by toJsonWithTpId, which builds on toJson and adds that one key.
 */
package com.tordenex.bookshelf.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Serializable {

    private String type;
    private String id;
    private String status;
    private String expiry;
    private String startDate;
    private String accessLevel;
    private Boolean sample;
    /**
     * The constructor gives it no default, so it stays null until fromJson receives a non-null
     * value.
     */
    private String tpSubscriptionId;

    public String getAccessLevel() {
        return accessLevel;
    }

    public Boolean getSample() {
        return sample;
    }

    public String getStartDate() {
        return startDate;
    }

    public Subscription() {
        type = "";
        id = "";
        status = "";
        expiry = "";
        startDate = "";
        accessLevel = "";
        sample = false;
    }

    public void setStatus(String value){
        status = value;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * Absent keys leave their fields untouched, so a fresh object keeps the empty strings and
     * false from the constructor. Repeated calls only overwrite the keys that are present.
     */
    public void fromJson(JSONObject data, String tpSubscriptionId){
        try{
            // A value found in data replaces the argument. For example, an argument of "a" with
            // data holding "b" stores "b".
            if(data.has("tpSubscriptionId")){
                tpSubscriptionId = data.getString("tpSubscriptionId");
            }
            if(data.has("id")){
                id = data.getString("id");
            }
            if(data.has("type")){
                type = data.getString("type");
            }
            if(data.has("status")){
                status = data.getString("status");
            }
            if(data.has("expiry")){
                expiry = data.getString("expiry");
            }
            if(data.has("startDate")){
                startDate = data.getString("startDate");
            }
            if(data.has("isSample")){
                sample = data.getBoolean("isSample");
            }
            if(data.has("accessLevel")){
                accessLevel = data.getString("accessLevel");
            }
            // When both sources are null, the field keeps whatever value an earlier call stored.
            if(tpSubscriptionId != null){
                this.tpSubscriptionId = tpSubscriptionId;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        JSONObject subscriptionJSON = new JSONObject();
        try{
            subscriptionJSON.put("id",id);
            subscriptionJSON.put("type",type);
            subscriptionJSON.put("status",status);
            subscriptionJSON.put("expiry",expiry);
            subscriptionJSON.put("startDate", startDate);
            subscriptionJSON.put("isSample",sample);
            // accessLevel is non-null because the constructor sets it to "". An empty level is
            // left out of the output entirely.
            if(!accessLevel.equals("")){
                subscriptionJSON.put("accessLevel",accessLevel);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return subscriptionJSON;
    }

    /**
     * The base JSON always comes from toJson. tpSubscriptionId is added only when fromJson has
     * stored one.
     */
    public JSONObject toJsonWithTpId(){
        JSONObject subscriptionJSON = toJson();
        try{
            if(tpSubscriptionId != null){
                subscriptionJSON.put("tpSubscriptionId",tpSubscriptionId);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return subscriptionJSON;
    }

    public String getTpSubscriptionId(){
        return tpSubscriptionId;
    }
}
