/*
 * Holds an audio annotation's label, id, download URL, download status, size and length, plus
 * selection, play count and position values kept only on the object. It reads and writes part of
 * this as JSON on top of AnnotationRecord's own fields. Observers are registered on a private
 * ChangeNotifier rather than on the record, and notifyChange wraps the event and its data in a
 * DataEvent and pushes it through that notifier.
 */
package com.tordenex.reader.annotation.model;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import com.taldatra.event.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTrack extends AnnotationRecord
{

    private int length = 0;
    private int size = 0;
    private String label = "";
    private String audioId = "";
    private String downloadUrl = "";
    private int downloadStatus = 0;
    private long position2 = 0;
    private Boolean selected = false;
    private int playCount = 0;
    /**
     * Set in the constructor and never reassigned, so an observer added at any time receives every
     * later notifyChange.
     */
    private ChangeNotifier notifier;

    public AudioTrack()
    {
        super();

        notifier = new ChangeNotifier();
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }



    /**
     * Widens Observable's protected setChanged and clearChanged to public so the outer record can
     * raise the changed flag before notifying.
     */
    class ChangeNotifier extends Observable implements Serializable
    {
        @Override
        public void setChanged(){
            super.setChanged();

        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }


    @Override
    public void fromJson(JSONObject json) {
        // Base fields are read first. A missing label then throws inside the try, the stack trace
        // is printed, and every later field here, including the selected and playCount resets,
        // keeps its previous value.
        super.fromJson(json);

        try {
            label = json.getString("label");
            if (json.has("size")) {
                size = json.getInt("size");
            }
            if (json.has("length")) {
                length = json.getInt("length");
            }
            if (json.has("audioId")) {
                audioId = json.getString("audioId");
            }
            if (json.has("downloadUrl")) {
                downloadUrl = json.getString("downloadUrl");
            }
            if (json.has("downloadStatus")) {
                downloadStatus = json.getInt("downloadStatus");
            }
            // These two are never read from JSON; each load that gets past the label resets them
            // to false and 0.
            selected = false;
            playCount = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        // Builds on the base record's JSON so the keys below are added to it; downloadStatus,
        // selected, playCount and position2 are not written.
        json = super.toJson();
        try {
            json.put("label", label);
            json.put("length", length);
            json.put("size", size);
            json.put("audioId", audioId);
            json.put("downloadUrl", downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    public String getLabel()
    {
        return label;
    }

    public String getAudioId() {
        return audioId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getPosition2() {
        return position2;
    }

    public void setPosition(long position) {
        this.position2 = position;
    }

    @Override
    public void addObserver(Observer obs) {
        notifier.addObserver(obs);
    }

    @Override
    public synchronized void deleteObserver(Observer obs) {
        notifier.deleteObserver(obs);
    }


    @Override
    public void notifyChange(String event, Object data)
    {
        DataEvent dataEvent = new DataEvent(event, data);
        // Observable notifies observers only while its changed flag is set, so setChanged must
        // come before notifyObservers.
        notifier.setChanged();
        notifier.notifyObservers(dataEvent);
        notifier.clearChanged();
    }



}
