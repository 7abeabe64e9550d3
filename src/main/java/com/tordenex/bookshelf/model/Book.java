/*
 * Observable, serializable model of one bookshelf title. updateFromJson merges a JSON record into
 * the fields, handing the "groups" string to parseGroups and the "subscriptions" array to
 * parseSubscriptions, and toJsonString writes a subset back out with local paths rebased on an app
 * root URL. Member groups live both in groupsJson, a JSONArray whose elements are Group objects
 * rather than JSONObjects, and in privateGroups, while pending invitations sit in publicGroups,
 * counted by pendingInvites. The TOC, glossary, enrichment and annotation loaders each refill
 * their list, and the TOC and enrichment loaders then broadcast a DataEvent through notifyChange.
 */
package com.tordenex.bookshelf.model;

import android.util.Log;

import com.taldatra.event.DataEvent;
import com.taldatra.util.SerializableJsonArray;
import com.tordenex.bookmark.Bookmark;
import com.tordenex.main.AppState;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.Resource;
import com.tordenex.tracking.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Book class is a simple Java Bean, except that it is observable, so that view components
 * can register to hear when a Book's state changes.
 *
 */
public class Book extends Observable implements Serializable {

    private String id;
    private String title;
    /**
     * Starts empty because updateFromJson only copies "cover" while this is still empty, so the
     * first cover received sticks across later updates.
     */
    private String cover="";
    private String isbn;
    private String author;
    private String expiry;
    private String publisher;
    private String copyright;
    private String description;
    private String srcUrl;
    private String packageDocPath;
    private String downloadUrl;
    private String encryptionKey;
    private String lastReadLocation;
    /**
     * Kept as a string; "0" until a "lastSyncTime" key or setLastSyncTime supplies another value.
     */
    private String lastSyncTime = "0";
    private Group primaryGroup;
    private Group secondaryGroup;
    private ArrayList<Group> privateGroups;
    private ArrayList<Group> publicGroups;
    /**
     * Holds Group instances, which getGroupIds, getGroupJsonList, getAllGroupsJson and
     * toJsonString cast back; null until addGroup or parseGroups(..., false) creates it, and
     * transient, so a deserialized Book has it null again.
     */
    private transient  JSONArray groupsJson;
    private int typeCode;
    private int downloadStatus;
    private int bookReadStatus;
    private int bookStatus;
    private boolean downloadable;
    private String opcrUrl = "";
    private long updatedMs = 0;
    /**
     * Carried under the JSON key "searchDBDownloadStatus" in both updateFromJson and toJsonString.
     */
    private int readCount = 0;
    private transient JSONObject settings;
    /**
     * Boxed, so it stays null until setCachedFlag is called.
     */
    private Boolean cachedFlag;
    private String notes = "";
    private boolean glossaryDefined = true;
    private int mode;
    private String version ="";
    private String revokeMessage = "";
    /**
     * -1 until the "updateRequiredOnType" key or setUpdateRequiredType sets it; NotificationModel
     * uses the same default.
     */
    private int updateRequiredOnType=-1;
    /**
     * These entries are com.tordenex.main.user.Book, a different class from this one.
     */
    private ArrayList<com.tordenex.main.user.Book> tocEntries = new ArrayList<com.tordenex.main.user.Book>();
    private int bookDetailStatus;
    private long startTime;
    private long endTime;
    private long lastSyncMs;

    /**
     * Filled from the "isBookDetailPopulated" key in updateFromJson.
     */
    private int searchDbStatus;

    /**
     * Filled from the "isSaveSyncPopulated" key in updateFromJson.
     */
    private int saveSyncStatus;
    /**
     * Substituted by updateFromJson when "version" is present but empty.
     */
    private String defaultVersion="1.0.0";

    public String getTagline() {
        return tagline;
    }

    private String tagline = "";

    /**
     * Counts the entries parseGroups(..., true) puts in publicGroups; removePendingGroup lowers it
     * by one and a "pendingInvites" key overwrites it.
     */
    private int pendingInvites;
    /**
     * Null until updateFromJson sees "subscriptions"; getFirstSubscriptionStatus needs it
     * non-null, while the other subscription methods check for null first.
     */
    private ArrayList<Subscription> subscriptions;
    private boolean searchDbEncrypted;
    private JSONObject eventMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    public String getSrcUrl() {
        return srcUrl;
    }

    public String getPackageDocPath() {
        return packageDocPath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getLastReadLocation() {
        return lastReadLocation;
    }

    public void setLastReadLocation(String lastRead) {
        lastReadLocation = lastRead;
    }

    public JSONArray getGroupsJson() {
        return groupsJson;
    }
    /**
     * Creates both containers on first use and appends the group to each, so groupsJson and
     * privateGroups grow together; the JSONArray stores the Group object itself.
     */
    public void addGroup(Group group){
        if(privateGroups == null){
            privateGroups = new ArrayList<Group>();
        }
        if(groupsJson == null){
            groupsJson = new JSONArray();
        }
        this.privateGroups.add(group);
        groupsJson.put(group);
    }


    public int getUpdateRequiredType() {
        return updateRequiredOnType;
    }

    public void setUpdateRequiredType(int updateRequiredType) {
        this.updateRequiredOnType = updateRequiredType;
    }

    public boolean isGlossaryDefined() {
        return glossaryDefined;
    }

    public String getVersion() {
        return version;
    }

    public int getBookReadStatus() {
        return bookReadStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public Boolean getCachedFlag() {
        return cachedFlag;
    }

    public void setCachedFlag(Boolean value) {
        cachedFlag = value;
    }

    /**
     * Not final: setEnrichmentData swaps in a caller's list.
     */
    private ArrayList<DownloadItem> enrichmentData = new ArrayList<DownloadItem>();
    private ArrayList<Resource> glossary = new ArrayList<Resource>();
    public ArrayList<com.tordenex.main.user.Book> getTocEntries() {
        return tocEntries;
    }

    public ArrayList<DownloadItem> getEnrichmentData() {
        return enrichmentData;
    }

    public ArrayList<Resource> getGlossary() {
        return glossary;
    }

    public ArrayList<Bookmark> getAnnotations() {
        return annotations;
    }

    /**
     * Public and mutable, so code outside the class can change the list that annotationsToJson
     * serializes.
     */
    public ArrayList<Bookmark> annotations = new ArrayList<Bookmark>();

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public JSONObject getEventMetadata() {
        return eventMetadata;
    }

    /**
     * Linear scan returning the first entry whose id equals the argument, or null; the argument
     * must be non-null because equals is called on it.
     */
    public com.tordenex.main.user.Book findToc(String id){
        int total = tocEntries.size();
        for (int i = 0; i < total; i++) {
            com.tordenex.main.user.Book toc = tocEntries.get(i);
            if(id.equals(toc.getId())){
                return toc;
            }
        }
        return null;
    }


    /**Bookdetails begins**/
    public int getBookDetailStatus() {
        return bookDetailStatus;
    }

    public void setBookDetailStatus(int bookDetailStatus) {
        this.bookDetailStatus = bookDetailStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getBookStatus() {
        return bookStatus;
    }

    public long getLastSyncMs() {
        return lastSyncMs;
    }

    public int getSearchDbStatus() {
        return searchDbStatus;
    }

    public int getSaveSyncStatus() {
        return saveSyncStatus;
    }

    public int getMode() {
        return mode;
    }
    /** BookDetails end**/


    public Group getPrimaryGroup() {
        return primaryGroup;
    }

    public Group getSecondaryGroup() {
        return secondaryGroup;
    }

    public ArrayList<Group> getPrivateGroups() {
        return privateGroups;
    }

    public ArrayList<Group> getPublicGroups() {
        return publicGroups;
    }

    /**
     * @return the opcrUrl
     */
    public String getOpcrUrl() {
        return opcrUrl;
    }

    public long getUpdatedMs() {
        return updatedMs;
    }

    public int getReadCount() {
        return readCount;
    }

    /**
     * Collects each Group's id from groupsJson in order; groupsJson must already exist or the
     * length call throws NullPointerException.
     */
    public JSONArray getGroupIds()
    {
        JSONArray ids = new JSONArray();
        Group group = null;
        for(int i = 0; i<groupsJson.length(); i++){
            try {
                group = (Group)groupsJson.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ids.put(group.getId());
        }

        return ids;
    }
    /**
     * Same walk as getGroupIds, but returns each Group converted by its toJson in a plain list.
     */
    public ArrayList<JSONObject> getGroupJsonList()
    {
        JSONArray id = this.groupsJson;
        ArrayList<JSONObject> groups = new ArrayList<JSONObject>();
        Group group = null;
        for(int i = 0; i<id.length(); i++){
            try {
                group = (Group)id.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            groups.add(group.toJson());
        }

        return groups;
    }

    /**
     * Each subscription goes through toJsonWithTpId; a null subscriptions list yields an empty
     * array.
     */
    public JSONArray getSubscriptionsJson() {
        ArrayList<Subscription> subs = this.subscriptions;
        JSONArray jsonArray = new JSONArray();
        if(subs!=null){
            for(int i = 0; i<subs.size(); i++){
                jsonArray.put(subs.get(i).toJsonWithTpId());
            }
        }
        return jsonArray;
    }

    /**
     * Like getSubscriptionsJson but uses plain toJson for each entry.
     */
    public JSONArray getSubscriptionIdsJson() {
        ArrayList<Subscription> subs = this.subscriptions;
        JSONArray jsonArray = new JSONArray();
        if(subs!=null){
            for(int i = 0; i<subs.size(); i++){
                jsonArray.put(subs.get(i).toJson());
            }
        }
        return jsonArray;
    }

    /**
     * Returns the first subscription whose type equals the argument, or null when none matches or
     * the list is null; an entry that throws, such as one with a null type, is logged and skipped.
     */
    public Subscription findSubscription(String type){
        ArrayList<Subscription> subs = this.subscriptions;
        if(subs == null)return null;
        for(int i = 0; i<subs.size(); i++){
            try{
                Subscription subscription = subs.get(i);
                if(subscription.getType().equals(type)){
                    return subscription;
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null rather than false when subscriptions is null, so unboxing the result into a
     * boolean would throw NullPointerException; otherwise true only if some entry has type
     * "portal", getSample() true and status "active".
     */
    public Boolean hasPortalSubscription(){
        ArrayList<Subscription> subs = this.subscriptions;
        if(subs == null)return null;
        for(int i = 0; i<subs.size(); i++){
            try{
                Subscription subscription = subs.get(i);
                if(subscription.getType().equals("portal") && subscription.getSample() &&
                        subscription.getStatus().equals("active")){
                    return true;
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }
    public int getPendingInvites() {
        return pendingInvites;
    }

    public void setPendingInvites(int pendingInvites) {
        this.pendingInvites = pendingInvites;
    }

    public boolean isSearchDbEncrypted() {
        return searchDbEncrypted;
    }

    /**
     * Looks up an invitation in publicGroups by id. On a match the group always leaves
     * publicGroups and pendingInvites drops by one; when isAccepted it first loses its pending
     * flag and joins the member groups through addGroup. Null, blank or unknown ids and a null
     * publicGroups return false.
     */
    public boolean removePendingGroup(String id, boolean isAccepted) {
        if(this.publicGroups == null){
            return false;
        }
        if(id != null && id.trim().length() > 0){
            for (int i = 0; i < this.publicGroups.size(); i++){
                Group group = this.publicGroups.get(i);
                if(group.getId().equals(id)){
                    if(isAccepted){
                        group.setHasStatusPending(false);
                        addGroup(group);
                    }
                    // Removing inside the loop works because the method returns right after.
                    this.publicGroups.remove(group);
                    pendingInvites -=1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first matching group from privateGroups only; a non-blank id while privateGroups
     * is still null throws NullPointerException.
     */
    public boolean removeGroup(String id) {
        if(id != null &&  id.trim().length() > 0){
            for(int i = 0; i<this.privateGroups.size(); i++){
                Group group = this.privateGroups.get(i);
                if(group.getId().equals(id)){
                    this.privateGroups.remove(group);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists member groups from groupsJson followed by pending ones from publicGroups, all as
     * JSONObjects; groupsJson must be non-null.
     */
    public JSONArray getAllGroupsJson() {
        JSONArray allGroups = new JSONArray();
        for(int i = 0; i<this.groupsJson.length(); i++){
            allGroups.put(((Group)groupsJson.opt(i)).toJson());
        }
        if(this.publicGroups != null){
            for (int i = 0; i < this.publicGroups.size(); i++){
                allGroups.put(this.publicGroups.get(i).toJson());
            }
        }
        return allGroups;
    }

    /**
     * Returns the first non-blank tpSubscriptionId, or, if none is non-blank, the value of the
     * last entry: [null, " "] gives " " and [" ", "t1"] gives "t1". An empty list gives null and a
     * null list throws NullPointerException.
     */
    public String getFirstSubscriptionStatus() {
        String subscriptionStatus = null;
        for (int i = 0; i< subscriptions.size(); i++){
            subscriptionStatus = subscriptions.get(i).getTpSubscriptionId();
            if(subscriptionStatus != null && subscriptionStatus.trim().length() > 0){
                break;
            }
        }
        return subscriptionStatus;
    }

    /**
     * Serializes a subset of the fields, rebasing local paths on appRootUrl: with appRootUrl
     * "/root" and cover "/c.png", "cover" becomes "/root/c.png", "src_url" becomes "/root" and the
     * stored srcUrl moves to "web_src_url".
     */
    public String toJsonString(String appRootUrl, boolean updateOpcr, boolean includedEventMetadata){
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.id);
            data.put("title", this.title);
            data.put("cover", appRootUrl+this.cover);
            data.put("isbn", this.isbn);
            data.put("author", this.author);
            data.put("expiry", this.expiry);
            data.put("publisher", this.publisher);
            data.put("copyright", this.copyright);
            data.put("description", this.description);
            data.put("src_url", appRootUrl);
            data.put("web_src_url", this.srcUrl);
            data.put("package_doc_path", this.packageDocPath);
            data.put("download_url", this.downloadUrl);
            data.put("encryptionKey", this.encryptionKey);
            data.put("lastReadLocation", this.lastReadLocation);
            // With updateOpcr the stored opcrUrl is replaced by appRootUrl plus a trailing slash,
            // for example "/root/".
            if(updateOpcr){
                data.put("opcr_url", appRootUrl+"/");
            } else {
                data.put("opcr_url", this.opcrUrl);
            }
            data.put("searchDBDownloadStatus", this.readCount);
            // Save groups
            JSONArray savedGroups = new JSONArray();
            // A null groupsJson is written as an empty groups array.
            if(this.groupsJson != null && this.groupsJson.length() >0){
                for(int i = 0; i<this.groupsJson.length(); i++){
                    savedGroups.put(((Group)this.groupsJson.get(i)).toJson());
                }
            }
            data.put("groups", new SerializableJsonArray(savedGroups).getWrappedArray());
            data.put("downloadStatus", this.downloadStatus);
            data.put("bookReadStatus", this.bookReadStatus);
            data.put("bookStatus", this.bookStatus);
            data.put("version", this.version);
            data.put("subscriptions", this.getSubscriptionsJson());
            data.put("glossaryDefined", this.glossaryDefined);
            data.put("pendingInvites", this.pendingInvites);
            data.put("isSearchDBEncrypted", this.searchDbEncrypted);

            // Event metadata is written only when it is present and the caller asked for it.
            if(eventMetadata!=null && includedEventMetadata) {
                data.put("eventMetadata", eventMetadata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    /**
     * Merges a JSON record into this book. Only "id" is required; every other key is copied only
     * when present, so absent keys keep their current values. A JSONException, such as a missing
     * "id" or a wrongly typed value, aborts the rest of the merge and leaves the fields already
     * set updated.
     */
    public void updateFromJson(JSONObject book) {
        try {
            this.id = book.getString("id");
            if (book.has("title")) {
                this.title = book.getString("title");
            }
            if (book.has("cover") && this.cover.equals("")) {
                this.cover = book.getString("cover");
            }
            if (book.has("isbn")) {
                this.isbn = book.getString("isbn");
            }
            if (book.has("author")) {
                this.author = book.getString("author");
            }
            if (book.has("expiry")) {
                this.expiry = book.getString("expiry");
            }
            if (book.has("publisher")) {
                this.publisher = book.getString("publisher");
            }
            if (book.has("copyright")) {
                this.copyright = book.getString("copyright");
            }
            if (book.has(Constants.pagesKey)) {
                this.typeCode = book.getInt(Constants.pagesKey);
            }
            if (book.has("description")) {
                this.description = book.getString("description");
            }
            if (book.has("src_url")) {
                this.srcUrl = book.getString("src_url");
            }

            if(book.has("package_doc_path")){
                String packageDocPath = book.getString("package_doc_path");
                // Forces a leading slash: "OPS/book.opf" becomes "/OPS/book.opf" and an empty
                // value becomes "/".
                if(!(packageDocPath.indexOf("/")==0)){
                    packageDocPath = "/" + packageDocPath;
                }
                this.packageDocPath = packageDocPath;
            }

            if (book.has("download_url")) {
                this.downloadUrl = book.getString("download_url");
            }

            Log.d("JSLog", "value ---  "+book.isNull("encryptionKey"));

            // An explicit JSON null leaves the current key unchanged.
            if (book.has("encryptionKey") && !book.isNull("encryptionKey")) {
                this.encryptionKey = book.getString("encryptionKey");
            }

            if (book.has("lastReadLocation")) {
                this.lastReadLocation = book.getString("lastReadLocation");
            }

            if (book.has("opcr_url")) {
                this.opcrUrl = book.getString("opcr_url");
            }

            if(book.has("groups")){
                String group = book.getString("groups");
                // An empty groups string keeps the current groups; anything else rebuilds the
                // member lists through parseGroups(..., false).
                if(!group.equals("")){
                    this.parseGroups(group, false);
                }
            }

            if (book.has("downloadStatus")) {
                this.downloadStatus = book.getInt("downloadStatus");
            }

            if (book.has("searchDBDownloadStatus")) {
                this.readCount = book.getInt("searchDBDownloadStatus");
            }

            if (book.has("bookReadStatus")) {
                this.bookReadStatus = book.getInt("bookReadStatus");
            }
            if (book.has("lastSyncTime")) {
                this.lastSyncTime = book.getString("lastSyncTime");
            }
            if (book.has("settings")) {
                this.settings = book.getJSONObject("settings");
            }
            if (book.has("isBookDetailPopulated")) {
                this.searchDbStatus = book.getInt("isBookDetailPopulated");
            }

            if (book.has("isSaveSyncPopulated")) {
                this.saveSyncStatus = book.getInt("isSaveSyncPopulated");
            }

            // A non-empty version is taken as is, a present but empty one becomes defaultVersion
            // "1.0.0", and an absent key keeps the current version.
            if (book.has("version") && !book.getString("version").equals("")) {
                this.version = book.getString("version");
            } else if(book.has("version")){
                this.version = defaultVersion;
            }

            if(book.has("updateRequiredOnType")){
                this.updateRequiredOnType = book.getInt("updateRequiredOnType");
            }

            if(book.has("subscriptions")){
                // The top-level "tpSubscriptionId", if any, is given to every parsed subscription.
                String tpSubscriptionId = null;
                if(book.has("tpSubscriptionId")){
                    tpSubscriptionId = book.getString("tpSubscriptionId");
                }
                this.parseSubscriptions(book.getJSONArray("subscriptions"), tpSubscriptionId);
            }

            if(book.has("revokeMessage")){
                this.revokeMessage = book.getString("revokeMessage");
            }

            if(book.has("glossaryDefined")){
                this.glossaryDefined = book.getBoolean("glossaryDefined");
            }

            if(book.has("bookStatus")){
                // Has its own try, so a non-integer bookStatus is logged without aborting the keys
                // after it.
                try{
                    this.bookStatus = book.getInt("bookStatus");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            if(book.has("pendingInvites")){
                this.pendingInvites = book.getInt("pendingInvites");
            }

            if(book.has("isSearchDBEncrypted")){
                this.searchDbEncrypted = book.getBoolean("isSearchDBEncrypted");
            }

            if(book.has("eventMetadata")){
                this.eventMetadata = book.getJSONObject("eventMetadata");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list; every element receives the same tpSubscriptId.
     */
    private void parseSubscriptions(JSONArray subscriptions, String tpSubscriptId){
        this.subscriptions = new ArrayList<Subscription>();
        for(int i = 0; i<subscriptions.length(); i++){
            JSONObject subscription = null;
            try {
                subscription = subscriptions.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Subscription sub = new Subscription();
            sub.fromJson(subscription, tpSubscriptId);
            this.subscriptions.add(sub);
        }
    }

    /**
     * Rebuilds one side of the group state from a JSON array string. public_ false resets
     * groupsJson and privateGroups; true resets publicGroups and pendingInvites and marks every
     * incoming group pending. Returns the parsed array as a string, or "" when parsing fails,
     * leaving the reset containers empty or partly filled.
     */
    public String parseGroups(String groups, boolean public_) {
        if(!public_){
            this.groupsJson = new JSONArray();
            this.privateGroups = new ArrayList<Group>();
        } else{
            this.pendingInvites = 0;
            publicGroups = new ArrayList<Group>();
        }
        try {
            JSONArray arr = new JSONArray(groups);
            JSONArray groups_ = new SerializableJsonArray(arr).getWrappedArray();
            for(int i = 0; i<groups_.length(); i++){
                JSONObject group = groups_.getJSONObject(i);
                if(public_){
                    group.put("hasStatusPending", true);
                }
                Group group_ = new Group();
                group_.fromJson(group);
                // A group counts as archived when one of its owners has the id
                // AppState.lastBookId.
                group_.setArchived(this.isSelfGroup(group_));
                String groupType = group_.getGroupType();
                // Every non-pending group from the member list lands in groupsJson whatever its
                // type, so "private" and "public" groups appear there but not in privateGroups.
                if(!public_ && !group_.getHasStatusPending()){
                    this.groupsJson.put(group_);
                }

                // The last "private" group becomes primaryGroup and the last "public" one
                // secondaryGroup. Example with public_ false and types private, team and a pending
                // team: groupsJson gets the first two, primaryGroup the first, and privateGroups
                // only the second.
                if(groupType.equals("private")){
                    this.setPrimaryGroup(group_);
                } else if(groupType.equals("public")){
                    this.setSecondaryGroup(group_);
                }else{
                    if(public_){
                        //add to pending list
                        this.pendingInvites +=1;
                        this.publicGroups.add(group_);
                    } else {
                        if(!group_.getHasStatusPending()){
                            this.privateGroups.add(group_);
                        }
                    }
                }
            }
            return groups_.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * The group must have a non-null owners array; malformed owner entries are logged and skipped.
     */
    private boolean isSelfGroup(Group group_) {
        JSONArray owners = group_.getOwners();
        for(int o = 0; o<owners.length(); o++){
            try {
                if(owners.getJSONObject(o).getString("id").equals(AppState.lastBookId)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Refills the list, stamping every item with bookId and this book's isbn. The notification
     * fires even after a parse failure, so observers may receive a partial list.
     */
    public void loadEnrichmentData(JSONArray data, String bookId, boolean setStatus){
        enrichmentData.clear();
        try {
            data = new SerializableJsonArray(data).getWrappedArray();
            for (int i = 0; i<data.length(); i++){
                DownloadItem d = new DownloadItem();
                d.loadFromJson(data.getJSONObject(i), setStatus);
                d.setBookId(bookId);
                d.setIsbn(isbn);
                enrichmentData.add(d);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyChange("enrichmentDataPopulated", "");
    }

    /**
     * Clears the old list object before swapping in data, so any caller still holding the previous
     * list from getEnrichmentData sees it emptied.
     */
    public void setEnrichmentData(ArrayList<DownloadItem> data) {
        enrichmentData.clear();
        enrichmentData = data;
        notifyChange("enrichmentDataPopulated", "");
    }

    /**
     * Returns the first item whose id matches key ignoring case, or null.
     */
    public DownloadItem findEnrichmentData(String key){
        int total = enrichmentData.size();
        for(int i = 0; i<total; i++){
            DownloadItem d = enrichmentData.get(i);
            if(d.getId().equalsIgnoreCase(key)){
                return d;
            }
        }

        return null;
    }

    /**
     * Same case-insensitive first-match lookup over the glossary.
     */
    public Resource findGlossaryEntry(String gId){
        int tot = glossary.size();
        for(int i = 0; i<tot; i++){
            Resource res = glossary.get(i);
            if(res.getId().equalsIgnoreCase(gId)){
                return res;
            }
        }

        return null;
    }

    /**
     * Unlike the TOC and enrichment loaders, this sends no notification; a parse failure leaves
     * the entries read so far.
     */
    public void loadGlossary(String glossary) {
        this.glossary.clear();
        try {
            JSONArray glos = new JSONArray(glossary);
            for(int i = 0; i<glos.length(); i++){
                Resource res = new Resource();
                res.loadFromJson(glos.getJSONObject(i));
                this.glossary.add(res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadToc(String toc){
        tocEntries.clear();
        try {
            JSONArray toc_ = new JSONArray(toc);
            for(int i = 0; i<toc_.length(); i++){
                com.tordenex.main.user.Book toc_item = new com.tordenex.main.user.Book();
                toc_item.loadFromJson(toc_.getJSONObject(i));
                tocEntries.add(toc_item);
            }
            // Fires only when the whole TOC parsed; on failure the list keeps the entries read so
            // far and observers hear nothing.
            notifyChange("tocDataPopulated", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**BookDetail begins **/
    public void setDownloadStatus(int status) {
        downloadStatus = status;
    }

    public void setStartTime(long start) {
        startTime = start;
    }

    public void setEndTime(long end) {
        endTime = end;
    }

    public void setLastSyncMs(long syncMs) {
        lastSyncMs = syncMs;
    }

    public void setUpdatedMs(long ms) {
        updatedMs = ms;
    }

    public void setSearchDbStatus(int value) {
        searchDbStatus =  value;
    }

    public void setSaveSyncStatus(int value) {
        saveSyncStatus=  value;
    }

    public void setReadCount(int value) {
        readCount=value;
    }

    public void setBookReadStatus(int value) {
        bookReadStatus=  value;
    }

    public void setMode(int value) {
        mode=  value;
    }


    public void setSettings(JSONObject value) {
        settings=  value;
    }
    /**BookDetail ends **/

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
     * come first; each observer's update runs on the calling thread with the DataEvent as its
     * argument.
     */
    public void notifyChange(String property_, Object value_) {
        DataEvent e = new DataEvent(property_, value_);
        this.setChanged();
        this.notifyObservers(e);
        this.clearChanged();
    }

    public void loadAnnotations(String data) {
        annotations.clear();
        try {
            JSONArray annotationArr = new JSONArray(data);
            // The per-entry try lets one bad annotation be logged and skipped while the rest load;
            // an unparseable string leaves the list empty.
            for(Integer i = 0; i < annotationArr.length(); i++){
                try {
                    Bookmark bookmark = new Bookmark();
                    bookmark.parseJson(annotationArr.getJSONObject(i));
                    annotations.add(bookmark);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking for an existing bookmark, so repeated calls add duplicates;
     * unparseable data adds nothing.
     */
    public void addAnnotation(String data) {
        Bookmark bookmark = new Bookmark();
        try {
            bookmark.parseJson(new JSONObject(data));
            annotations.add(bookmark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * forWeb is passed through to every Bookmark's toJson.
     */
    public JSONArray annotationsToJson(Boolean forWeb)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i< annotations.size(); i++){
            jsonArray.put(annotations.get(i).toJson(forWeb));
        }
        return jsonArray;
    }

    public void setPrimaryGroup(Group value_) {
        primaryGroup=value_;
    }

    public void setSecondaryGroup(Group value_) {
        secondaryGroup=value_;
    }
}
