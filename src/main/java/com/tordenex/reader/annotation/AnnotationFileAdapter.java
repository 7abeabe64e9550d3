/*
 * Feeds a ListView with one row per entry of a JSON array of annotation files, where each entry
 * gives an id, a name and a fallback downloadStatus. For each row, getView asks the activity for
 * the matching AnnotationFile, and the row view registers itself as an Observer on that file, so
 * status and progress events from the file redraw the row. A single edit mode flag is shared by
 * all rows and is read each time a row redraws its status; it decides whether the delete or the
 * download button shows. UI changes made from observer callbacks are posted through
 * activity.runOnUiThread.
 */
package com.tordenex.reader.annotation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.customviews.ProgressButton;
import com.tordenex.reader.annotation.model.AnnotationFile;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationFileAdapter extends BaseAdapter {
	private FileAnnotationActivity activity;
    /**
     * Backing data, which may be null; getCount reports null as zero rows. Each element must be an
     * object with a string id and name, plus an int downloadStatus used when no AnnotationFile is
     * found.
     */
    private JSONArray annotations;
    /**
     * Read by updateStatus whenever a row redraws. In edit mode a not-downloaded row shows
     * download instead of delete, and a downloaded row hides delete.
     */
    private boolean editMode = false;

    public AnnotationFileAdapter(FileAnnotationActivity activity,
                                 JSONArray annotations, boolean editMode) {
        this.activity = activity;
        this.annotations = annotations;
        this.editMode = editMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView only hands back rows this adapter created, so the cast holds; null means a
        // fresh row is needed.
        AnnotationFileItemView view = (AnnotationFileItemView) convertView;
        try {
            JSONObject item = annotations.getJSONObject(position);
            String id = item.getString("id");
            // This may be null; bind then skips observing and takes the status from the JSON entry
            // instead.
            AnnotationFile annotation = activity.loadAnnotation(id);

            if (view == null) {
                view = new AnnotationFileItemView(activity, parent);
                view.bind(annotation, item);
            } else {
                // A recycled row is always rebound, so new data and the current edit mode are
                // drawn. It first detaches the old AnnotationFile so that file stops sending events
                // into a row that may now show another one.
                view.detach();
                view.bind(annotation, item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public int getCount() {
        return annotations == null ? 0 : annotations.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns the raw JSON element, or null when get throws, for example for a position
            // outside the array.
            return annotations.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different entry after setAnnotations replaces
        // the array.
        return position;
    }

    public void setAnnotations(JSONArray annotations) {
        // Replaces the whole array, null included, and triggers getView for the visible rows,
        // which rebinds them to the new entries.
        this.annotations = annotations;
        notifyDataSetChanged();
    }

    /**
     * getView rebinds every row, so each reruns updateStatus with the new mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void onItemClicked(View v) {
    }

    /**
     * One list row that draws an annotation file and listens to it as an Observer. It holds at
     * most one AnnotationFile at a time: bind adds the observer and detach removes it.
     */
    class AnnotationFileItemView extends RelativeLayout implements Observer {
        private TextView fileNameText;
        private ImageButton downloadButton;
        private ImageButton deleteButton;
        ProgressButton progressButton;
        TextView cancelText;
        RelativeLayout progressLayout;
        /**
         * The file this row is registered on, or null when the activity had none for the bound id;
         * detach uses it to unregister.
         */
        private AnnotationFile annotation = null;

        public AnnotationFileItemView(Context context, ViewGroup parent) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.adapter_annotation_file, this);
            detach();
        }

        public void bind(AnnotationFile annotation, JSONObject item)
                throws JSONException {
            this.annotation = annotation;
            if (this.annotation != null) {
                // Only a real AnnotationFile can notify this row. With a null one, the row is
                // drawn once from the JSON and stays static until it is rebound.
                this.annotation.addObserver(this);
            }
            String id = item.getString("id");
            String fileName = item.getString("name");

            // The tag holds the id this row is bound to.
            setTag(id);
            // Child views are looked up again on every bind, and their tags are reset so that each
            // child carries this row's id.
            initViews(id);
            bindFileName(fileName, annotation);

            int status = 0;
            if (this.annotation != null) {
                status = this.annotation.getDownloadStatus();
            } else {
                // Fallback when the activity has no AnnotationFile for this id; getInt throws if
                // the key is missing, and getView catches that.
                status = item.getInt("downloadStatus");
            }
            updateStatus(status);
        }

        private void initViews(String id) {
            fileNameText = (TextView) this
                    .findViewById(R.id.txt_file_name_annotation);
            downloadButton = (ImageButton) this.findViewById(R.id.btn_download);
            deleteButton = (ImageButton) this
                    .findViewById(R.id.btn_delete_file);
            progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
            // Clears any click listener on the progress bar, so only the name, download, delete
            // and cancel views react to taps.
            progressButton.setOnClickListener(null);
            progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
            cancelText = (TextView) findViewById(R.id.txtProgressCancel);
            setTags(id);
        }

        private void setTags(String id) {
            // Each tag joins an action prefix to the row id. For example, id 42 gives link_42,
            // download_42, delete_42 and Downloading.._42, so the clicked view alone names both
            // the action and the file.
            fileNameText.setTag("link_" + id);
            downloadButton.setTag("download_" + id);
            deleteButton.setTag("delete_" + id);
            cancelText.setTag("Downloading.._" + id);
        }

        private void bindFileName(String fileName, AnnotationFile annotationFile) {
            fileNameText.setText(fileName);

            // The extension comes from the activity's getExtension and is then matched against the
            // known groups in setFileIcon.
            setFileIcon(activity.getExtension(fileName));

            setClickListeners(annotationFile);
        }

        /**
         * The relative compound drawable call needs API 17, hence the target annotation; the icon
         * goes on the start side of the file name.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void setFileIcon(String type) {
            Drawable drawable = null;
            String compTypes[] = {
                    ".doc, .docx, .txt, .odt",
                    ".mp3, .3gp, .wav, .wma",
                    ".mp4",
                    ".jpg, .jpeg, .png, .gif, .bmp",
                    ".xls, .xlsx",
                    ".ppt, .pptx", ".pdf", ".html"};

            // Matching is plain substring search, so a fragment of a listed extension also
            // matches. Checks run in the order written, not in array order. A type absent here
            // clears the icon.
            String allComp = ".doc, .docx, .txt, .odt,.mp3, .3gp, .wav, .wma,.mp4,.jpg, .jpeg, .png, .gif, .bmp,.xls, .xlsx,.ppt, .pptx,.pdf,.html";
            // Example: for .png the groups are tried as doc, pdf, ppt and spreadsheet, then image,
            // which matches, so ic_file_image is drawn; for .docx the first check already wins.
            if (allComp.contains(type)) {
                Resources res = getContext().getResources();
                if (compTypes[0].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_doc);
                else if (compTypes[6].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_pdf);
                else if (compTypes[5].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_ppt);
                else if (compTypes[4].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_spreadsheet);
                else if (compTypes[3].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_image);
                else if (compTypes[1].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_audio);
                else if (compTypes[2].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_video);
                else if (compTypes[7].contains(type))
                    drawable = res.getDrawable(R.drawable.ic_file_html);
                else
                    drawable = res.getDrawable(R.drawable.ic_file_other);
                fileNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            } else {
                // Unknown types get no icon at all, unlike FileExplorerAdapter, which falls back
                // to a generic icon.
                fileNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Every notification from the observed file must carry a DataEvent. Only two event
            // names are handled, and others are ignored.
            final DataEvent event = (DataEvent) data;
            String eventName = event.name;
            if (eventName.equals("downloadStatusChanged")) {
                final Integer status = (Integer) event.data;

                // Status redraws touch views, so they are posted to the UI thread; inside this
                // runnable, the runOnUiThread call in setControlVisibility runs at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(status);
                    }
                });
            } else if (eventName.equals("assetDownloadProgressChanged")) {
                Integer progress = (Integer) event.data;
                int progressValue = progress.intValue();
                // Progress takes a separate path through showProgress and updateProgress, which
                // posts to the UI thread itself.
                showProgress(progressValue);
            }
        }

        private void showProgress(int progress) {
            final Integer newProgress = progress;
            updateProgress(newProgress);
        }

        private void updateProgress(final Integer progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress is drawn only while the bar is visible, which updateStatus arranges
                    // for status 2, and only for values 1 to 99. For example, 100 is ignored and
                    // the last value stays until status 0 or 3 resets it to 0.
                    if (progressButton.getVisibility() == View.VISIBLE) {
                        if (progress > 0 && progress < 100) {
                            Log.d("progress", "progress=" + progress);
                            progressButton.setProgress(progress);
                        }
                    }
                }
            });
        }

        /**
         * All four clickable child views share one listener, and the tags set in setTags tell them
         * apart.
         */
        private void setClickListeners(AnnotationFile annotation) {
            fileNameText.setOnClickListener(itemClickListener);
            deleteButton.setOnClickListener(itemClickListener);
            downloadButton.setOnClickListener(itemClickListener);
            cancelText.setOnClickListener(itemClickListener);
        }

        /**
         * Any status other than 0 to 3 leaves the row as it was. Callers run on the UI thread
         * (getView, and the runnable posted by update), so the runnable in setControlVisibility
         * executes immediately and the visibility calls after it take precedence.
         */
        private void updateStatus(Integer status) {

            int redColor = getResources().getColor(R.color.base_color);
            int colorBlack = getResources().getColor(R.color.dark_grey);
            switch (status) {
                case 0: // Not downloaded
                    progressButton.setProgress(0);
                    setControlVisibility(View.VISIBLE, View.GONE,
                            R.drawable.ic_enrich_download);
                    fileNameText.setTextColor(colorBlack);
                    if (editMode) {
                        deleteButton.setVisibility(View.GONE);
                        // In edit mode the download button shows and delete hides. Outside edit
                        // mode delete shows and download hides, overriding the VISIBLE that
                        // setControlVisibility just set.
                        downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                        downloadButton.setVisibility(View.GONE);
                    }
                    break;
                case 1: // Pending downloading
                    setControlVisibility(View.VISIBLE, View.GONE,
                            R.drawable.ic_timmer_icon);
                    fileNameText.setTextColor(colorBlack);
                    // Pending rows keep the download button visible but with the timer icon, and
                    // never show delete.
                    deleteButton.setVisibility(View.GONE);
                    break;
                case 2: // Downloading
                    // The download button gives way to the progress bar and its layout.
                    setControlVisibility(View.GONE, View.VISIBLE,
                            R.drawable.app_icon);
                    fileNameText.setTextColor(colorBlack);
                    deleteButton.setVisibility(View.GONE);
                    break;
                case 3: // Downloaded
                    progressButton.setProgress(0);
                    setControlVisibility(View.GONE, View.GONE,
                            R.drawable.ic_trash);
                    // Downloaded files are drawn in the base color with download and progress both
                    // hidden; delete shows only outside edit mode.
                    fileNameText.setTextColor(redColor);
                    if (editMode) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        private void setControlVisibility(final Integer buttonVisibility,
                                          final Integer progressVisibility, final int backgroundRes) {
            // The download button's visibility is set only when it differs from the current one,
            // while both progress views are always set.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setBackgroundResource(backgroundRes);

                    Integer currentProgressVisibility;
                    currentProgressVisibility = progressLayout.getVisibility();
                    Integer currentButtonVisibility = downloadButton
                            .getVisibility();
                    progressLayout.setVisibility(progressVisibility);
                    progressButton.setVisibility(progressVisibility);
                    if (currentButtonVisibility != buttonVisibility) {
                        downloadButton.setVisibility(buttonVisibility);
                    }
                }
            });
        }

        public void detach() {
            // With no file bound this has no effect, as in the constructor's call before any bind.
            if (annotation != null) {
                annotation.deleteObserver(this);
            }
        }
    }

    /**
     * One listener shared by every row; it passes the clicked child view to onItemClicked, and
     * that view's tag names the action and the file id.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClicked(v);
        }
    };
}
