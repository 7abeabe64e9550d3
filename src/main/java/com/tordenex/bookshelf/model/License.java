/*
 * Parses license details from a JSONObject into fields that the constructor has already filled
 * with defaults, and writes them back out with toJson. The auto-renew flag and the limit are
 * stored under key names taken from Constants.
 */
package com.tordenex.bookshelf.model;

import com.tordenex.tracking.Constants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class License implements Serializable {

    private String type;
    private String name;
    private String expiry;
    private String userId;
    private String status;
    private Boolean autoRenew;
    private int limit;

    public License() {
        type = "";
        name = "";
        expiry = "";
        userId = "";
        status = "";
        // These defaults are kept when fromJson finds no matching key: autoRenew stays true and
        // limit stays -1.
        autoRenew = true;
        limit = -1;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public Boolean getAutoRenew() {
        return autoRenew;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Only type and expiry are required. If type is missing, the exception stops parsing right
     * after userId, so every later field keeps its earlier value.
     */
    public void fromJson(JSONObject data){
        try{
            if(data.has("userId")){
                userId = data.getString("userId");
            }
            type = data.getString("type");
            if(data.has("name")){
                name = data.getString("name");
            }
            expiry = data.getString("expiry");
            if(data.has("status")){
                status = data.getString("status");
            }
            // Each optional key is read only when present, so an absent key never overwrites the
            // default or an earlier value.
            if(data.has(Constants.drmMobileKey)){
                autoRenew = data.getBoolean(Constants.drmMobileKey);
            }
            if(data.has(Constants.maxBorrowsKey)){
                limit = data.getInt(Constants.maxBorrowsKey);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        JSONObject licenseJSON = new JSONObject();
        try{
            licenseJSON.put("userId",userId);
            licenseJSON.put("type",type);
            if(licenseJSON.has("name")){
                licenseJSON.put("name",name);
            }
            licenseJSON.put("expiry",expiry);
            licenseJSON.put("status",status);
            // Always written, even if they still hold the constructor defaults true and -1.
            licenseJSON.put(Constants.drmMobileKey, autoRenew);
            licenseJSON.put(Constants.maxBorrowsKey, limit);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return licenseJSON;
    }


}
