/*
 * An Android activity that shows one annotation, passed in as JSON, in one of four modes: create,
 * preview, edit or readOnly. A ViewFlipper switches between a preview panel and an edit panel.
 * onCreate reads the mode and the annotation JSON, then registers with the OpenPageFacade event
 * bus. When onProxyReady delivers an AnnotationView mediator, setupAnnotation can find the views,
 * bind the data and apply the mode. Every exit goes through finishWithResult, whose intent carries
 * an "actionType" extra ("Cancel" or "delete"), and then detaches the activity from the mediator.
 */
package com.tordenex.reader.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.adapter.GroupFilterAdapter;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.reader.annotation.mediator.AnnotationView;
import com.tordenex.reader.annotation.plugin.AnnotationsPlugin;

import java.util.ArrayList;

import org.a.a.a.b.d;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields mode, groups, annotation and mediator are shared by the mode switches, the dialogs
 * and the result methods, so changing one affects how the others behave.
 */
public class AnnotationActivity extends BaseActivity implements View.OnClickListener, AnnotationListener
{
    public TextView titleText;
    public TextView titleEditText;
    public View saveButton;
    public View cancelButton;
    public RelativeLayout editWrapper;

    private ImageButton deleteButton;
    private ImageView shareButton;
    private ImageView editButton;
    private TextView userNameText;
    private TextView creationTimeText;
    private TextView groupsText;
    private View userInfoEdit;

    private TextView userNameEditText;
    private TextView creationTimeEditText;
    private TextView groupsEditText;
    private Button cancelEditButton;

    private RelativeLayout noteLayout;
    private ImageView userImage;
    private ImageView userImageEdit;

    /**
     * Holds the live mode. applyPreviewMode and applyEditMode overwrite it while the user flips
     * panels, and onCancel and the discard dialog branch on it.
     */
    public String mode;

    /**
     * Assigned only in onProxyReady. Every method that calls it needs the proxy to have arrived
     * first, including bindAnnotationData through setupAnnotation.
     */
    public AnnotationView mediator;
    public ViewFlipper viewFlipper;
    public String ownerName;

    private OpenPageFacade eventBus;

    public Bundle extras;
    protected Boolean createPreview;
    protected Boolean readOnly = false;
    /**
     * Holds the annotation's group id strings. It starts empty, is replaced from the JSON "groups"
     * key or the group picker, and is set to null by finishWithResult.
     */
    protected JSONArray groups = new JSONArray();
    protected JSONObject annotation = null;
    protected Boolean editing = false;
    protected Boolean launchedFromPage = false;
 
    private ArrayList<Group> availableGroups;
    /**
     * Set once in onCreate to the launch mode and never changed afterwards, unlike mode.
     */
    public String currentMode = "";
    private GroupsDialog groupPicker;
    private GroupFilterAdapter annotationState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Any exception during setup, such as missing intent extras, prints its trace and closes
        // the activity instead of leaving a half-built screen.
        try
        {
            setTheme(R.style.BaseStyle);
            super.onCreate(savedInstanceState);

            // Stops the activity from finishing when the user taps outside its window, so unsaved
            // edits can only be left through the cancel paths.
            setFinishOnTouchOutside(false);
            viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
            editWrapper = (RelativeLayout) this.findViewById(R.id.editWraper);

            // Lets the flipper size itself from the visible child only, rather than from the
            // largest panel.
            viewFlipper.setMeasureAllChildren(false);

            extras = this.getIntent().getExtras();

            mode = extras.getString("mode");
            currentMode = mode;
            createPreview = getResources().getBoolean(R.bool.annotationCreatePreview);

            // On recreation the JSON under the saved-state key "data" is used in preference to the
            // original intent extra.
            if (savedInstanceState != null) {
                loadAnnotation(savedInstanceState.getString("data"));
            }
            else {
                loadAnnotation(extras.getString("data"));
            }

            // Registration comes last, so annotation, groups and ownerName are already loaded when
            // the proxy is delivered.
            registerForEvents ();

        }
        catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    
    /**
     * A null string leaves every field unchanged. Keys that are absent keep their defaults or
     * previous values. Malformed JSON prints a trace and leaves the earlier annotation in place.
     */
    private void loadAnnotation(String jdata ) {
        if (jdata != null)
        {
            try
            {
                this.annotation = new JSONObject(jdata);
                if (this.annotation.has("groups")) {
                    this.groups = this.annotation.getJSONArray("groups");
                }

                if (this.annotation.has("readOnly")) {
                    this.readOnly = this.annotation.getBoolean("readOnly");
                }

                if (this.annotation.has("launchedFromPage")) {
                    this.launchedFromPage = this.annotation.getBoolean("launchedFromPage");
                }

                if (this.annotation.has("ownerName")) {
                    this.ownerName = this.annotation.getString("ownerName");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes back from the edit panel to the preview panel. The old panel slides down while the new
     * one appears without motion; showNextView is the mirror image.
     */
    public void showPreviousView() {
        viewFlipper.setInAnimation(this, R.anim.no_slide);
        viewFlipper.setOutAnimation(this, R.anim.slide_down);
        viewFlipper.showPrevious();
    }

    private void showNextView() {
        viewFlipper.setInAnimation(this, R.anim.slide_up);
        viewFlipper.setOutAnimation(this, R.anim.no_slide);
        viewFlipper.showNext();
    }

    /**
     * Passes the update to the mediator, tagged "update".
     */
    public void updateAnnotation(String messageType, JSONObject jdata ) {
        mediator.updateAnnotation(messageType, jdata, "update");
    }

    private void registerForEvents ()
    {
        eventBus = OpenPageFacade.getInstance();
        AnnotationsPlugin proxy = new AnnotationsPlugin();
        this.eventBus.registerProxy("INITIALIZE_ANNOTATION_VIEW", proxy);
        // Both the plugin and this activity are registered under the same key, in this order.
        this.eventBus.registerProxy("INITIALIZE_ANNOTATION_VIEW", this);        
    }

    /**
     * The order matters. findViews also binds data, which reads mediator items; save starts
     * disabled; applyMode needs the views already found.
     */
    public void setupAnnotation ()
    {
        findViews();
        setClickListeners();
        disableView(saveButton);
        applyMode();        
        filterGroupNames(groups); 
    }

    private void findViews()
    {
        saveButton = findViewById (R.id.btn_save);
        cancelButton = findViewById (R.id.btn_cancel);
        titleText = (TextView)findViewById(R.id.txt_title);
        titleEditText = (TextView)findViewById(R.id.txt_title_edt); 
        shareButton = (ImageView)findViewById(R.id.btnShare);
        editButton = (ImageView)findViewById(R.id.btnEdit);
        deleteButton = (ImageButton)findViewById(R.id.btnDeleteAnnotation);
        userInfoEdit = (View)findViewById(R.id.userInfo_edt);


        this.noteLayout = (RelativeLayout) findViewById(R.id.rl_note);          
        userNameText = (TextView)findViewById(R.id.txtUserName);
        creationTimeText = (TextView)findViewById(R.id.txtCreationTime);     
        groupsText = (TextView)findViewById(R.id.txtGroups);
        userImage = (ImageView)findViewById(R.id.userImg);
        findEditViews();
        bindAnnotationData();                  
    }

    public void findEditViews() {
        userNameEditText = (TextView)findViewById(R.id.txtUserNameEdt);
        creationTimeEditText = (TextView)findViewById(R.id.txtCreationTimeEdt);
        groupsEditText = (TextView)findViewById(R.id.txtGroupsEdt);
        cancelEditButton = (Button)findViewById(R.id.btn_cancel_edt);
        userImageEdit = (ImageView)findViewById(R.id.userImgEdt);   
        cancelEditButton.setOnClickListener(this);
    }

    /**
     * Builds the "created by" line as HTML with two font colors. The color ints are concatenated
     * as decimal numbers and applied to both panels.
     */
    private void bindAnnotationData () {
        String res = getResources().getString(R.string.ANNOTATION_COMMON_CREATED_BY);
        String nameText = "<font COLOR="+ getResources().getColor(R.color.dark_grey) + ">" + res +" " +"</font>"
            + "<font COLOR="+ getResources().getColor(R.color.black_grey) + ">"+ "<b>" + ownerName + "</b>" +"</font>" ;

        userNameText.setText(Html.fromHtml(nameText));
        userNameEditText.setText(Html.fromHtml(nameText));

        titleText.setTextColor(getResources().getColor(R.color.annotationTextolor));  
        availableGroups = this.mediator.getAnnotationItems();
        // The count shown is one less than the number of ids. For example, a groups array of three
        // ids displays "2" followed by the group word.
        int gsize = this.groups.length() - 1;
        String groupText = getResources().getString(R.string.COMMON_GROUP);
        this.groupsText.setText(gsize + " " + groupText);
        this.groupsEditText.setText(gsize + " " + groupText);
        // With no groups to share to, the share button is dimmed and disabled.
        if (availableGroups.size() < 1) {
            disableView(shareButton);
            shareButton.setEnabled(false);
        }

        bindTimestamp();
    
        String uderRole = AppState.accessToken;
        if (uderRole.equals("2")) { //teacher
            setAvatarImage(R.drawable.ic_teacher);
        }
        else {
            setAvatarImage(R.drawable.ic_student);
        }
        if (!getResources().getBoolean(R.bool.showAnnotationAvatar)) {
            userImage.setVisibility(View.INVISIBLE);
            // Shrinking the width to 1 as well as hiding the view collapses the space the avatar
            // would take in the layout.
            userImage.getLayoutParams().width = 1;
            userImage.requestLayout();
            userImageEdit.setVisibility(View.INVISIBLE);
            userImageEdit.getLayoutParams().width = 1;
            userImageEdit.requestLayout();
        }
    }

    /**
     * If annotation is null or lacks "lastModifiedTime", the label shows only a space and the
     * localized "ago" word.
     */
    private void bindTimestamp() {
        String timeDiff = "";
        try{
            if (annotation != null) {
                timeDiff = AppUtils.getTimeAgo(annotation.getString("lastModifiedTime"), this);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        String res = getResources().getString(R.string.COMMON_AGO);

        String stimeDiff = timeDiff + " " + res;
        this.creationTimeText.setText(stimeDiff);
        creationTimeEditText.setText(stimeDiff); 
    }

    protected void onModeChanged(String mode) {
       
    }

    /**
     * An unrecognized mode string matches no branch, so no mode-specific setup runs.
     */
    public void applyMode()
    {
        if (mode.equals("create")) {     
            applyCreateMode();
        }
        else if (mode.equals("preview"))
        {
            applyPreviewMode();
        }
        else if (mode.equals("edit"))
        {
            applyEditMode();
        }
        else if (mode.equals("readOnly"))
        {
            applyReadOnlyMode();
        } 
    }

    /**
     * Hides the user info block for edit.
     */
    public void applyCreateMode() {
        userInfoEdit.setVisibility(View.GONE);
        onModeChanged ("create");
    }

    /**
     * Flips back only when leaving edit or create. A preview launch stays on the flipper's first
     * child. Sharing and the groups label stay visible only when the token is "2" and
     * canShareAnnotation is true.
     */
    public void applyPreviewMode ()
    {
        hideKeyboard();
        if (mode.equals("edit") || mode.equals("create")) {
            showPreviousView();
            mode = "preview";
        }
        deleteButton.setVisibility(View.VISIBLE);
        String userRole = AppState.accessToken;
        if(!userRole.equals("2") || !getResources().getBoolean(R.bool.canShareAnnotation)) { //student
            shareButton.setVisibility(View.GONE);
            groupsText.setVisibility(View.GONE);
        }

        editButton.setVisibility(View.VISIBLE);
        onModeChanged ("preview");

    }

    /**
     * Flips forward only from preview, so a launch directly in edit mode stays on the flipper's
     * current child. Save is disabled again on every entry.
     */
    public void applyEditMode()
    {
        if (mode.equals("preview")) {
            showNextView();
            mode = "edit";
        }

        userInfoEdit.setVisibility(View.VISIBLE);
        disableView(saveButton);
        onModeChanged ("edit");

        String userRole = AppState.accessToken;
        if(!userRole.equals("2") || !getResources().getBoolean(R.bool.canShareAnnotation)) { //student
            groupsText.setVisibility(View.GONE);
            groupsEditText.setVisibility(View.GONE);        
        }        
    
    }

    /**
     * Hides every action control, and always shows the teacher avatar whatever the token holds.
     */
    public void applyReadOnlyMode() {
        deleteButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        onModeChanged ("readOnly");  
        groupsText.setVisibility(View.GONE);      
        setAvatarImage(R.drawable.ic_teacher);           
    }

    private void setAvatarImage(int id) {
        userImage.setImageResource(id);
        userImageEdit.setImageResource(id);
    }

    /**
     * For each id, every available group with an equal id adds its title, so repeated ids give
     * repeated titles. For example, ids ["a","b"] against groups a and c give only a's title. If
     * availableGroups is null, an empty list is returned.
     */
    private ArrayList<String> filterGroupNames(JSONArray filterItems)
    {
        ArrayList<String> goodGroups = new ArrayList<String>();

        if (this.availableGroups == null) {
            return goodGroups;
        }
        
        String gname = "";
        // keeps the last readable id when an entry cannot be read
        String gID2 = "";
        for (int i = 0; i < filterItems.length(); ++i)
        {          
            for (int j = 0; j < availableGroups.size(); ++j) {
                Group g = availableGroups.get(j);
                String gID = g.getId();
                try {
                    gID2 = (String) filterItems.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (gID.equals(gID2)){
                    gname = g.getTitle();
                    goodGroups.add(gname);
                }
            }
        }
        return goodGroups;
    }

    /**
     * The delete, edit and share buttons are checked for null, while save and cancel are assumed
     * present in every layout.
     */
    private void setClickListeners()
    {
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (editButton != null) {
            editButton.setOnClickListener(this);
        }

        if (shareButton != null){
            shareButton.setOnClickListener(this);
        }


    }

    /**
     * Half alpha gives the visual cue and setEnabled blocks clicks; enableView restores both.
     */
    public void disableView(View button)
    {
        button.setAlpha(0.5f);
        button.setEnabled(false);
    }

    public void enableView(View button)
    {
        button.setAlpha(1.0f);
        button.setEnabled(true);
    }

    @Override
    public void onClick(View v)
    {
        // Both cancel buttons, in preview and in edit, lead to the same mode-dependent onCancel.
        switch (v.getId()) {
            case R.id.btn_save:
                onSave();
                break;
            case R.id.btn_cancel:
            case R.id.btn_cancel_edt:                
                onCancel();
                break;
            case R.id.btnEdit:
                startEdit();
                break;
            case R.id.btnDeleteAnnotation:
                requestDelete ();
                break;
            case R.id.btnShare:
                openGroupPicker();
                break;
        }
    }

    private void openGroupPicker ()
    {       
        // The dialog gets a fresh copy of the current ids. Its save callback is routed back to
        // onGroupsSelected through this anonymous override.
        this.groupPicker = new GroupsDialog(this, shareButton, getGroupIds(), availableGroups)
        {
            @Override
            public void onGroupsSaved(JSONArray groups) {
                AnnotationActivity.this.onGroupsSelected(groups);
            }
        };
        groupPicker.showAt(null, 56);

    }

    private void startEdit() {        
        applyEditMode();   
    }

    /**
     * Replaces the group list, refreshes both labels with the same count-minus-one text as
     * bindAnnotationData, and hands the new list to the mediator.
     */
    private void onGroupsSelected(final JSONArray newGroups)
    {
        this.groupPicker = null;
        this.groups = newGroups;
        int gsize = this.groups.length() - 1;
        String groupName = getResources().getString(R.string.COMMON_GROUP);
        this.groupsText.setText(gsize + " " + groupName);
        this.groupsEditText.setText(gsize + " " + groupName);
        this.mediator.loadGroups(this.annotation, this.groups);
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    public void hideKeyboard() 
    {
        View view = this.getCurrentFocus();
        if (view != null) 
        {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Entries that raise a JSONException are skipped, so the list can be shorter than the array.
     */
    private ArrayList<String> getGroupIds ()
    {
        ArrayList<String> gids = new ArrayList<String>();

        for (int i = 0; i < this.groups.length(); ++i) 
        {
            try 
            {
                gids.add( this.groups.getString(i) );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return gids;
    }

    public void onSave() {
        
    }

    /**
     * In edit or create, cancel calls the onEditCancelled hook, whose body is empty here. In
     * preview or readOnly it ends the activity.
     */
    public void onCancel() {
        if (mode.equals("edit") || mode.equals("create"))
            onEditCancelled();
        else if (mode.equals("preview") || mode.equals("readOnly"))
            finishCancelled();
    }

    public void onDiscarded() {
        
    }

    public void onEditCancelled() {
               
    }

    public void onViewReset() {
        
    }

    public void onViewCleared() {
        
    }

    public void onNetworkUnavailable() {
        
    }

    /**
     * Clears the editing flag and returns to preview. Because mode is still "edit" at this point,
     * applyPreviewMode flips the panel back.
     */
    public void revertToPreview () {
        this.editing = false;
        this.applyPreviewMode();
    }

    /**
     * Ends with a "Cancel" action and then detaches this activity from the mediator.
     */
    public void finishCancelled() {
            Intent intent = new Intent();
            intent.putExtra("actionType", "Cancel");
            finishWithResult(intent);
            mediator.attachActivity(null);
    }

    public void showDiscardDialog ()
    {
        String message = getResources().getString(R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION); 
        String res = getResources().getString(R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);
      
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button only dismisses the dialog and the keyboard. The positive button ends
        // the activity in create mode, or returns to preview and calls onDiscarded in edit mode.
        // In any other mode it just dismisses.
        builder.setMessage(message)
                .setTitle(res)
                .setNegativeButton(R.string.COMMON_CANCEL, 
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AnnotationActivity.this.hideKeyboard();
                    }
                })
                .setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD, 
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (AnnotationActivity.this.mode.equals("create")) {
                            AnnotationActivity.this.finishCancelled();
                        }
                        else if (AnnotationActivity.this.mode.equals("edit")) {
                            AnnotationActivity.this.revertToPreview ();
                            AnnotationActivity.this.onDiscarded();
                        }
                    }
                });
        // Create the AlertDialog object and show it
        builder.show();
    }

    public void requestDelete() {
        showDeleteDialog();
    }

    /**
     * The delete message contains the generic small "annotation" word, which is replaced with a
     * type name. For example, a "voice" type becomes the localized voice-annotation name, while a
     * type such as "highlight" is inserted as the raw string. A missing type replaces the word
     * with an empty string.
     */
    private void showDeleteDialog() {  
        String message = getResources().getString(R.string.ANNOTATION_DELETE_MESSAGE);
        String annoationType = ""; 
        try {
            annoationType = this.annotation.getString("type");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }   

        if (annoationType.equals("hyperlink") && !getResources().getBoolean(R.bool.crossBookHyperlink)){
            annoationType = getString(R.string.COMMON_HYPERLINK);
        }
        if (annoationType.equals("voice")){
            annoationType = getString(R.string.COMMON_VOICE_ANNOTATION);
        }
        String annoationT = getResources().getString(R.string.COMMON_ANNOTATION_SMALL);
        message =  message.replace(annoationT, annoationType);     
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(getResources().getString(R.string.COMMON_DELETE_TITLE))
                .setPositiveButton(R.string.ANNOTATION_BTN_DELETE,
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        
                        // Puts the annotation id (empty if unreadable) and "delete" in the result,
                        // finishes, then asks the mediator to delete and detaches. The annotation
                        // field is still available for these calls because finishWithResult does
                        // not clear it.
                        Intent intent = new Intent();

                        String i = "";
                        try {
                            i = annotation.getString("id");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                        intent.putExtra("data", i);
                        intent.putExtra("actionType", "delete");
                        finishWithResult(intent);
                        mediator.deleteAnnotation2(annotation);
                        mediator.attachActivity(null);                       

                    }
                })
                .setNegativeButton(R.string.COMMON_CANCEL,
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and show it
        builder.show();
    }


    /**
     * The result code is always RESULT_CANCELED, so a caller tells cancel from delete by the
     * "actionType" extra. State is cleared before finish.
     */
    public void finishWithResult(Intent intent) {
        annotationState = null;
        groups = null;
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Makes the back key behave exactly like the cancel buttons.
     */
    @Override
    public void onBackPressed()
    {
            onCancel();
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {

        return true;
    }

    /**
     * The mediator is detached only while the bus still holds the "AnnotationsMediator" proxy. The
     * view key is unregistered so a later instance can register it again.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (this.eventBus != null && this.eventBus.hasProxy ("AnnotationsMediator")) {
            if (this.mediator != null)
                this.mediator.attachActivity(null);
        }

        if (this.eventBus != null && this.eventBus.isProxyRegistered ("INITIALIZE_ANNOTATION_VIEW") == true)
            this.eventBus.unregisterProxy("INITIALIZE_ANNOTATION_VIEW");
    }

    /**
     * The delivered proxy is cast to AnnotationView, and the mediator gets a back reference to
     * this activity.
     */
    @Override
    public void onProxyReady(d proxy)
    {
        mediator = (AnnotationView) proxy; 
        mediator.attachActivity(this);       
    }

    /**
     * Only "save" parses the returned JSON and reads its type. Any other action posts an empty
     * object with an empty type under "create". A missing actionType throws inside the try and is
     * printed.
     */
    public void handleSaveResult (Intent responseIntent) {
        Bundle extras = responseIntent.getExtras();
        String type = "";
        String action = extras.getString("actionType");
        JSONObject finalAnnotation = new JSONObject();
        try {
            if (action.equals("save")) {
                finalAnnotation = new JSONObject (extras.getString("data"));
                type = finalAnnotation.getString("type");
            }
            this.mediator.postMessage(type, finalAnnotation, "create");
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }

    /**
     * Re-reads the JSON, rebinds every label and returns to preview. Only fields whose keys are
     * present are refreshed.
     */
    public void reloadAnnotation(String result){
        loadAnnotation(result);
        bindAnnotationData ();
        applyPreviewMode ();
    }
}
