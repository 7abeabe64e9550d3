/*
 * Lists member email addresses, one row per string, and reuses row views through a ViewHolder
 * stored in each row's tag. Each remove icon carries its row's email as a tag, and the shared
 * click handler passes that email to removeMember. A separator shows under every row except the
 * last.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;

public class GroupMemberAdapter extends BaseAdapter implements android.view.View.OnClickListener
{	
	private Activity activity;
	private ArrayList<String> members;

	public GroupMemberAdapter(Activity activity, ArrayList<String> data){
		this.activity = activity;
		this.members = data;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up and listeners attached only when a row is first inflated; recycled
		// rows take the holder from the tag instead.
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.my_group_add_member_adapter, parent, false);
			holder = new ViewHolder();
			holder.emailText = (TextView) convertView.findViewById(R.id.txt_member_emailid);
			holder.removeButton = (ImageView) convertView.findViewById(R.id.img_remove);
			holder.separator = convertView.findViewById(R.id.seperator);
			//setting same listener for root view.
			convertView.setOnClickListener(this);
			holder.removeButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String email = (String) getItem(position);
		holder.emailText.setText(email);
		
        // The tag is reset on every bind, because a recycled icon would otherwise keep the email
        // of the row it showed before.
        holder.removeButton.setTag(email);
	
		
		// Both branches set visibility, since a recycled row may arrive with its separator hidden;
		// with 3 members, only position 2 hides it.
		if(position == getCount() - 1) {
			holder.separator.setVisibility(View.GONE);
		}else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		return convertView;
	
	}

	static class ViewHolder { 
		TextView emailText;
		ImageView removeButton;
		View separator ;
	}

	@Override
	public void onClick(View v) {
		
		int vId = v.getId();
		
	// Only the remove icon's id is matched, so clicks on the row itself pass through with no
	// effect.
	switch (vId) {
		case R.id.img_remove:
			String email = (String) v.getTag();
			removeMember(email);
			break;

		
	}
	
}
	public void removeMember(String email)
	{}
	
}
