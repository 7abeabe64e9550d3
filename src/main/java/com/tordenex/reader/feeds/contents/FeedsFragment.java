/*
 * Shows a list of annotation records, newest first, and keeps it in step with a shared FeedsState
 * model that the hosting activity owns. When the view is created, the fragment subscribes to that
 * model and starts an AsyncTask, which sorts the model's annotation list under a progress dialog
 * and then shows the list or an empty-state label. Adapter callbacks turn user actions into JSON
 * strings or ids and pass them to the activity's FeedsProxyView with an action code. Model events
 * reach update(), which refreshes the adapter, filters by the selected tags or reloads.
 */
package com.tordenex.reader.feeds.contents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.adapter.FeedsTimeAdapter;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.proxy.FeedsProxyView;
import com.tordenex.reader.feeds.proxy.Registrable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of both the FeedsState model and of the individual annotations that are opened for
 * editing, colouring or sharing, so their change events all arrive in update().
 */
public class FeedsFragment extends Fragment implements Registrable, Observer {

    /**
     * The hosting activity, cast to FeedsProxyView in onCreateView; every annotation action and
     * voice request goes through it.
     */
    private FeedsProxyView controller;
    FeedsState feedsState;

    private ListView mRecyclerView;
    private TextView emptyView;
    private ArrayList<Group> books;
    FeedsTimeAdapter adapter;
    /**
     * After loading, this refers to the same list object that FeedsState.getAnnotations() returns,
     * so removals made by the model or by removeUntagged show up on both sides.
     */
    private ArrayList<AnnotationRecord> annotations;
    private ChangeNotifier changeNotifier;
    ProgressDialog progressDialog = null;
    private FeedsActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        changeNotifier = new ChangeNotifier();
        View rootView = inflater.inflate(R.layout.fragment_feeds_time, container, false);
        bindViews(rootView);
        // getActivity() must implement FeedsProxyView, or this cast throws ClassCastException.
        setController((FeedsProxyView) getActivity());
        feedsState = controller.getFeedsModel();
        // The observer is added before the first load, so a later setAnnotations on the model
        // ("updatedData") triggers a reload.
        feedsState.addObserver(this);
        books = controller.getBookshelfItems();
        registerObserver();

        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (ListView) rootView.findViewById(R.id.listview_feeds);
        emptyView = (TextView) rootView.findViewById(R.id.txtNoFeedsFound);
    }

    @Override
    public void registerObserver() {
        loadFeeds();
    }

    private void loadFeeds() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // The task's own dialog, shown in onPreExecute and dismissed once results are
            // published.
            ProgressDialog progressDialog = null;

            @Override
            protected Void doInBackground(Void... params) {
                loadAnnotations(params);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                publishResults(aVoid);
            }

            protected void publishResults(Void aVoid) {
                super.onPostExecute(aVoid);
                // Choosing between the empty label and the list happens on the UI thread, because
                // it touches views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (annotations.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            // The adapter is built once, on the first non-empty load; later loads
                            // only hand it the current lists and ask it to redraw.
                            if (adapter == null) {
                                createAdapter();
                                mRecyclerView.setAdapter(adapter);
                            } else {
                                adapter.setAnnotations(annotations);
                                adapter.setBookshelfItems(books);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            protected Void loadAnnotations(Void... params) {
                ArrayList<AnnotationRecord> records = feedsState.getAnnotations();
                annotations = new ArrayList<>();
                // The list is taken as the model's own object rather than copied, so the sort
                // below reorders the model's list too.
                annotations = records;
                sortAnnotations();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Failures while building or showing the dialog are caught and logged, so
                    // loading still goes on without a visible dialog.
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    private void createAdapter() {
        // controller.getCurrentBook() must not be null here, because its id goes straight to the
        // adapter.
        String currentBookId = controller.getCurrentBook().getId();
        adapter = new FeedsTimeAdapter(getActivity(), annotations, books,currentBookId) {
            @Override
            public void jumpToAnnotation(AnnotationRecord annotation) {
                controller.handleAnnotationAction(annotation.getId(), 105);
            }

            @Override
            public void editAnnotation(AnnotationRecord annotation) {
                // Registering here means that a later "updateAnnotationFeeds" event from this
                // annotation reaches update(), which removes the fragment again after one event.
                annotation.addObserver(FeedsFragment.this);
                annotation.addObserver(controller.getWeblinkAdapter());
                // For edits the offset comes from the annotation's range, because no anchor view
                // is passed.
                String annotationDetails = buildAnnotationJson(annotation, true, null);
                controller.handleAnnotationAction(annotationDetails, 106);
            }

            @Override
            public void pickHighlightColor(AnnotationRecord annotation, View highlight) {
                annotation.addObserver(FeedsFragment.this);
                annotation.addObserver(controller.getWeblinkAdapter());
                String bookmarkData = buildAnnotationJson(annotation, true, highlight);
                controller.setHighlightAnchor(highlight);
                controller.handleAnnotationAction(bookmarkData, 106);
            }

            @Override
            public void deleteAnnotation(String annotationId) {
                try {
                    JSONObject deleteData = new JSONObject();
                    // The delete request is a JSON object that holds only the id, such as
                    // {"id":"abc"}; a JSONException is logged and nothing is sent.
                    deleteData.put("id", annotationId);
                    String result = deleteData.toString();
                    controller.handleAnnotationAction(result, 107);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void shareAnnotation(AnnotationRecord annotation, View anchorView) {
                annotation.addObserver(FeedsFragment.this);
                annotation.addObserver(controller.getWeblinkAdapter());
                controller.showAnnotationPopup(annotation, anchorView);
            }

            @Override
            public void openDetails(AnnotationRecord annotation) {
                controller.showAnnotationMenu(annotation);
            }

            @Override
            public void downloadVoice(String voiceKey) {
                controller.downloadVoice(voiceKey);
            }

            @Override
            public void showProgress(String entryId) {
                controller.cancelVoiceDownload(entryId);
            }
        };
    }

    private void sortAnnotations() {
        try {
            // Sorts in place, newest first. Any exception thrown while comparing is caught and
            // logged, so a bad record does not stop the load.
            Collections.sort(annotations, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByDate((AnnotationRecord) lhs, (AnnotationRecord) rhs);
                }

                public int compareByDate(AnnotationRecord f1, AnnotationRecord f2) {
                    String date1 = f1.getLastModifiedTime();
                    String date2 = f2.getLastModifiedTime();

                    Date firstDate = parseDate(date1);
                    Date secondDate = parseDate(date2);

                    // Arguments are reversed for descending order: a record modified later
                    // compares as smaller, so it comes first. The null branch cannot be reached
                    // from parseDate as written.
                    if (firstDate != null && secondDate != null)
                        return secondDate.compareTo(firstDate);
                    else
                        return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses strings such as a weekday, month, day, year, 1-24 hour time and zone name, using
     * US-English names. A string that does not parse is logged and becomes the current time, which
     * places it ahead of every record with an older parsed date.
     */
    private Date parseDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss zzzz", Locale.US);
        Date convertedDate = new Date();
        try {
            convertedDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    public void setController(FeedsProxyView controller) {
        this.controller = controller;
    }

    /**
     * Produces
     * {"offset":{"x":..,"y":..},"openInEdit":..,"launchedFromPage":false,"annotations":[id]}. With
     * no anchor, start range 10 and end range 25 give offset x 10, y 25.
     */
    private String buildAnnotationJson(AnnotationRecord annotation, boolean openInEdit, View anchorView) {
        JSONObject offsetObj = new JSONObject();
        JSONArray annotationObj = new JSONArray();
        try {
            int x = annotation.getStartRange();
            int y = annotation.getEndRange();

            // When an anchor view is given, its on-screen top-left position replaces the range
            // values as the offset.
            if (anchorView != null) {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                x = location[0];
                y = location[1];
            }
            offsetObj.put("x", x);
            offsetObj.put("y", y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        annotationObj.put(annotation.getId());
        JSONObject obj = new JSONObject();
        try {
            obj.put("offset", offsetObj);
            obj.put("openInEdit", openInEdit);
            obj.put("launchedFromPage", false);
            obj.put("annotations", annotationObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attached activity must be a FeedsActivity, or this cast throws.
        this.activity = (FeedsActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every notification is expected to carry a DataEvent; any other argument makes this cast
        // throw.
        DataEvent event = (DataEvent) arg;
        String command = event.name;
        // The record is already gone from the shared list because FeedsState removed it before it
        // notified, so the adapter only needs the list again and a redraw. This assumes the
        // adapter already exists.
        if (command.equals("deleteAnnotation")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setAnnotations(annotations);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            });
        } else if (command.equals("updateAnnotationFeeds")) {
            AnnotationRecord annotation = (AnnotationRecord) event.data;
            // The fragment stops observing this annotation after one update; the edit, colour and
            // share callbacks register it again.
            annotation.deleteObserver(this);
            /**if the tags of this annotation doesnot match with selected tags then remove it from recentlistitem**/
            removeUntagged(annotation);
            sortAnnotations();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setAnnotations(annotations);
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (command.equals("updatedData")) {
            // The model's annotation list was replaced, so it is fetched and sorted again in the
            // background.
            loadFeeds();
        }
    }

    /**
     * remove annotation from recentlistitems when tags of annotation doesn't match with selectedtags
     */
    private void removeUntagged(AnnotationRecord annotation) {
        // Filters one changed annotation against the tags currently selected in the model; with no
        // tags selected it is always kept.
        ArrayList<String> selectedTagItems = feedsState.getSelectedTags();
        int selectedtagsSize = selectedTagItems.size();
        if (selectedtagsSize > 0) {
            // An annotation with fewer than two groups is dropped outright whenever any tag is
            // selected.
            if (annotation.getGroups().length() < 2) {
                annotations.remove(annotation);
                return;
            }
            int groupItem = annotation.getGroups().length();
            // Every selected tag must appear among the annotation's groups. With selected tags [a,
            // b] and groups [a, c], tag b is missing, so the annotation is removed.
            for (int i = 0; i < selectedtagsSize; i++) {
                boolean isExist = false;
                for (int j = 0; j < groupItem; j++) {
                    try {
                        if (selectedTagItems.get(i).equals(annotation.getGroups().get(j))) {
                            isExist = true;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isExist) {
                    annotations.remove(annotation);
                    return;
                }

            }

        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Makes the same empty-versus-list choice as the load task, using the list's current size.
     */
    private void updateEmptyView() {
        if (annotations.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The adapter exists only after a non-empty load, so the null check covers fragments that
        // never showed a list.
        if (adapter != null) {
            adapter.destroy();
        }
        super.onDestroy();
    }

    /**
     * Makes Observable's protected setChanged and clearChanged public, so code outside a subclass
     * can mark and clear the change flag.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }
}
