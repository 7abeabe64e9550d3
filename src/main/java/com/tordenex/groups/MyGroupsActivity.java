/*
 * Screen listing the groups for one book, with a header for cover, title, author, group count and
 * pending invites, and actions on each group. Group data and commands go through a MyGroupsActions
 * proxy. onCreate reads the role from the intent, and setupAll then builds the header, list and
 * action bar from proxy and book, which must already be set through onProxyReady and setBook. Row
 * taps are decoded from string tags into a popup menu or direct actions; delete and leave pass a
 * yes/no dialog first, and edit and delete check connectivity.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkChangeReceiver;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.components.JoinGroupDialog;
import com.tordenex.groups.controller.ShowMyGroupsCommand;
import com.tordenex.groups.view.MyGroupsActions;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.HashMap;

public class MyGroupsActivity extends BaseActivity implements View.OnClickListener, ProxyCallback {

	// data members
	private org.a.a.a.c.b.a_2 facade;
	private MyGroupsActions proxy;
	private Book book;
	private MyGroupsAdapter groupsAdapter;
	private String groupType; // "2" shows the create group button and edit/delete options
	
	// UI members
	private ImageView bookCover;
	private TextView bookTitle, bookAuthor, groupCountText,pendingInvitesText;
	private ListView groupsList;
	private Button haveGroupCodeButton, createGroupButton;
	private LinearLayout pendingInvitesLayout;
	private TextView noDataText;
	private RelativeLayout noInternetLayout;

	private PopupWindow optionsPopup = null;
	private ListView optionsList = null;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // This is read before initialize, because bindHeader, which runs inside it, compares the
        // role with "2".
        groupType=getIntent().getStringExtra(Constants.roleIdKey);
        initialize();
		// A deep link opens the requested group with forum set to true instead of refreshing, then
		// clears the extra so a recreated activity given the same intent does not open it again.
		// Otherwise groups refresh only on a fresh start or when the saved state lacks
		// GROUP_DATA_FETCHED.
		if (getIntent().getBooleanExtra("isFromDeeplinking", false))
		{
			openGroup(getIntent().getStringExtra("groupId"), true);
			getIntent().putExtra("isFromDeeplinking", false);
		}
		else if (savedInstanceState==null || !savedInstanceState.getBoolean("GROUP_DATA_FETCHED"))
			refreshGroups();
		
    }
    

	private void initialize() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView( R.layout.my_groups_activity );
		facade = OpenPageFacade.getInstance();
		facade.a( "INITIALIZE_MY_GROUP", new ShowMyGroupsCommand() );
		facade.a( "INITIALIZE_MY_GROUP", this );
		setupAll();
	}
	private void setupAll() {
		// Order matters: findViews assigns the header views that bindHeader and loadCover use, and
		// proxy.reloadGroups runs before refreshList builds the adapter from proxy.getGroups().
		findViews();
		bindHeader();
		loadCover();
		setupActionBar();
		proxy.reloadGroups();
		refreshList();
	}
	public void refreshGroups() {
		proxy.refreshGroups();
	}

	private void findViews() {
		noInternetLayout =(RelativeLayout) findViewById(R.id.no_internet_layout);
		groupsList = (ListView) findViewById(R.id.list_groups);
		noDataText = (TextView) findViewById(R.id.txt_no_data_found);
		// In portrait, the book details sit in the list header; in landscape, only the count and
		// buttons do, and the rest come from the activity layout. groupsList must be found first,
		// because both helpers add their header to it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			inflatePortraitHeader();
		else inflateLandscapeHeader();
	}

	private void bindHeader() {
		bookTitle.setText(book.getTitle());
		String bookAuthName = book.getAuthor().trim();
		
		// A blank author stays blank; otherwise the COMMON_BY text and a space are prefixed, so "
		// Smith " trims to "Smith" and shows as that text followed by " Smith".
		bookAuthName = null == bookAuthName || (0 == bookAuthName.length()) ? bookAuthName : getResources().getString(R.string.COMMON_BY ) + " " + bookAuthName;
		bookAuthor.setText(bookAuthName);
		haveGroupCodeButton.setOnClickListener(this);
		// The null check covers layouts without a create button. Role "2" shows it and turns the
		// code button dark grey; any other role hides it and uses orange.
		if(createGroupButton!=null)
			if(groupType.equals("2")) {
				createGroupButton.setVisibility(View.VISIBLE);
				createGroupButton.setOnClickListener(this);
				haveGroupCodeButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
			}
			else {createGroupButton.setVisibility(View.GONE);
			haveGroupCodeButton.setBackgroundColor(getResources().getColor(R.color.orange));
			}
	}

	private void inflatePortraitHeader() {
		View header = getLayoutInflater().inflate(R.layout.my_groups_header_portrait, null);
		groupsList.addHeaderView(header, new String(), true);
		
		bookCover = (ImageView) header.findViewById(R.id.img_book_cover);
		bookTitle = (TextView) header.findViewById(R.id.txt_book_title_overview);
		bookAuthor = (TextView) header.findViewById(R.id.txt_book_author_overview);
		
		groupCountText = (TextView) header.findViewById(R.id.txtGroupNumbers);
		pendingInvitesText=(TextView) header.findViewById(R.id.txtPendingInvites);
		pendingInvitesLayout=(LinearLayout) header.findViewById(R.id.pendingInvitesLayout);
		haveGroupCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
		createGroupButton = (Button) header.findViewById(R.id.btn_createGroup);
		
	}

	private void inflateLandscapeHeader() {
		View header = getLayoutInflater().inflate( R.layout.my_groups_header_landscape, null);
		groupsList.addHeaderView(header, new String(), true);

		groupCountText = (TextView) header.findViewById(R.id.txtGroupNumbers);
		haveGroupCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
		createGroupButton = (Button) header.findViewById(R.id.btn_createGroup);

		bookCover = (ImageView) findViewById(R.id.img_book_cover);
		bookTitle = (TextView) findViewById(R.id.txt_book_title_overview);
		bookAuthor = (TextView) findViewById(R.id.txt_book_author_overview);
		pendingInvitesText=(TextView) findViewById(R.id.txtPendingInvites);
		pendingInvitesLayout=(LinearLayout) findViewById(R.id.pendingInvitesLayout);
		
		noInternetLayout =(RelativeLayout) findViewById(R.id.no_internet_layout);
	}

	private void updateInvitesCount() {
		int groupCount = proxy.getGroupCount();
		groupCountText.setText(getResources().getString(R.string.FEEDS_FILTER_GROUPS) + " (" + groupCount + ")");
		int pendingInvites = book.getPendingInvites();
		// INVISIBLE keeps the layout's space in the header. With 2 invites, the text reads "2 "
		// followed by the MYGROUP_PENDING_INVITES string, and with 3 groups the count label ends
		// in " (3)".
		if(pendingInvites<=0)
			pendingInvitesLayout.setVisibility(View.INVISIBLE);
		else
		{
			pendingInvitesLayout.setVisibility(View.VISIBLE);
			String invitesText=pendingInvites+" "+getResources().getString(R.string.MYGROUP_PENDING_INVITES);
			pendingInvitesText.setText(invitesText);
		}
	}

	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setIcon(R.drawable.blank_logo);
		ab.setTitle(getResources().getString(R.string.MYGROUP_ACTIONBAR_TITLE));
		ab.setDisplayOptions(((ActionBar.DISPLAY_SHOW_TITLE)|(ActionBar.DISPLAY_SHOW_CUSTOM)
				|(ActionBar.DISPLAY_SHOW_HOME)));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
	
		default:
			break;
		}
		return true;
	}

	private void loadCover() {
		int coverWidth = getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
		int coverHeight = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);

		if (null != bookCover) {
			String bookId = book.getId();
			String bookCoverPath = StoragePaths.getInstance().getCoverPath(bookId);
			Bitmap coverImg = AppUtils.getInstance().loadScaledBitmap(bookCoverPath, this, R.drawable.no_cover, coverWidth, coverHeight);
			bookCover.setImageBitmap(coverImg);
		}

	}

	

	
	public void refreshList() {
		// The first call only creates and attaches the adapter. Later calls dismiss any loading
		// dialog, notify the adapter and show the no-data text when the proxy reports zero groups;
		// the header counts update either way.
		if(groupsAdapter!=null)
		{
			refreshAdapter(); 
			if(proxy.getGroupCount()>0)
				 noDataText.setVisibility(View.GONE);
			else
				noDataText.setVisibility(View.VISIBLE);
		}
		else createAdapter();
		
		updateInvitesCount();
	}
	
	private void refreshAdapter() 
	{

		if(LoadingDialog.getInstance()!=null)
			LoadingDialog.getInstance().dismiss();
		groupsAdapter.notifyDataSetChanged();
	}
	
	private void createAdapter() {
		// The adapter is built once; later refreshes only notify it, so the rows reflect whatever
		// the list returned here holds at that time.
		groupsAdapter = new MyGroupsAdapter(this, proxy.getGroups(),groupType) 
		{
			@Override
			public void onActionClick(View v)
			{
				Object tagObj = v.getTag();
				if ((null == tagObj) ||(!(tagObj instanceof String))) 
					return;
				String argsArray = (String) tagObj;
				// Tags are read as a popup id and a group uuid joined by "_"; for example,
				// "true_g7" gives ["true", "g7"], and "true" later selects the join and reject
				// menu. Non-string tags, or tags with fewer than two parts, are ignored.
				String[] groupData = argsArray.split("_");
				if (!isValidTag(groupData)) return;
				handleItemTap(v, groupData);
				
				
			}
			
		};
		groupsList.setAdapter(groupsAdapter);
	}
	

	public void showNoInternet()
	{
		noInternetLayout.setVisibility(View.VISIBLE);
		AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET),getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}
	
	protected boolean isValidTag(String[] groupData) {
		return (null != groupData && groupData.length >=2);
	}
	
	// shows the popup below the view, or at the view's top when it would run off the screen
	private void showPopup(View v, PopupWindow popupWindow) {
    	int[] location = new int[2];
		v.getLocationOnScreen(location);
    	int x = location[0];
    	int y = location[1];
    	int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    	int optionHeight = v.getMeasuredHeight();
    	int listHeight = ContextMenuPopup.getListHeight();
    	int popupFartherance = y + optionHeight + listHeight;
    	// With the view's top at y=1500, height 100, list height 400 and a 1920-pixel screen, 2000
    	// exceeds 1920, so the popup opens at 1500. At y=500 it opens at 500+100-10=590,
    	// overlapping the view's bottom by 10 pixels.
    	if (popupFartherance > screenHeight) {
    		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y );
    	} else {
    		y += optionHeight;
    		y -= 10;
    		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y );
    	}
    }

	private PopupWindow createOptionsPopup(ArrayList<HashMap<String, Object>> popupData, String uuid) {
		
		optionsList = new ListView(this);
		
		optionsPopup = ContextMenuPopup.createPopupWindow(popupData, this, optionsList);
		
		// The uuid rides on the list view so that PopupItemClickListener can read it back from the
		// clicked row's parent.
		optionsList.setTag(uuid);
		optionsList.setOnItemClickListener(new PopupItemClickListener());
		
		optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{
			@Override
			public void onDismiss() {
				// Clearing both fields on dismiss keeps a later item click from dismissing a popup
				// that is already gone.
				optionsPopup = null;
				optionsList = null;
			}
		});
		return optionsPopup;
	}

	private ArrayList<HashMap<String, Object>> buildOptions(String type) {
		ArrayList<HashMap<String, Object>> menuData = new ArrayList<HashMap<String, Object>>();
		
		// "true" marks a pending invitation and gives join and reject. Otherwise, role "2" gets
		// edit and delete, and any other role gets only leave. Each "id" is the resource int that
		// PopupItemClickListener.performAction switches on.
		if(type!=null && type.equals("true")) {
		//join a new group request.Show join and reject options here
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put( "id", R.string.MYGROUP_JOIN_GROUP );
		data.put( "label", getResources().getString(R.string.MYGROUP_JOIN_GROUP) );
		menuData.add( data);

		HashMap<String, Object> data3 = new HashMap<String, Object>();
		data3.put( "id", R.string.MYGROUP_REJECT_INVITE );
		data3.put( "label", getResources().getString(R.string.MYGROUP_REJECT_INVITE) );
		menuData.add( data3);
		}
		else
			if(groupType.equals("2")) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("id", R.string.MYGROUP_EDIT_ID);
				data.put("label", getResources().getString(R.string.MYGROUP_EDIT));
				menuData.add(data);

				HashMap<String, Object> data3 = new HashMap<String, Object>();
				data3.put("id", R.string.MYGROUP_DELETE_ID);
				data3.put("label", getResources().getString(R.string.MYGROUP_DELETE));
				menuData.add(data3);
			}
			else
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put( "id", R.string.MYGROUP_LEAVE_GROUP );
				data.put( "label", getResources().getString(R.string.MYGROUP_LEAVE_GROUP) );
				menuData.add( data);
			}

		

		return menuData;
	}
	

	@Override
	public void onProxyReady(org.a.a.a.b.d p) {
		proxy = (MyGroupsActions) p;
		proxy.setGroupName(groupType);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.btn_haveAGroupCode: openGroupCodeDialog();
		break;
		case R.id.btn_createGroup : openCreateGroupDialog();
		break;
		}
		
	}

	private void openGroupCodeDialog() {
		new JoinGroupDialog(this,true);
		
	}
	
	private void openCreateGroupDialog() {
			new JoinGroupDialog(this,false);
	}
	
	
	public void joinGroupByCode(String groupCode)
	{
		proxy.joinGroupByCode(groupCode);
	}
	public void createGroup(String groupName)
	{
		proxy.createGroup(groupName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		facade.d( "INITIALIZE_MY_GROUP" );
		facade.g( "MY_GROUP_PROXY" );
		facade.f( "MyGroupsMediator" );
	}

	public void setBook( Book book) {
		this.book = book;
	}

	private void openGroup(String groupId, boolean forum)
	{
		proxy.updateGroup(groupId, true, forum);
	}
	
	/**
	 * Both reject actions route here; updateGroup receives false where openGroup passes true, and
	 * forum is always false.
	 */
	private void joinGroup(String groupId)
	{
		proxy.updateGroup(groupId, false, false);
	}
	
	private void editGroup(String groupId)
	{
		// Without a connection, neither the proxy nor the edit screen is touched; showNoInternet
		// reveals the offline layout and an alert instead.
		if(Boolean.valueOf(NetworkChangeReceiver.isNetworkConnected(getBaseContext())))
		{
			proxy.selectGroup(groupId);
			// onActivityResult checks request code 7 to refresh the groups when the edit screen
			// returns.
			startActivityForResult(new Intent(this, MyGroupEditActivity.class), 7);
			
			
		}
		else showNoInternet();
	}
	
	private void deleteGroup(String groupId)
	{
		if(Boolean.valueOf(NetworkChangeReceiver.isNetworkConnected(getBaseContext())))
			proxy.deleteGroup(groupId);
		else showNoInternet();
	}
	private void leaveGroup(String groupId)
	{
		proxy.leaveGroup(groupId);
	}
	/**
	 * Yes passes actionId through unchanged to performAction; No only cancels the dialog.
	 */
	private void confirmAction(final int actionId, String description, String heading, final String groupId)
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(this);
         dialog.setMessage(description)
         .setTitle(heading)
         .setNegativeButton(R.string.COMMON_BTN_NO, 
        		 new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
                 
             }
         })
         .setPositiveButton(R.string.COMMON_BTN_YES, 
        		 new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
                 
                 performAction(actionId, groupId);
                 
             }
         });
	dialog.show();
	}
	
	private void performAction(int actionId, String groupId) {
		// Accepts both the row-button ids from handleItemTap and the popup string ids, since
		// confirmAction forwards whichever it got; txt_delete_btn and MYGROUP_DELETE_ID both end
		// in deleteGroup.
		switch(actionId) {
		case R.id.txt_delete_btn: 
		case R.string.MYGROUP_DELETE_ID: deleteGroup(groupId); break;
		case R.id.txt_leave_btn: 
		case R.string.MYGROUP_LEAVE_GROUP: leaveGroup(groupId); break;
		}
			
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always true, so any restored instance, such as after rotation, skips the refresh in
		// onCreate.
		outState.putBoolean("GROUP_DATA_FETCHED", true);
		super.onSaveInstanceState(outState);
	}
	
	private void handleItemTap(View v, String[] groupData )
	{
		PopupWindow popup;
		
		String popupId = groupData[0];
		String uuid = groupData[1];
		
		
		int actionId = v.getId();
		switch (actionId) {
		// The overflow icon opens the options popup for this tag. The other buttons act directly:
		// delete and leave ask for confirmation first, while edit, reject and join act at once.
		case R.id.img_popupwindow:
			popup = createOptionsPopup(buildOptions(popupId), uuid);
			showPopup(v, popup);
			
			break;

		case R.id.txt_reject_btn : joinGroup(uuid);
		break;
		case R.id.txt_edit_btn: editGroup(uuid);
		break;
		case R.id.txt_delete_btn: confirmAction(R.id.txt_delete_btn, getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE), 
				getResources().getString(R.string.COMMON_DELETE_TITLE), uuid);
		break;
		case R.id.txt_leave_btn: confirmAction(R.id.txt_leave_btn, getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE), 
				getResources().getString(R.string.COMMON_LEAVE_TITLE), uuid);
		break;
		case R.id.txt_joinGroup_btn: openGroup(uuid, false);
		break;
		default : 
			break;
		}
	}

	class PopupItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) 
		{
			if (null != optionsPopup) {
				optionsPopup.dismiss();
				optionsPopup = null;
			}
			// The clicked row's parent is the options list that carries the uuid, and the row's
			// own tag is cast to an Integer action id.
			View v = (View) view.getParent();
			String uuid = (String) v.getTag();
			performAction((Integer) view.getTag(), uuid);
		}

		private void performAction(int actionId, String uuid) 
		{
			switch (actionId) {

			case R.string.MYGROUP_REJECT_INVITE : joinGroup(uuid);
			break;

			case R.string.MYGROUP_EDIT_ID: editGroup(uuid);
			break;
			case R.string.MYGROUP_DELETE_ID: confirmAction(actionId, getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE), 
					getString(R.string.COMMON_DELETE_TITLE), uuid);
			break;
			case R.string.MYGROUP_LEAVE_GROUP: confirmAction(actionId, getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE), 
					getString(R.string.COMMON_LEAVE_TITLE), uuid);
			break;
			case R.string.MYGROUP_JOIN_GROUP: openGroup(uuid, false);
			break;
			default : 
				break;
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers the refresh, including a cancelled edit.
		if(requestCode==7)
			refreshGroups();
	}
	@Override protected void onResume() 
	{ 
		super.onResume(); 
		Log.d("","inside of ONResume()*********************************************");
	}
}
