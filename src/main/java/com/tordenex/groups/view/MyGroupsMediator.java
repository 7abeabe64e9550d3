/*
 * Connects the group list, edit and invite screens to two service objects, turning user actions
 * into service calls and incoming events into screen updates. Setup in a() gets a shared facade,
 * reuses or creates the group and member services under fixed keys, and hands the current book to
 * the activity and both services. Every action first checks connectivity and, when offline, shows
 * a no-internet notice instead of calling a service. Events arrive through a(e), which keeps the
 * groups list, the current group and the member filter in step and tells the matching screen to
 * refresh. The edit screen must be set through its setter before any edit event arrives, because
 * those paths do not check it for null.
 */
package com.tordenex.groups.view;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkChangeReceiver;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.MyGroupEditActivity;
import com.tordenex.groups.GroupInfo;
import com.tordenex.groups.MyGroupInviteMemberActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.groups.remote.GroupMemberService;
import com.tordenex.groups.remote.GroupService;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;

import java.util.ArrayList;

import org.a.a.a.b.e;

public class MyGroupsMediator extends org.a.a.a.c.c.a_2 implements MyGroupsActions {

    private GroupService groupProxy;

    private Book library;

    /**
     * Set by selectGroup and by moveGroupToTop; collectMemberIds and filterGroups read its
     * members, so it must be non-null before either runs.
     */
    private Group currentGroup;

    private String groupName;

    private org.a.a.a.c.b.a_2 facade;

    private MyGroupsActivity activity;

    private GroupMemberService editProxy;

    private MyGroupEditActivity editActivity;

    private MyGroupInviteMemberActivity inviteActivity;

    /**
     * Filled by filterGroups; getGroupFilter returns this same list, so a caller's reference
     * changes in place each time the filter runs.
     */
    private ArrayList<GroupInfo> groupFilter = new ArrayList<GroupInfo>();

    /**
     * Public groups of the book followed by its private ones. reloadGroups rebuilds it, the event
     * handlers reorder or prune it, and getGroups returns it live.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();

    public MyGroupsMediator(Activity activity) {
        // Uses the same name that ShowMyGroupsCommand looks up before deciding whether to build a
        // new mediator.
        super("MyGroupsMediator", activity);
    }

    @Override
    public void a(String s, Object o) {
        super.a(s, o);
        // o must be a MyGroupsActivity or the cast throws; every list-screen call below goes
        // through this field.
        this.activity = (MyGroupsActivity) o;
    }

    /**
     * Order matters: both proxy lookups need facade, and setLibrary passes the book to both
     * proxies, so they must exist before loadLibraryGroups runs.
     */
    @Override
    public void a() {
        super.a();
        this.facade = OpenPageFacade.getInstance();
        initGroupProxy();
        initEditProxy();
        loadLibraryGroups();
    }

    private void initEditProxy() {
        // When facade.h gives false for the key, a new GroupMemberService is created and passed to
        // facade.a; otherwise the object from facade.k is cast and reused.
        if (!facade.h("MY_GROUP_EDIT_PROXY")) {
            this.editProxy = new GroupMemberService("MY_GROUP_EDIT_PROXY");
            this.facade.a(editProxy);
        } else {
            this.editProxy = (GroupMemberService) facade.k("MY_GROUP_EDIT_PROXY");
        }
    }

    private void initGroupProxy() {
        // Same create-or-reuse steps as initEditProxy, for the group service under MY_GROUP_PROXY.
        if (!facade.h("MY_GROUP_PROXY")) {
            this.groupProxy = new GroupService("MY_GROUP_PROXY");
            this.facade.a(groupProxy);
        } else {
            this.groupProxy = (GroupService) facade.k("MY_GROUP_PROXY");
        }
    }

    private void loadLibraryGroups() {
        BookshelfPresenter presenter = (BookshelfPresenter) this.facade.k("LIBRARY_PROXY");
        // With no object under LIBRARY_PROXY the book is left unset, and nothing reaches the
        // activity or the proxies.
        if (presenter != null) {
            this.setLibrary(presenter.getCurrentBook());
        }
    }

    /**
     * Needs activity, groupProxy and editProxy already set, because it hands the book to each of
     * them.
     */
    protected void setLibrary(Book book) {
        this.library = book;
        activity.setBook(this.library);
        groupProxy.setBookshelf(book);
        editProxy.setBookshelf(book);
    }

    public Book getLibrary() {
        return library;
    }


    public void setEditActivity(MyGroupEditActivity activity) {
        this.editActivity = activity;
    }

    public void setInviteActivity(MyGroupInviteMemberActivity activity) {
        this.inviteActivity = activity;
    }

    @Override
    public void selectGroup(String groupId) {
        // An unknown id gives null here, and that null is also passed on to editProxy.
        this.currentGroup = findGroup(groupId);
        editProxy.setCurrentGroup(currentGroup);
    }

    @Override
    public ArrayList<Group> getGroups() {
        return groups;
    }

    @Override
    public void joinGroupByCode(String groupCode) {

        // Every action below follows this pattern: with no connection the service is never called
        // and the list activity shows its no-internet notice.
        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            groupProxy.joinGroupByCode(groupCode);
        } else {
            activity.showNoInternet();
        }
    }

    @Override
    public void updateGroup(String groupId, boolean ownerFlag, boolean subscriberFlag) {

        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            groupProxy.joinByCode(groupId, ownerFlag, subscriberFlag);
        } else {
            activity.showNoInternet();
        }
    }

    @Override
    public void createGroup(final String groupName) {

        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            groupProxy.createGroup(groupName);
        } else {
            activity.showNoInternet();
        }
    }

    @Override
    public void refreshGroups() {
        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            // The shared dialog is bound to the list activity with attach before
            // getInstance().show uses it.
            LoadingDialog.attach(activity);
            LoadingDialog.getInstance().show(activity.getString(R.string.READER_LOADING_CONTENT), "", true);
            groupProxy.loadGroups();
        } else {
            activity.showNoInternet();
        }
    }

    @Override
    public void leaveGroup(String groupId) {
        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            groupProxy.leaveGroup(groupId);
        } else {
            activity.showNoInternet();
        }
    }

    @Override
    public void deleteGroup(String groupId) {
        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            groupProxy.deleteGroup(groupId);
        } else {
            activity.showNoInternet();
        }
    }

    /**
     * Linear search in list order where the first match wins, for example ids [a, b] and id b
     * return the second entry. It returns null when nothing matches, and a group whose getId() is
     * null would throw here.
     */
    public Group findGroup(String id) {
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.getId().equals(id)) {

                return group;
            }
        }
        return null;
    }

    @Override
    public void reloadGroups() {
        // library must be set. A null list from either getter is skipped, so a book with only
        // private groups yields just those.
        groups.clear();
        ArrayList<Group> publicGroups = library.getPublicGroups();
        ArrayList<Group> privateGroups = library.getPrivateGroups();
        if (publicGroups != null) {
            groups.addAll(publicGroups);
        }
        if (privateGroups != null) {
            groups.addAll(privateGroups);
        }
    }

    @Override
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Reloads first, so any order left by an earlier move is lost. Example: [A, B, C] with id C
     * becomes [C, A, B], C becomes current, and true is returned. An unknown id leaves the freshly
     * reloaded list in book order and returns false.
     */
    protected boolean moveGroupToTop(String groupId) {
        reloadGroups();
        Group group = findGroup(groupId);
        if (group == null) {
            return false;
        } else {
            currentGroup = group;
            groups.remove(group);
            groups.add(0, group);
            return true;
        }
    }

    public ArrayList<GroupInfo> getGroupFilter() {
        return groupFilter;
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }

    public void fetchEditData() {
        // When offline this does nothing and shows no notice. The loading text comes from
        // editActivity, so the edit screen must be set.
        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            LoadingDialog.getInstance().show(editActivity.getString(R.string.READER_LOADING_CONTENT), "", true);
            editProxy.loadMembers();
        }
    }

    public void inviteMembers(ArrayList<String> emails) {

        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            editProxy.sendInvites(emails);
        } else {
            // The offline notice goes to the invite screen when one is set, and otherwise to the
            // edit screen.
            if (inviteActivity != null) {
                inviteActivity.showNoInternet();
            } else {
                editActivity.showNoInternet();
            }
        }
    }

    /**
     * Returns true once the request has gone to the member service and false when offline. The
     * owner and subscriber id lists are built from the current group's members, and the current
     * time is sent with them.
     */
    public boolean saveGroupEdits(String groupName, ArrayList<String> removedIds, ArrayList<String> joinCodeChanges) {

        if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
            ArrayList<String> owners = new ArrayList<String>();
            ArrayList<String> subscribers = new ArrayList<String>();
            collectMemberIds(owners, subscribers);
            editProxy.editGroup(groupName, owners, subscribers, removedIds, joinCodeChanges, AppUtils.getCurrentTimestamp());
            return true;
        } else {
            editActivity.showNoInternet();
            return false;
        }
    }

    private void collectMemberIds(ArrayList<String> owners, ArrayList<String> subscribers) {
        // Members are split on getOwner(): exactly "owners" or "subscribers", with any other value
        // dropped. Example: members with roles owners, subscribers and other put one id in each
        // list.
        ArrayList<GroupInfo> members = currentGroup.getMembers();
        for (int i = 0; i < members.size(); i++) {
            GroupInfo info = members.get(i);
            if (info.getOwner().equals("owners")) {
                owners.add(info.getId());
            } else if (info.getOwner().equals("subscribers")) {
                subscribers.add(info.getId());
            }
        }
    }

    /**
     * Only one or two codes filter. Zero codes, or three or more, keep every member: [x] keeps
     * members whose join code is x, while [x, y, z] keeps all.
     */
    public void filterGroups(ArrayList<String> codes) {
        groupFilter.clear();
        ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
        // Works on a copy of the current group's members, so currentGroup must not be null.
        list.addAll(currentGroup.getMembers());

        if (codes.size() > 0 && codes.size() < 3) {
            for (int i = 0; i < list.size(); i++) {
                GroupInfo groupInfo = list.get(i);
                if (codes.contains(groupInfo.getJoinCode())) {
                    groupFilter.add(groupInfo);
                }
            }
        } else {
            groupFilter.addAll(list);
        }
    }

    public void showToast(final String msg, final Context context) {
        // Posting through runOnUiThread lets this be called from any thread, because a toast must
        // be shown on the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(context, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void a(e event) {
        // Switches on the string from event.a(); for the created, joined and removed cases,
        // event.b().toString() supplies the group id. Any other string matches no case and nothing
        // happens.
        switch (event.a()) {

            case "ALL_GROUPS_DETAIL_FETCHED":
                onAllGroupsFetched();
                break;

            case "SUCCESSFULLY_GROUP_CREATED":
                onGroupCreated(event.b().toString());
                break;

            case "SUCCESSFULLY_JOINED_GROUP":
                onGroupJoined(event.b().toString());
                break;

            case "group_left_successfully":
                showToast(activity.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG), activity);
                onGroupRemoved(event.b().toString());
                break;

            case "group_deleted_successfully":
                showToast(activity.getString(R.string.GROUP_DELETED_SUCCESSFULLY_MSG), activity);
                onGroupRemoved(event.b().toString());
                break;

            case "successfully_invite_rejected":
                showToast(activity.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG), activity);
                onGroupRemoved(event.b().toString());
                break;

            case "ALL_GROUP_MEMBERS_FETCHED":
                // Calls the edit screen without a null check.
                this.editActivity.refreshGroup();
                break;

            case "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS":
                onInviteSent();
                break;

            case "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST":
                onGroupUpdated();
                break;

            case "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS":
                showEditError((String) this.editActivity.getString(R.string.MYGROUP_UPDATE_FAILED_MESSAGE));
                break;

            case "MY_GROUP_EDIT_INVITE_SERVER_ERRORS":
                String msg = editActivity.getString(R.string.MYGROUP_INVITE_FAILED_MESSAGE);
                showEditError(msg);
                break;

            case "successfully_joined_group_from_deeplinking":
                AppUtils.showToast(activity, activity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), Toast.LENGTH_SHORT);
                // A join from a deep link reloads everything from the service instead of moving
                // one group locally.
                refreshGroups();
                break;
        }
    }

    /**
     * Errors reach the edit screen only while no invite screen is set; otherwise they are dropped.
     */
    private void showEditError(String msg) {
        if (inviteActivity == null) {
            this.editActivity.onGroupChanged(msg);
        }
    }

    /**
     * After a save it shows the status and reloads members, so the edit screen shows the server's
     * data.
     */
    private void onGroupUpdated() {
        String msg = editActivity.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE);
        this.editActivity.showStatus(msg);
        this.fetchEditData();
    }

    private void onInviteSent() {
        // With an invite screen open, it shows a toast, closes that screen and reloads members;
        // otherwise the edit screen is told the resend finished.
        if (inviteActivity != null) {
            String msg = inviteActivity.getString(R.string.MYGROUP_INVITE_SENT_MESSSAGE);
            AppUtils.showToast(inviteActivity, msg, Toast.LENGTH_SHORT);
            this.inviteActivity.finish();
            this.fetchEditData();
        } else {
            this.editActivity.onResendDone();
        }
    }

    private void onGroupRemoved(String groupId) {
        // Removes the group locally without rebuilding from the book. For an unknown id, findGroup
        // gives null and remove(null) changes nothing.
        groups.remove(findGroup(groupId));
        activity.refreshList();
    }

    private void onAllGroupsFetched() {
        // Keeps the current group at the top across a refresh. If that group has gone,
        // moveGroupToTop has still reloaded the list before returning false.
        if (currentGroup != null) {
            moveGroupToTop(currentGroup.getId());
        } else {
            reloadGroups();
        }
        activity.refreshList();
    }

    private void onGroupJoined(String groupId) {
        AppUtils.showToast(activity, activity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), Toast.LENGTH_SHORT);
        this.moveGroupToTop(groupId);
        activity.refreshList();
    }

    /**
     * Like onGroupJoined, this makes the new group current through moveGroupToTop before the list
     * refreshes.
     */
    private void onGroupCreated(String groupId) {
        AppUtils.showToast(activity, activity.getString(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE), Toast.LENGTH_SHORT);
        this.moveGroupToTop(groupId);
        activity.refreshList();
    }

    @Override
    public String[] i() {
        return new String[]{"ALL_GROUPS_DETAIL_FETCHED", "SUCCESSFULLY_JOINED_GROUP",
                "ALL_GROUP_MEMBERS_FETCHED", "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
                "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST", "MY_GROUP_EDIT_INVITE_SERVER_ERRORS",
                "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS", "successfully_joined_group_from_deeplinking",
                "successfully_invite_rejected", "group_deleted_successfully",
                "group_left_successfully", "SUCCESSFULLY_GROUP_CREATED"};
    }
}
