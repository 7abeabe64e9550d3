/*
 * Feeds a list view with one row per annotation JSON object, showing its icon and label and,
 * depending on its "type", link targets, file or voice entries, or highlight color pickers.
 * getView inflates or reuses a row, and bindView resets and refills its child views. bindView then
 * stores string tags such as "edit_", "delete_", "viewPageLink_" or "launchGlossaryPopup_" for the
 * click hook onAnnotationClick to read. Color buttons route through onClick, which turns the
 * button id into a highlight class name and passes it, with the tagged annotation id and selected
 * text, to onHighlightAction. Both hooks do nothing here, so a subclass must override them to
 * react to clicks.
 */
package com.tordenex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationListAdapter extends BaseAdapter implements
        View.OnClickListener {

    /**
     * Read only in the single-item highlight layout, where false hides the delete control and
     * vertical bar.
     */
    private boolean editable  = true;
    private int layoutId;
    private ArrayList<JSONObject> items;
    private Activity activity;
    /**
     * Shared across rows and reassigned on every bindView, so they always point at the most
     * recently bound row; selectColor relies on that.
     */
    ImageView yellowCheck;
    ImageView greenCheck;
    ImageView pinkCheck;
    ImageView blueCheck;

    /**
     * Empty hook reached through clickListener from the delete layout, trash icon and overlapping
     * layout; the clicked view's tag says which action and annotation it belongs to.
     */
    public void onAnnotationClick(View v) {

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            onAnnotationClick(v);

        }
    };


    /**
     * The list is used as given, so later changes to it show only after the list view asks for
     * views again.
     */
    public AnnotationListAdapter(Activity activity, int layoutId, ArrayList<JSONObject> items) {
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject item = items.get(position);

        // Stays "" if the item has no "id", so the row is tagged with an empty string.
        String id = "";
        try {
            id = item.getString("id");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (convertView == null) {
            LayoutInflater lInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent leaves the row without layout params from the list; the
            // inflated layout must contain every id that bindView looks up.
            convertView = lInflater.inflate(layoutId, null);
        }

        // A new or recycled view is always tagged with and bound to this item.
        convertView.setTag(id);
        bindView(convertView, item);

        return convertView;
    }


    /**
     * Every visibility, listener and tag that some types change is reset first, because a recycled
     * row may still carry the settings of a different annotation type.
     */
    private void bindView(View convertView, JSONObject item) {
        // Bind the values from the annotation JSON object to the views

        ImageView imgView = (ImageView) convertView
                .findViewById(R.id.annotationIcon);
        TextView txtView = (TextView) convertView
                .findViewById(R.id.annotationLabel);
        RelativeLayout overlappingRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.overlappingRelativeLayout);
        overlappingRelativeLayout.setVisibility(View.VISIBLE);
        TextView secondinfo = (TextView) convertView.findViewById(R.id.secondInfo);
        TextView thirdinfo = (TextView) convertView.findViewById(R.id.thirdinfo);
        RelativeLayout deleteAnnotation = (RelativeLayout) convertView.findViewById(R.id.deleteAnnotation);
        ImageView trash = (ImageView) convertView.findViewById(R.id.deleteAnnotation_trash);
        trash.setVisibility(View.GONE);
        RelativeLayout annotation_highlight_color_options = (RelativeLayout) convertView.findViewById(R.id.annotation_highlight_color_options);
        annotation_highlight_color_options.setVisibility(View.GONE);
        View highlight_color_layout = convertView.findViewById(R.id.highlight_color_layout);
        RelativeLayout highlight_strip_layout = (RelativeLayout) highlight_color_layout.findViewById(R.id.highlight_strip_layout);
        RelativeLayout btn1 = (RelativeLayout) highlight_color_layout.findViewById(R.id.btnColor1layout);
        RelativeLayout btn2 = (RelativeLayout) highlight_color_layout.findViewById(R.id.btnColor2layout);
        RelativeLayout btn3 = (RelativeLayout) highlight_color_layout.findViewById(R.id.btnColor3layout);
        RelativeLayout btn4 = (RelativeLayout) highlight_color_layout.findViewById(R.id.btnColor4layout);
        yellowCheck = (ImageView) highlight_color_layout.findViewById(R.id.imgBtnColor1check);
        greenCheck = (ImageView) highlight_color_layout.findViewById(R.id.imgBtnColor2check);
        pinkCheck = (ImageView) highlight_color_layout.findViewById(R.id.imgBtnColor3check);
        blueCheck = (ImageView) highlight_color_layout.findViewById(R.id.imgBtnColor4check);
        TextView verticalbar=(TextView)convertView.findViewById(R.id.vertical_bar);
        txtView.setVisibility(View.VISIBLE);
        thirdinfo.setVisibility(View.GONE);
        deleteAnnotation.setVisibility(View.GONE);
        verticalbar.setVisibility(View.GONE);
        imgView.setVisibility(View.VISIBLE);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        yellowCheck.setVisibility(View.GONE);
        greenCheck.setVisibility(View.GONE);
        pinkCheck.setVisibility(View.GONE);
        blueCheck.setVisibility(View.GONE);

        deleteAnnotation.setOnClickListener(clickListener);
        trash.setOnClickListener(clickListener);
        // Defaults that hold if the JSON lacks these keys or a read fails part way.
        Boolean isPageLink = false;
        overlappingRelativeLayout.setOnClickListener(clickListener);

        String id = "";
        String type = "";
        try {

            // If any required read throws, the rest of the try block is skipped; for example, a
            // missing "label" leaves id and type as "", and the row later gets the tag "edit_".
            int iconId = item.getInt("annotationIcon");
            String label = StringEscapeUtils.unescapeJavaScript(item.getString("label"));
            id = item.getString("id");

            imgView.setImageDrawable(activity.getResources().getDrawable(iconId));

            secondinfo.setText(label);
            secondinfo.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.topicLabelMarginRight));

            if (item.has("type")) {
                type = item.getString("type");
            }
            if (item.has(Constants.isPageLinkKey)) {
                isPageLink = item.getBoolean(Constants.isPageLinkKey);
            }
            // A page link is treated like a note, whatever its type.
            if (type.equals("note") || isPageLink) {
                secondinfo.setSingleLine(true);
                txtView.setVisibility(View.INVISIBLE);

            } else {
                if (type.equals("weblink")) {
                    txtView.setText(label);

                    String link = item.getString("link");
                    secondinfo.setText(link);
                } else if (type.equals("hyperlink")) {
                    txtView.setText(label);
                    String linkedBookTitle = item.getString("linkedBookTitle");
                    secondinfo.setText(linkedBookTitle);
                    thirdinfo.setVisibility(View.VISIBLE);
                    String linkedChapterTitle = item.getString("linkedChapterTitle");
                    thirdinfo.setText(linkedChapterTitle);

                } else if (type.equals("file") || type.equals("voice")) {
                    txtView.setVisibility(View.INVISIBLE);

                } else if (type.equals("highlight")) {
                    // The four color buttons share one map holding the annotation id and its
                    // selected text ("" when absent), which onClick reads back from the button's
                    // tag.
                    String cssClass = "";
                    Map<String, String> annMap = new HashMap<String, String>();
                    annMap.put("id", id);
                    annMap.put("selectedText", item.has("selectedText") ? item.getString("selectedText") : "");
                    btn1.setTag(annMap);
                    btn2.setTag(annMap);
                    btn3.setTag(annMap);
                    btn4.setTag(annMap);

                    if (item.has("cssClass")) {
                        cssClass = item.getString("cssClass");
                    }

                    txtView.setVisibility(View.INVISIBLE);

                    deleteAnnotation.setVisibility(View.VISIBLE);

                    // With the color option on, the color picker takes the place of the
                    // overlapping layout; otherwise only the trash icon is offered for deletion.
                    if (activity.getResources().getBoolean(R.bool.showHighlightColor)) {
                        trash.setVisibility(View.GONE);
                        verticalbar.setVisibility(View.VISIBLE);
                        overlappingRelativeLayout.setVisibility(View.GONE);
                        annotation_highlight_color_options.setVisibility(View.VISIBLE);
                        // Must come after the check-mark fields are assigned above, since
                        // selectColor shows or hides those fields.
                        selectColor(cssClass);
                        // With several rows the icon stays and the bar is hidden; a single row
                        // hides the icon and widens the spacing of the picker, buttons 2 to 4,
                        // delete layout and bar using the *_single dimensions.
                        if (getCount() > 1) {
                            imgView.setVisibility(View.VISIBLE);
                            verticalbar.setVisibility(View.GONE);
                        } else {
                            imgView.setVisibility(View.GONE);
                            int coloriconMargin = (int) activity.getResources().getDimension(R.dimen.editmode_highlight_coloricon_margin_single);
                            int coloroption_leftmargin = (int) activity.getResources().getDimension(R.dimen.editmode_left_margin_single);
                            RelativeLayout.LayoutParams colorOptionparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            colorOptionparams.setMargins(coloroption_leftmargin, 0, 0, 0);
                            annotation_highlight_color_options.setLayoutParams(colorOptionparams);
                            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)  btn2.getLayoutParams();
                            params1.setMargins(coloriconMargin, 0, 0, 0);
                            btn2.setLayoutParams(params1);
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)  btn3.getLayoutParams();
                            params2.setMargins(coloriconMargin, 0, 0, 0);
                            btn3.setLayoutParams(params2);
                            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)  btn4.getLayoutParams();
                            params3.setMargins(coloriconMargin, 0, 0, 0);
                            btn4.setLayoutParams(params3);

                            int deletelayout_margin_right_single = (int) activity.getResources().getDimension(R.dimen.deletelayout_margin_right_single);

                            RelativeLayout.LayoutParams delLayout_param = (RelativeLayout.LayoutParams) deleteAnnotation.getLayoutParams();
                            delLayout_param.setMargins(0, 0, deletelayout_margin_right_single, 0);
                            deleteAnnotation.setLayoutParams(delLayout_param);

                            int verticalbar_margin_right_single = (int) activity.getResources().getDimension(R.dimen.verticalbar_margin_right_single);

                            RelativeLayout.LayoutParams vertical_param = (RelativeLayout.LayoutParams) verticalbar.getLayoutParams();
                            vertical_param.setMargins(0, 0, verticalbar_margin_right_single, 0);
                            verticalbar.setLayoutParams(vertical_param);

                            // The delete layout was made visible above, so this is the only place
                            // that hides it for a highlight row.
                            if(!editable){
                                deleteAnnotation.setVisibility(View.GONE);
                                verticalbar.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        trash.setVisibility(View.VISIBLE);
                        deleteAnnotation.setVisibility(View.GONE);
                        verticalbar.setVisibility(View.GONE);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The overlapping layout's tag encodes the action: a page link takes precedence over the
        // glossary, and every other row gets "edit_" plus its id.
        if (isPageLink) {
            try {
                overlappingRelativeLayout.setTag("viewPageLink_" + item.getString("link"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("glossary")) {
            JSONObject glossaryInfo = new JSONObject();
            try {
                glossaryInfo.put("id", id);
                // Coordinates are copied as strings; if "x" or "y" is missing the exception skips
                // the tag, and the row keeps whatever tag it had before.
                glossaryInfo.put("x", item.getString("x"));
                glossaryInfo.put("y", item.getString("y"));
                overlappingRelativeLayout.setTag("launchGlossaryPopup_" + glossaryInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            overlappingRelativeLayout.setTag("edit_" + id);
        }
        // The delete tag goes to whichever delete control is visible: deleteAnnotation for
        // highlight rows with the color option on, the trash icon for other highlight rows, and
        // neither for the remaining types.
        if (deleteAnnotation.getVisibility() == View.VISIBLE) {
            deleteAnnotation.setTag("delete_" + id);
        } else if (trash.getVisibility() == View.VISIBLE) {
            trash.setTag("delete_" + id);
        }

    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Only the four color buttons use this listener, and they carry their map tag only on
     * highlight rows.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        String highlightAction = "";
        // The switch maps the four buttons to the same class names that selectColor recognises;
        // for example, btnColor3layout gives "op_highlightPink".
        switch (id) {
            case R.id.btnColor1layout: {
                highlightAction = "op_highlightYellow";
            }
            break;
            case R.id.btnColor2layout: {
                highlightAction = "op_highlightGreen";
            }
            break;
            case R.id.btnColor3layout: {
                highlightAction = "op_highlightPink";
            }
            break;
            case R.id.btnColor4layout: {
                highlightAction = "op_highlightBlue";
            }
            break;

            // Any other view leaves the action as "".
            default:
                break;
        }

        @SuppressWarnings("unchecked")
        Map<String, String> annMap = (Map<String, String>) v.getTag();

        String annotationId = annMap.get("id");

        // The selected text falls back to "" when the map has no such key.
        onHighlightAction(highlightAction, annotationId, annMap.containsKey("selectedText") ? annMap.get("selectedText") : "");

    }

    /**
     * Empty hook that receives the chosen highlight class, annotation id and selected text.
     */
    public void onHighlightAction(String highlightAction, String annotationId,
                                  String selectedText) {

    }

    /**
     * Shows the check mark matching cssClass; an unrecognised value, such as "", changes nothing,
     * so all four stay hidden as bindView left them.
     */
    public void selectColor(String cssClass) {
        if (cssClass.equals("op_highlightYellow")) {
            yellowCheck.setVisibility(View.VISIBLE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightGreen")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.VISIBLE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightPink")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.VISIBLE);
            blueCheck.setVisibility(View.GONE);
        } else if (cssClass.equals("op_highlightBlue")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Applies only to rows bound after this call; rows already shown keep their state until they
     * are rebound.
     */
    public void setEditable(boolean editable){
        this.editable = editable;
    }
}
