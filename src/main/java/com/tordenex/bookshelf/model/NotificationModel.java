/*
 * Parcelable copy of a subset of Book's fields. The Book constructor copies the values,
 * writeToParcel flattens them, and CREATOR rebuilds them through the Parcel constructor, which
 * must read the fields in exactly the order and types they were written. Groups, subscriptions and
 * the loaded lists are not carried, and several fields, such as description and downloadUrl, have
 * no accessor here and only survive the parcel round trip.
 */
package com.tordenex.bookshelf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationModel implements Parcelable {

    private String id;
    private String title;
    /**
     * The empty default only holds for the no-argument constructor; the other constructors
     * overwrite it.
     */
    private String cover="";
    private String isbn;
    private String description;
    private String srcUrl;
    private String downloadUrl;
    private int downloadStatus;
    private boolean downloadable;
    private int mode;
    private int detailStatus;
    private long startTime;
    private long endTime;
    private long syncTime;
    private int searchDbStatus;
    private int saveSyncStatus;
    /**
     * -1 matches Book's default for the same value.
     */
    private int updateRequiredType=-1;
    private String opcrUrl = "";
    private long updatedMs = 0;
    private int readCount = 0;
    private int bookStatus=0;
    private String version="";


    /**
     * Leaves every field at its declared default.
     */
    public NotificationModel() {
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(int detailStatus) {
        this.detailStatus = detailStatus;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getUpdateRequiredType() {
        return updateRequiredType;
    }

    public void setUpdateRequiredType(int updateRequiredType) {
        this.updateRequiredType = updateRequiredType;
    }

    public long getUpdatedMs() {
        return updatedMs;
    }

    public void setUpdatedMs(long updatedMs) {
        this.updatedMs = updatedMs;
    }


    /**
     * Reads fields in exactly the order and type writeToParcel writes them; a change on one side
     * must be mirrored on the other, or every later field is read from the wrong bytes.
     */
    protected NotificationModel(Parcel in) {
        id = in.readString();
        title = in.readString();
        cover = in.readString();
        isbn = in.readString();
        description = in.readString();
        srcUrl = in.readString();
        downloadUrl = in.readString();
        downloadStatus = in.readInt();
        // Booleans travel as one byte, and any non-zero value reads back as true.
        downloadable = in.readByte() != 0;
        mode = in.readInt();
        detailStatus = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        syncTime = in.readLong();
        searchDbStatus = in.readInt();
        saveSyncStatus = in.readInt();
        opcrUrl = in.readString();
        updatedMs = in.readLong();
        readCount = in.readInt();
        bookStatus = in.readInt();
        version = in.readString();
        updateRequiredType = in.readInt();
    }

    /**
     * Android finds this public static final field by the name CREATOR when unparceling; newArray
     * only allocates an array of nulls.
     */
    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };

    /**
     * 0 declares that no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; every field is written unconditionally, and this order defines the parcel
     * layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(isbn);
        dest.writeString(description);
        dest.writeString(srcUrl);
        dest.writeString(downloadUrl);
        dest.writeInt(downloadStatus);
        dest.writeByte((byte) (downloadable ? 1 : 0));
        dest.writeInt(mode);
        dest.writeInt(detailStatus);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(syncTime);
        dest.writeInt(searchDbStatus);
        dest.writeInt(saveSyncStatus);
        dest.writeString(opcrUrl);
        dest.writeLong(updatedMs);
        dest.writeInt(readCount);
        dest.writeInt(bookStatus);
        dest.writeString(version);
        dest.writeInt(updateRequiredType);
    }


    /**
     * Copies values from a non-null Book. syncTime takes the numeric lastSyncMs rather than Book's
     * lastSyncTime string, and detailStatus takes getBookDetailStatus. The cover is copied without
     * the app root prefix that Book.toJsonString adds.
     */
    public NotificationModel(Book book) {
        this.id = book.getId();
        this.title = book.getTitle();
        this.cover = book.getCover();
        this.isbn = book.getIsbn();
        this.description = book.getDescription();
        this.srcUrl = book.getSrcUrl();
        this.downloadUrl = book.getDownloadUrl();
        this.downloadStatus = book.getDownloadStatus();
        this.downloadable = book.isDownloadable();
        this.mode = book.getMode();
        this.detailStatus = book.getBookDetailStatus();
        this.startTime = book.getStartTime();
        this.endTime = book.getEndTime();
        this.syncTime = book.getLastSyncMs();
        this.searchDbStatus = book.getSearchDbStatus();
        this.saveSyncStatus = book.getSaveSyncStatus();
        this.opcrUrl = book.getOpcrUrl();
        this.updatedMs = book.getUpdatedMs();
        this.readCount = book.getReadCount();
        this.bookStatus = book.getBookStatus();
        this.version = book.getVersion();
        this.updateRequiredType = book.getUpdateRequiredType();
    }
}
