/*
 * Lists directory entries for the file explorer, where each entry is a map holding filename,
 * fileType and name keys. getView reuses rows through a ViewHolder kept in the view tag and shows
 * the filename. It picks a folder icon for entries whose fileType is dir, and otherwise an icon
 * chosen from the file's extension. getItem and getEntryName return the name key rather than the
 * displayed filename.
 */
package com.tordenex.reader.annotation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FileExplorerAdapter extends BaseAdapter {
	private final FileExplorer explorer;
	/**
	 * May be null, which getCount reports as empty; getView needs each map to hold filename and
	 * fileType.
	 */
	private final ArrayList<HashMap<String, String>> entries;

	public FileExplorerAdapter(FileExplorer explorer, ArrayList<HashMap<String, String>> entries) {
		this.explorer = explorer;
		this.entries = entries;
	}
	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}
	@Override
	public Object getItem(int position) {
		return getEntryName(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        String filename = entries.get(position).get("filename");
		String fileType = entries.get(position).get("fileType");
        if (view == null) {
			// Only a fresh row is inflated and given a holder; recycled rows already carry one in
			// their tag.
			view = explorer.getLayoutInflater().inflate(R.layout.adapter_file_explorer, null);
			ViewHolder holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.imgViewFile);
			holder.nameView = (TextView) view.findViewById(R.id.txtFileName);
			view.setTag(holder);
        }
	    ViewHolder holder = (ViewHolder) view.getTag();
	    holder.nameView.setText(filename);
        if (fileType.equals("dir")) {
            holder.iconView.setImageResource(R.drawable.ic_folder_view);
        } else {
        	// Extension matching is a substring search against each group in turn. For example,
        	// .xlsx fails the doc, pdf and ppt groups and matches the spreadsheet one, and a type
        	// that matches none gets the generic icon.
        	Drawable fileIcon = getFileIcon(explorer.getExtension(filename));
            holder.iconView.setImageDrawable(fileIcon);
        }
        return view;
	}

	private Drawable getFileIcon(String fileType) {
		Resources res = explorer.getResources();
		if (".doc, .docx, .txt, .odt".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_doc);
		else if (".pdf".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_pdf);
		else if (".ppt, .pptx".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_ppt);
		else if (".xls, .xlsx".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_spreadsheet);
		else if (".jpg, .jpeg, .png, .gif, .bmp".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_image);
		else if (".mp3, .3gp, .wav, .wma".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_audio);
		else if (".mp4".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_video);
		else if (".html".contains(fileType))
			return res.getDrawable(R.drawable.ic_file_html);
		else
			return res.getDrawable(R.drawable.ic_file_other);
	}

	public String getEntryName(int position) {
		// Reads the name key, which can differ from the filename shown in the row.
		return entries.get(position).get("name");
	}

	static class ViewHolder {
		protected TextView nameView;
		protected ImageView iconView;
	}
}
