/*
 * Declares the group operations a screen can call on the mediator that ShowMyGroupsCommand passes
 * to onProxyReady; MyGroupsMediator implements them.
 */
package com.tordenex.groups.view;

import java.util.ArrayList;

import com.tordenex.bookshelf.model.Group;
import org.a.a.a.b.d;

public interface MyGroupsActions extends d {

    void selectGroup(String groupId);

    ArrayList<Group> getGroups();

    void joinGroupByCode(String groupCode);

    /**
     * MyGroupsMediator forwards all three values unchanged to GroupService.joinByCode.
     */
    void updateGroup(String groupId, boolean ownerFlag, boolean subscriberFlag);

    void createGroup(final String groupName);

    void refreshGroups();

    void leaveGroup(String groupId);

    void deleteGroup(String groupId);

    void reloadGroups();

    void setGroupName(String groupName);

    int getGroupCount();
}
