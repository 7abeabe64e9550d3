package com.tordenex.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.UserProxy;

import java.util.ArrayList;

/**
 * Members and invitations of the group being edited (MyGroupEditActivity): name, email and status
 * ("joined", "pending" or "rejected", from the join code), with a Remove toggle for everyone but the
 * signed-in user and a Resend toggle for invitations. Both toggles carry the row's GroupInfo as
 * their tag and are reported through onItemClick. A member marked for removal (rejected flag) or
 * an invitation marked for resending (joined flag) shows the filled icon and disables the other
 * toggle, as the activity sets them when they are tapped.
 */
public class MemberAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<GroupInfo> members;

	public MemberAdapter(Activity activity, ArrayList<GroupInfo> members) {
		this.activity = activity;
		this.members = members;
	}

	/**
	 * Called with the Remove or Resend view that was tapped; its tag is the member's GroupInfo.
	 */
	public void onItemClick(View row) {
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.my_group_member_row, parent, false);
		GroupInfo member = members.get(position);

		String name = member.getName();
		((TextView) view.findViewById(R.id.txt_member_name)).setText(
				name == null || name.length() == 0 ? member.getEmail() : name);
		((TextView) view.findViewById(R.id.txt_member_email)).setText(member.getEmail());
		((TextView) view.findViewById(R.id.txt_member_status)).setText(statusLabel(member.getJoinCode()));

		TextView removeView = (TextView) view.findViewById(R.id.user_remove);
		TextView resendView = (TextView) view.findViewById(R.id.user_resend);
		boolean invitation = "pending".equals(member.getJoinCode()) || "rejected".equals(member.getJoinCode());
		boolean self = member.getId() != null && member.getId().equals(currentUserId());

		bindToggle(removeView, member, !self, member.getRejected(), !member.getJoined(),
				R.drawable.ic_remove_filled, R.drawable.ic_remove);
		bindToggle(resendView, member, invitation, member.getJoined(), !member.getRejected(),
				R.drawable.ic_resend_filled, R.drawable.ic_resend);
		return view;
	}

	private void bindToggle(TextView toggle, GroupInfo member, boolean shown, boolean selected,
			boolean enabled, int selectedIcon, int icon) {
		toggle.setVisibility(shown ? View.VISIBLE : View.GONE);
		toggle.setTag(member);
		toggle.setCompoundDrawablesWithIntrinsicBounds(
				activity.getResources().getDrawable(selected ? selectedIcon : icon), null, null, null);
		toggle.setEnabled(enabled);
		toggle.setAlpha(enabled ? 1.0f : 0.5f);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(v);
			}
		});
	}

	private String statusLabel(String joinCode) {
		if ("joined".equals(joinCode))
			return activity.getString(R.string.JOINED);
		if ("pending".equals(joinCode))
			return activity.getString(R.string.PENDING);
		if ("rejected".equals(joinCode))
			return activity.getString(R.string.REJECTED);
		return "";
	}

	private String currentUserId() {
		UserProxy userProxy = (UserProxy) OpenPageFacade.getInstance().k("USER_PROXY");
		Account user = userProxy == null ? null : userProxy.getUserInfo();
		return user == null ? null : user.getId();
	}
}
