/*
 * Holds the feed's shared model: tag lists, the annotation list, the selected, pinned and hidden
 * tag filters, and three display flags. Setting the annotation list or removing a record notifies
 * observers right away, on the calling thread, through notifyChange with a named DataEvent.
 * Getters return the stored lists themselves, so observers and callers work on the same objects.
 */
package com.tordenex.reader.feeds.model;

import com.taldatra.event.DataEvent;
import com.tordenex.reader.annotation.model.AnnotationRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

public class FeedsState extends Observable implements Serializable {
    private ArrayList<String> allTags;
    private ArrayList<String> recentTags;
    private ArrayList<String> starredTags;
    private ArrayList<AnnotationRecord> annotations;
    /**
     * Selected, pinned and hidden tags start as empty lists, while all, recent and starred tags
     * stay null until they are set.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    private ArrayList<String> pinnedTags = new ArrayList<>();
    private ArrayList<String> hiddenTags = new ArrayList<>();
    private boolean sortByDateFlag = false;
    private boolean groupByBookFlag = false;
    private boolean hideDeletedFlag = false;

    public ArrayList<String> getSelectedTags() {
        return selectedTags;
    }

    public ArrayList<String> getPinnedTags() {
        return pinnedTags;
    }

    public void setSortByDateFlag(boolean sortByDateFlag) {
        this.sortByDateFlag = sortByDateFlag;
    }

    public boolean isSortByDateFlag() {
        return sortByDateFlag;
    }

    public void setGroupByBookFlag(boolean groupByBookFlag) {
        this.groupByBookFlag = groupByBookFlag;
    }

    public boolean isGroupByBookFlag() {
        return groupByBookFlag;
    }

    public void setHideDeletedFlag(boolean hideDeletedFlag) {
        this.hideDeletedFlag = hideDeletedFlag;
    }

    public boolean isHideDeletedFlag() {
        return hideDeletedFlag;
    }

    public ArrayList<String> getHiddenTags() {
        return hiddenTags;
    }

    public void setSelectedTags(ArrayList<String> selectedTags) {
        this.selectedTags = selectedTags;
    }

    public void setPinnedTags(ArrayList<String> pinnedTags) {
        this.pinnedTags = pinnedTags;
    }

    public void setHiddenTags(ArrayList<String> hiddenTags) {
        this.hiddenTags = hiddenTags;
    }

    /**
     * Replacing the list sends "updatedData", which makes observers such as the feed list reload.
     */
    public void setAnnotations(ArrayList<AnnotationRecord> annotations) {
        this.annotations = annotations;
        notifyChange("updatedData", null);
    }

    public ArrayList<AnnotationRecord> getAnnotations() {
        return annotations;
    }

    public void setAllTags(ArrayList<String> allTags) {
        this.allTags = allTags;
    }

    public void setRecentTags(ArrayList<String> recentTags) {
        this.recentTags = recentTags;
    }

    public void setStarredTags(ArrayList<String> starredTags) {
        this.starredTags = starredTags;
    }

    public ArrayList<String> getAllTags() {
        return allTags;
    }

    public ArrayList<String> getRecentTags() {
        return recentTags;
    }

    public ArrayList<String> getStarredTags() {
        return starredTags;
    }

    /**
     * Observers are only notified when the record was actually in the list, and the event carries
     * the removed record.
     */
    public void removeAnnotation(AnnotationRecord annotation) {
        if (this.annotations.contains(annotation)) {
            this.annotations.remove(annotation);
            notifyChange("deleteAnnotation", annotation);
        }
    }

    public void notifyChange(String command, Object data) {
        DataEvent event = new DataEvent(command, data);
        // Observable only notifies observers while its changed flag is set, so the flag is raised
        // first and cleared again after delivery.
        setChanged();
        notifyObservers(event);
        clearChanged();
    }
}
