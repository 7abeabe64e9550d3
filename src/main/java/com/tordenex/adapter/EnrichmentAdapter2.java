/*
 * Shows one row per string, with the whole string in a text view and an icon chosen from the text
 * after its first space. That text is checked against localized resource strings, singular and
 * plural, for each content type in a fixed order, and the first match picks the drawable. Views
 * are recycled through a holder stored in the row's tag.
 */
package com.tordenex.adapter;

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

public class EnrichmentAdapter2 extends BaseAdapter {
    private int layoutResId;
    private Context context;
    ArrayList<String> items;

    static class EnrichmentViewHolder {
        ImageView iconView;
        TextView textView;
    }

    public EnrichmentAdapter2(Context context, int layoutResourceId, ArrayList<String> itemsList) {
        this.layoutResId = layoutResourceId;
        this.context = context;
        items = itemsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EnrichmentViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new EnrichmentViewHolder();

            holder.iconView = (ImageView) convertView.findViewById(R.id.img_enrich_type);
            holder.textView = (TextView) convertView.findViewById(R.id.txt_content);
        } else {
            holder = (EnrichmentViewHolder) convertView.getTag();
        }
        String str = items.get(position);
        holder.textView.setText(str);
        // Drops everything before the first space, so an item like "3 Videos" is matched as
        // "Videos". An item with no space makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        str = str.substring(str.indexOf(" "), str.length()).trim();

        // Branches are tested from top to bottom and only the first hit sets the icon, so text
        // containing two type words gets the earlier type's icon. When nothing matches, the icon
        // view is left as it was.
        if (str.contains(context.getString(R.string.OVERVIEW_IMAGE)) || str.contains(context.getString(R.string.OVERVIEW_IMAGES))) {
            holder.iconView.setImageResource(R.drawable.ic_image_icon);
        } else if (str.contains(context.getString(R.string.OVERVIEW_AUDIO)) || str.contains(context.getString(R.string.OVERVIEW_AUDIOS))) {
            holder.iconView.setImageResource(R.drawable.ic_audio_icon);
        } else if (str.contains(context.getString(R.string.OVERVIEW_VIDEO)) || str.contains(context.getString(R.string.OVERVIEW_VIDEOS))) {
            holder.iconView.setImageResource(R.drawable.ic_html_weblink);
        } else if (str.contains(context.getString(R.string.OVERVIEW_TIP)) || str.contains(context.getString(R.string.OVERVIEW_TIPS))) {
            holder.iconView.setImageResource(R.drawable.ic_tips_icon);
        } else if (str.contains(context.getString(R.string.OVERVIEW_QUIZ)) || str.contains(context.getString(R.string.OVERVIEW_QUIZZES))) {
            holder.iconView.setImageResource(R.drawable.ic_quiz_icon);
        } else if (str.contains(context.getString(R.string.OVERVIEW_GALLERIES)) || str.contains(context.getString(R.string.OVERVIEW_GALLERY))) {
            holder.iconView.setImageResource(R.drawable.ic_ppt_icon);
        } else if (str.contains(context.getString(R.string.OVERVIEW_HTML_PACKAGES))) {
            holder.iconView.setImageResource(R.drawable.ic_html_package);
        } else if (str.contains(context.getString(R.string.OVERVIEW_HTML_WEBLINKS))) {
            holder.iconView.setImageResource(R.drawable.ic_html_weblink);
        } else if (str.contains(context.getString(R.string.OVERVIEW_FILE))|| str.contains(context.getString(R.string.OVERVIEW_FILES))) {
            holder.iconView.setImageResource(R.drawable.ic_file_icon);
        }

        // The tag is written after binding on every call. For a new view this stores the holder
        // that the getTag lookup reads on reuse; for a recycled view it stores the same holder
        // again.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getCount() {
        if (items != null){
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the item string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
