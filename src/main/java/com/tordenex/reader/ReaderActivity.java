/*
 * Runs a book reader on an ExtendedWebView and connects its pages, native chrome (action bar,
 * bottom bar, chapter title bar) and annotation screens. onCreate builds the views, registers with
 * OpenPageFacade under "INITIALIZE_READER" and then sets up the web view; readerMediator and
 * annotationController are assigned only in onProxyReady and handleEvent.
 * ReaderWebViewClient.shouldInterceptRequest serves page resources from an EncryptedBookReader,
 * app assets or files under /storage. Annotation, overview and search screens start for a result,
 * and onActivityResult turns their extras into JSON for annotationController, using
 * annotationMode, annotationType and currentAnnotationId kept from when they were opened.
 * onDestroy unregisters mediators, drops references and destroys the web view.
 */
package com.tordenex.reader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.event.DataEvent;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedBookReader;
import com.taldatra.util.NetworkUtil;
import com.taldatra.util.SwipeTouchListener;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.components.PopupItem;
import com.tordenex.main.AppState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.proxy.MediaProxy;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.setup.ReaderMediatorSetup;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;
import com.tordenex.tracking.TypefaceCache;
import com.tordenex.webview.WebviewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an Observer of the web view, whose ANNOTATION_MENU_CLICKED events arrive in update, and
 * as a ReaderHost that receives its collaborators through handleEvent and onProxyReady.
 */
public class ReaderActivity extends BaseActivity implements ReaderHost, Observer {

    /**
     * Assigned in onCreate and set to null in destroyWebView, so nothing may touch it after
     * onDestroy has run.
     */
    public ExtendedWebView webView;
    private View bottomBarView;
    private ImageButton contextMenuButton;
    private View contextMenuDivider;
    private ImageButton backButton;
    private ActionBar actionBar;
    private TextView bookTitleView;
    private TextView chapterTitleView;
    /**
     * Written by handleAnnotationMenu and read by onSelectionFinished, so a selection can only
     * finish after a menu choice has stored the action ("highlight", "hyperlink" or another type).
     */
    private String currentAnnotationAction;
    /**
     * Id of the annotation open in a child screen. openAnnotationActivity takes it from the "id"
     * of the JSON it passes, and onActivityResult and savePreviewAnnotation put it back into the
     * JSON they post.
     */
    private String currentAnnotationId;
    private FrameLayout fullscreenContainer;
    private View customView;
    private ReaderWebChromeClient chromeClient;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout mainContent;
    private FrameLayout readerContainer;
    private RelativeLayout chapterTitleBar;
    /**
     * Mode string shared between opening an annotation screen and handling its result. In the
     * shown code it moves between "create", "preview", "edit", "readOnly", "update", "delete",
     * "updatePreview" and "savePreview".
     */
    private String annotationMode;
    private String annotationType;
    private ReaderController readerMediator;
    private OpenPageFacade mediatorFacade;
    private ReaderBridge annotationController;
    private AppUtils deviceUtils;
    private FrameLayout bottomBar;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * Book key from the launch extra "key". onTrimMemory writes it to the "bookId" preferences at
     * the last trim level.
     */
    private String bookKey = "";
    private float density;
    private StoragePaths appSettings;
    private Resources resources;
    /**
     * Set just before this activity starts a child screen. onPause clears it and skips
     * readerMediator.refreshLayout for that one pause.
     */
    private boolean launchingActivity;
    /**
     * True after onCreate, so the first onResume skips the font and xAPI reset.
     * setReadingSessionActive can set it to false, and later resumes then run that reset.
     */
    private boolean resumeHandled;
    private boolean navBarVisible = true;
    Animation slideUpAnimation = null;
    Animation slideDownAnimation = null;
    /**
     * Only ever set to true, inside shouldInterceptRequest. Once any request has been intercepted,
     * onBackPressed calls readerMediator.saveState instead of closeAnnotationPanel.
     */
    private Boolean handlingWebRequest = false;
    /**
     * Launch origin from the "readerLaunchOrigin" extra, default 0. Values 3 and 4 stop
     * setReaderChromeVisible from opening the help overlay.
     */
    private int launchOrigin = 0;
    Class<?> annotationActivityClass = null;

    /**
     * Boxed so that it stays null until onCreate reads the useNativeComponents resource. onDestroy
     * checks for null because onCreate may have failed before that point.
     */
    private Boolean nativeComponentsEnabled;

    /**
     * The context-menu button forwards to readerMediator.nextPage and the back button to
     * readerMediator.showBookmarks. The bottom bar is also given this listener, but its id has no
     * case, so its clicks do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_reader_context_menu:
                    readerMediator.nextPage();
                    break;
                case R.id.hyperlink_back:
                    readerMediator.showBookmarks();
                    break;
            }
        }
    };

    private BitmapDrawable cachedIcon = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must run before setContentView, or the window rejects the feature
        // request. That is why the action-bar overlay is requested first.
        super.onCreate(savedInstanceState);
        Log.d("deeplinking", "-----onCreate called of Reader Activity-----");
        try {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            // Kept in a field because setNavBarVisibility and toggleSystemUi read and set system
            // UI flags on it later.
            decorView = window.getDecorView();
            setContentView(R.layout.activity_reader);
            nativeComponentsEnabled = getResources().getBoolean(R.bool.useNativeComponents);
            // LoadingDialog is initialised with this activity before getInstance is used to show
            // the loading message. onPause dismisses it again.
            LoadingDialog.init(this);
            appSettings = StoragePaths.getInstance();
            AppState.isOffline = false;
            String msg = getString(R.string.READER_LOADING_CONTENT);
            LoadingDialog.getInstance().show(msg, "", false);
            webView = (ExtendedWebView) this.findViewById(R.id.webView);
            appSettings = StoragePaths.getInstance();
            //Init Observer to handle annotation menu clicks.
            webView.addObserver(this);
            // If the intent has no extras, the NullPointerException on the next line is caught
            // below and the activity finishes.
            Bundle paramBundle = getIntent().getExtras();
            bookKey = paramBundle.getString("key");
            launchOrigin = paramBundle.getInt("readerLaunchOrigin", 0);
            // The order matters. initViews finds the widgets and action bar, initMediators
            // registers for the proxies, readDisplayDensity fills density, and only then does
            // initWebView use readerMediator and annotationController. If either is still null
            // there, the exception is caught and the activity finishes.
            initViews();
            initMediators();
            readDisplayDensity();
            initWebView(paramBundle.getString("href"), paramBundle.getString("idref"));
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
        resumeHandled = true;
        AppUtils.showDeprecationDialogOnce(this);
    }

    /**
     * Registers a ReaderMediatorSetup and this activity under the same "INITIALIZE_READER" key.
     * onDestroy removes that initializer again.
     */
    private void initMediators() {
        mediatorFacade = OpenPageFacade.getInstance();
        mediatorFacade.register("INITIALIZE_READER", new ReaderMediatorSetup());
        mediatorFacade.register("INITIALIZE_READER", this);
    }

    /**
     * Builds the URL of the reader shell page. With readerPathTheme "cup" the page is serverUrl +
     * "/android_asset/web/reader_cup.html", and with any other value it is ".../web/reader.html".
     * Session cookies are cleared, and authToken is set on the server root and synced before
     * loading, so the request carries the token. The request is then answered by the android_asset
     * branch of shouldInterceptRequest.
     */
    public void loadReaderPage() {
        webView.clearCache(true);
        String pageName;
        if (this.getString(R.string.readerPathTheme).equals("cup")) {
            pageName = "reader_" + this.getString(R.string.readerPathTheme);
        } else {
            pageName = "reader";
        }
        String pageUrl = MediaProxy.getInstance().getServerUrl() + "/android_asset/web/" + pageName + ".html";
        CookieManager cm = CookieManager.getInstance();
        cm.removeSessionCookie();
        cm.setCookie(MediaProxy.getInstance().getServerUrl() + "/", "authToken=" + MediaProxy.getInstance().getAuthToken());
        CookieSyncManager.createInstance(this).sync();
        webView.loadUrl(pageUrl);
    }

    /**
     * Looks up every widget the other methods rely on. setBackButtonEnabled needs backButton found
     * first, and setupAnimationListeners needs both slide animations loaded first.
     */
    private void initViews() {
        resources = getResources();
        boldTypeface = TypefaceCache.getTypeface(this, "fonts/Roboto-Medium.ttf");
        regularTypeface = TypefaceCache.getTypeface(this, "fonts/Roboto-Regular.ttf");
        deviceUtils = AppUtils.getInstance();
        actionBar = getActionBar();
        setupActionBar();
        chapterTitleView = (TextView) findViewById(R.id.txtChapterTitle);
        bookTitleView = (TextView) findViewById(R.id.txtBookTitle);
        bookTitleView.setTypeface(boldTypeface);
        chapterTitleView.setTypeface(regularTypeface);
        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        backButton = (ImageButton) findViewById(R.id.hyperlink_back);
        setBackButtonEnabled(false);
        contextMenuButton = (ImageButton) findViewById(R.id.img_reader_context_menu);
        contextMenuDivider = findViewById(R.id.view_before_reader_context);
        mainContent = (FrameLayout) findViewById(R.id.main_content);
        fullscreenContainer = (FrameLayout) findViewById(R.id.target_view);
        chapterTitleBar = (RelativeLayout) findViewById(R.id.readerChapterTitle);
        readerContainer = (FrameLayout) findViewById(R.id.main_reader);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        setupAnimationListeners();
    }

    /**
     * With native components the action bar is rebuilt and the chrome shown. Without them the
     * bottom bar is hidden at once and the chrome is animated away.
     */
    public void refreshChromeVisibility() {
        if (nativeComponentsEnabled) {
            setupActionBar();
            setNavBarVisibility(true);
        } else {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the button at full or half opacity.
     * Together with setEnabled, this shows the disabled state without changing the drawable.
     */
    public void setBackButtonEnabled(boolean enabled) {
        if (enabled) {
            backButton.setEnabled(true);
            AlphaAnimation scaleDownAnim = new AlphaAnimation(1.0f, 1.0f);
            scaleDownAnim.setDuration(0);
            scaleDownAnim.setFillAfter(true);
            backButton.startAnimation(scaleDownAnim);
        } else {
            backButton.setEnabled(false);
            AlphaAnimation scaleDownAnim = new AlphaAnimation(0.5f, 0.5f);
            scaleDownAnim.setDuration(0);
            scaleDownAnim.setFillAfter(true);
            backButton.startAnimation(scaleDownAnim);
        }
    }

    /**
     * Slide-up makes the bottom bar visible when it starts, and slide-down hides it only when it
     * ends, so the bar stays drawn while either animation plays.
     */
    public void setupAnimationListeners() {
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        Log.d("animation-y", "" + (int) mainContent.getY());
        backButton.setOnClickListener(clickListener);
        contextMenuButton.setOnClickListener(clickListener);
        // Looks up the same view as bottomBar, since both use the bottom_bar id, and attaches the
        // shared click listener to it.
        bottomBarView = findViewById(R.id.bottom_bar);
        bottomBarView.setOnClickListener(clickListener);
    }

    /**
     * The title is blanked so only the custom views show text. The icon and home-as-up make the
     * home item, which onOptionsItemSelected handles as android.R.id.home.
     */
    private void setupActionBar() {

        actionBar.setTitle("");
        actionBar.setIcon(R.drawable.ic_back_to_library);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    public void setBookTitle(String title) {
        bookTitleView.setText(title);
    }

    public void setChapterTitle(String title) {
        chapterTitleView.setText(title);
    }

    /**
     * Stores the display density, for example 2.0, so that page coordinates in dp can be turned
     * into pixels (showDeleteTooltip) and pixel heights into dp (getContentHeightDp).
     */
    private void readDisplayDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }

    public float getDensity() {
        return density;
    }

    /**
     * Kept as a field because the delayed hide task reads it after setNavBarVisibility has added
     * more flags.
     */
    int systemUiFlags;
    View decorView;

    /**
     * Hides or shows the native chrome and slides the web view to match, unless AppState.isOffline
     * is set. Showing applies its changes at once and fades the chapter title in 100 ms later.
     * Hiding delays its window changes by 100 ms. In both cases readerMediator.setLoading receives
     * the same boolean.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setNavBarVisibility(boolean visible) {
        Log.d("reader", "setNavBarVisibility:" + visible);
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            if (!AppState.isOffline) {
                slideWebViewUp();
            }
            // This task runs 100 ms later, after the line below has added LOW_PROFILE and
            // FULLSCREEN. So it applies STABLE | LAYOUT_FULLSCREEN | LOW_PROFILE | FULLSCREEN, not
            // just the base flags set above.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    navBarVisible = false;
                    bottomBar.startAnimation(slideDownAnimation);
                    ReaderActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    actionBar.hide();
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }, 100);

            setChapterTitleVisible(false);
            systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            // The show path applies only STABLE | LAYOUT_FULLSCREEN, so the system bars return
            // while content still lays out as if full screen.
            ReaderActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(systemUiFlags);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(slideUpAnimation);
            actionBar.show();
            navBarVisible = true;
            if (!AppState.isOffline) {
                slideWebViewDown();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setChapterTitleVisible(true);
                }
            }, 100);
        }
        // readerMediator is null before onProxyReady and after releaseResources, so the mediator
        // is only told when it exists.
        if (readerMediator != null) {
            Log.d("reader", "visible:" + visible);
            readerMediator.setLoading(visible);
        }
    }

    /**
     * Picks the screen from the type: note, weblink, hyperlink, voice or file. It stores type and
     * mode for onActivityResult, puts the id from jsonData into currentAnnotationId, and starts
     * the screen with request code 0. A type that matches none of these leaves
     * annotationActivityClass as it was.
     */
    private void openAnnotationActivity(String jsonType, String jsonMode, String jsonData, String buksList) {

        if (jsonType.equals("note")) {
            annotationActivityClass = NoteActivity.class;
        } else if (jsonType.equals("weblink")) {
            annotationActivityClass = WeblinkActivity.class;
        } else if (jsonType.equals("hyperlink")) {
            annotationActivityClass = HyperLinkActivity.class;
        } else if (jsonType.equals("voice")) {
            annotationActivityClass = VoiceAnnotationActivity.class;
        } else if (jsonType.equals("file")) {
            annotationActivityClass = FileAnnotationActivity.class;
        }

        Intent annotationActivity = new Intent(this, annotationActivityClass);
        Bundle bundle = new Bundle();
        bundle.putString("type", jsonType);
        bundle.putString("mode", jsonMode);
        // "data" is put as null first, so a new annotation arrives with an empty data extra. The
        // try block replaces it when jsonData is given.
        bundle.putString("data", null);
        annotationMode = jsonMode;
        annotationType = jsonType;

        try {

            if (jsonData != null) {
                bundle.putString("data", jsonData);
                // If jsonData does not parse, the data string has already been put into the
                // bundle, currentAnnotationId keeps its old value and the screen is still started.
                JSONObject data = new JSONObject(jsonData);
                currentAnnotationId = data.getString("id");
            }

            // The booksList extra is added only when non-empty, so a null or "" page id list
            // leaves it out.
            if (buksList != null && !buksList.isEmpty()) {
                bundle.putString("booksList", buksList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Marks the next onPause as caused by this launch, so that pause skips refreshLayout.
        launchingActivity = true;
        annotationActivity.putExtras(bundle);
        startActivityForResult(annotationActivity, 0);

    }

    /**
     * Branches on the result code, not the request code. Code 0 carries an annotation screen's
     * actionType and data, code 1 a table-of-contents item, and code 3 a search result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case 0:
                if (data != null) {
                    Bundle resultBundle = data.getExtras();
                    String actionType = resultBundle.getString("actionType");
                    JSONObject dObject = new JSONObject();
                    JSONObject responseData;
                    try {
                        // After a preview, saving stamps the stored id and type onto the data and
                        // switches to "update". For example, previewing note "n1" and saving posts
                        // {..., "id":"n1", "type":"note"} in mode "update". In other modes the
                        // data is posted as returned.
                        if (actionType.equals("save")) {
                            responseData = new JSONObject(resultBundle.getString("data"));
                            if (annotationMode.equals("preview")) {
                                responseData.put("id", currentAnnotationId);
                                responseData.put("type", annotationType);
                                annotationMode = "update";
                            }
                            dObject = responseData;
                        } else if (actionType.equals("delete")) {
                            currentAnnotationId = resultBundle.getString("data");
                            dObject.put("id", currentAnnotationId);
                            annotationMode = "delete";
                            annotationController.navigateTo(currentAnnotationId);
                        } else if (actionType.equals("preview")) {
                            responseData = new JSONObject(resultBundle.getString("data"));
                            dObject = responseData;
                            annotationMode = "preview";
                        } else if (actionType.equals("Cancel")) {
                            readerMediator.dismissAll();
                            return;
                        } else if (actionType.equals("savePreview")) {
                            String data1 = resultBundle.getString("data");
                            savePreviewAnnotation(data1);
                            return;
                        }
                        // Reached for save, delete, preview and any other actionType. An
                        // actionType not listed posts an empty JSON object with the current mode.
                        annotationController.postMessage(annotationType, dObject, annotationMode);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case 1:
                handleTocResult(data);
                break;
            case 3:
                handleSearchResult((String) data.getExtras().get("data"));
                break;
        }

    }

    /**
     * Annotation hits pass their "id" to annotationController.showMessage. Any other search type
     * hands the whole JSON string to readerMediator.evaluateScript.
     */
    private void handleSearchResult(String resultObject) {
        try {

            JSONObject jsonObject = new JSONObject(resultObject);
            String pageNumber = "";

            if (jsonObject.getString("searchType").equals("annotations")) {
                pageNumber = jsonObject.getString("id");
                annotationController.showMessage(pageNumber);
            } else {
                readerMediator.evaluateScript(resultObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: type "HDLReports" goes to applyConfig, any other type passes its "id"
     * to showToast, and only items without a type use "href" with loadUrl. An item with both type
     * and href therefore never loads the href. Any exception is logged and the result dropped.
     */
    private void handleTocResult(Intent data) {
        Bundle tocResult = data.getExtras();
        try {
            JSONObject tocItem;
            tocItem = new JSONObject(tocResult.getString("data"));
            if (tocItem.has("type") && tocItem.getString("type").equals("HDLReports")) {
                readerMediator.applyConfig(tocItem);
            } else if (tocItem.has("type")) {
                readerMediator.showToast(tocItem.getString("id"));
            } else if (tocItem.has("href")) {
                String tocUrl = tocItem.getString("href");
                readerMediator.loadUrl(tocUrl);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Adds the annotation type to the returned JSON. An annotation opened as "preview" or "edit"
     * keeps currentAnnotationId and is sent as "updatePreview". Anything else, such as one created
     * from a selection in "create" mode, gets id "" and is sent as "savePreview".
     */
    private void savePreviewAnnotation(String jsonData) {
        JSONObject responseData = new JSONObject();
        try {
            responseData = new JSONObject(jsonData);
            responseData.put("type", annotationType);
            if (annotationMode.equals("preview") || annotationMode.equals("edit")) {
                responseData.put("id", currentAnnotationId);
                annotationMode = "updatePreview";
            } else {
                responseData.put("id", "");
                annotationMode = "savePreview";
            }
            annotationController.postMessage(annotationType, responseData, annotationMode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Starts the overview with the tab names from getTabsList under request code 1. Its picked
     * item comes back through handleTocResult.
     */
    private void openOverview() {
        Intent overviewActivity = new Intent(this, ActivityOverview.class);
        overviewActivity.putExtra("tabsList", getTabsList());
        overviewActivity.putExtra("isLaunchedFromBookshelf", false);
        overviewActivity.putExtra("bookStatus", "");
        startActivityForResult(overviewActivity, 1);
    }

    /**
     * Starts from contents, bookmarks, enrichments and quizzes and drops any whose resource flag
     * is false. For example, with showQuizTab false and the rest true the result is contents,
     * bookmarks, enrichments.
     */
    private String[] getTabsList() {
        List<String> tabNameList = new ArrayList<String>();
        tabNameList.add("contents");
        tabNameList.add("bookmarks");
        tabNameList.add("enrichments");
        tabNameList.add("quizzes");
        if (!getResources().getBoolean(R.bool.showOverviewTab))
            tabNameList.remove("overview");
        if (!getResources().getBoolean(R.bool.showQuizTab))
            tabNameList.remove("quizzes");
        if (!getResources().getBoolean(R.bool.showEnrichmentInOverview))
            tabNameList.remove("enrichments");
        if (!getResources().getBoolean(R.bool.showBookmarkTab))
            tabNameList.remove("bookmarks");
        return tabNameList.toArray(new String[tabNameList.size()]);
    }

    /**
     * Binds the web view to the mediator, starts loading content and sets the WebView options,
     * clients and swipe handling the reader depends on.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    private void initWebView(String href, String idref) {

        // attachWebView runs before loadContent so the content has a view to load into.
        readerMediator.attachWebView(webView);

        annotationController.goBack();
        readerMediator.loadContent(href, idref);
        webView.getSettings().setJavaScriptEnabled(true);

        // App cache is on but the cache mode is LOAD_NO_CACHE. Each resource is therefore
        // requested again and passes through shouldInterceptRequest rather than an HTTP cache.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);

        // setAllowUniversalAccessFromFileURLs - no cross domain access from file pages

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } else {
            // Returning true consumes the long press after the mediator's toggleToolbar and a
            // manual startActionMode.
            webView.setOnLongClickListener(new View.OnLongClickListener() {

                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v) {
                    readerMediator.toggleToolbar();
                    webView.startActionMode(null);
                    return true;
                }
            });

        }

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new ReaderWebViewClient());
        chromeClient = new ReaderWebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setLongClickable(true);

        // Remote debugging of web contents is turned on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // A right swipe calls readerMediator.reload and a left swipe readerMediator.stop.
        webView.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                readerMediator.reload();
            }

            @Override
            public void onSwipeLeft() {
                readerMediator.stop();
            }
        });
    }

    /**
     * Reads the chapter text and finds the first body start tag. If that tag has a style
     * attribute, every occurrence of that exact attribute text in the document is replaced by
     * style. Otherwise style is inserted after each "<body". For example, <body class="x"
     * style="color:red"> with style style="font-size:20px" becomes <body class="x"
     * style="font-size:20px">. Style must therefore be a whole attribute.
     */
    private InputStream loadInjectedHtml(String filePath, EncryptedBookReader epub, String style) {
        String str = epub.readText(filePath);
        //intercepts all body tags
        String reg = "<body([\\s\\S])+?>";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str);
        String originalresult = "";
        if (m.find()) {
            originalresult = m.group();
        }
        //intercepts all inline styles for body
        String regexp = "style=('|\")([\\s\\S])+?('|\")";
        p = Pattern.compile(regexp);
        m = p.matcher(originalresult);
        InputStream input = null;
        String html_content = "";
        if (m.find()) {
            html_content = str.replace(m.group(), style);
            Log.d("reader", "matches:");
        } else {
            html_content = str.replace("<body", "<body " + style);
            Log.d("reader", "not matches:");
        }

        try {
            // UTF-8 is a charset every Java platform supports, so the catch is not reached in
            // practice and a stream is returned.
            input = new ByteArrayInputStream(html_content.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Opens a plain file stream, or returns null if the file is missing. The web view then
     * receives a response with no data.
     */
    private InputStream loadFileStream(String filePath) {
        FileInputStream input = null;
        File file = new File(filePath);

        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a path like "/storagex" from matching. For example,
     * "/storage/emulated/0/../../../data/x" becomes "/data/x" and gives false. An IOException also
     * gives false.
     */
    private boolean isInsideStorage(File file) {
        try {
            String base = new File("/storage").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns a local-server asset URL into an asset path. For example, serverUrl +
     * "/android_asset/web/reader.html" becomes "web/reader.html". Returns null if the asset cannot
     * be opened.
     */
    private InputStream loadAssetStream(String url) {
        String filePath = url.replace(MediaProxy.getInstance().getServerUrl() + "/android_asset/", "");
        AssetManager assetManager = getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Cuts the query first and then the fragment. For example, "OEBPS/ch1.xhtml?v=2#top" becomes
     * "OEBPS/ch1.xhtml", so lookups in the book use the bare path.
     */
    private String stripQueryAndFragment(String url) {
        if (url.indexOf("?") != -1) {
            StringTokenizer stoken = new StringTokenizer(url, "?");
            url = stoken.nextToken();
        }
        if (url.indexOf("#") != -1) {
            StringTokenizer stoken = new StringTokenizer(url, "#");
            url = stoken.nextToken();
        }
        return url;
    }

    public void setOrientation(Integer value) {
        setRequestedOrientation(value);
    }


    /**
     * Chooses the mode: "readOnly" when readonly, otherwise "preview", or "edit" when openInEdit
     * is true. Hyperlinks open with the current page id list, highlights show the remove popup at
     * their "offset", and every other type gets a "readOnly" flag added to its JSON before it
     * opens.
     */
    public void openAnnotationFromJson(JSONObject data, Boolean readonly) {
        String type = "";
        String mode = readonly ? "readOnly" : "preview";
        JSONObject json;
        try {
            json = data;
            type = json.getString("type");

            if (!readonly) {
                if (json.has("openInEdit")) {
                    if (json.getBoolean("openInEdit")) {
                        mode = "edit";
                    } else {
                        mode = "preview";
                    }
                }
            }

            if (type.equals("hyperlink")) {

                String buksList = annotationController.getPageId();
                openAnnotationActivity(type, mode, data.toString(), buksList);
            } else if (type.equals("highlight")) {
                JSONObject locationObject = json.getJSONObject("offset");
                showDeleteTooltip(locationObject, json.getString("id"), type);
            } else {
                json.put("readOnly", readonly);
                openAnnotationActivity(type, mode, json.toString(), null);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    public void openWebLink(JSONObject link) {
        int connectionType = NetworkUtil.getNetworkType(this);
        if (connectionType < 1) {
            showToast(this.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            String url = "";
            try {
                url = link.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Intent intent = new Intent(this, WebviewActivity.class);
            if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
                url = "http://" + url;
            }
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Empties the menu of every action mode before the base class sees it, so the system
     * text-selection items are not shown.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        menu.clear();
        super.onActionModeStarted(mode);
    }

    /**
     * Ignores the callback passed in and starts the mode with the web view's own callback and type
     * 0, the primary action-mode type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return super.onWindowStartingActionMode(webView.getCallback(), 0);
    }

    /**
     * Page coordinates arrive in dp and are scaled by density into a zero-size Rect at that point.
     * For example, x 100 and y 40 at density 2.0 anchor the popup at (200, 80). A bad point leaves
     * it at (0, 0). Only highlight and bookmark get a label.
     */
    public void showDeleteTooltip(JSONObject point, final String annotationId, final String type) {
        Rect rect = new Rect();
        try {
            rect.left = rect.right = (int) (point.getInt("x") * density);
            rect.top = rect.bottom = (int) (point.getInt("y") * density);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AnnotationPopup popup = new AnnotationPopup(this);
        PopupItem deleteItem = new PopupItem();
        String annotationName = "";
        if (type.equals("highlight")) {
            annotationName = getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
        } else if (type.equals("bookmark")) {
            annotationName = getString(R.string.OVERVIEW_BOOKMARK_REMOVE);
        }
        deleteItem.setText(annotationName);
        deleteItem.setIndex(0); //delete index
        deleteItem.setIcon(resources.getDrawable(R.drawable.ic_close_icon));
        popup.addItem(deleteItem);
        popup.showAtRect(webView, rect);
        // The listener ignores which item was clicked. Any click deletes the annotation through
        // deleteAnnotation with action "delete".
        popup.setItemClickListener(new AnnotationPopup.ItemClickListener() {
            @Override
            public void onItemClicked(AnnotationPopup popup, int itemIndex, int itemId) {
                deleteAnnotation(type, annotationId, "delete");
            }
        });
    }

    /**
     * Highlights are removed by passing {"id": id} to annotationController.applySettings.
     * Bookmarks are sent to readerMediator.sendAction with code 103 and {"type", "id"}. Other
     * types do nothing.
     */
    protected void deleteAnnotation(String annotationType, String annotationId, String actionType) {
        if (annotationType.equals("highlight")) {
            JSONObject jSettings = new JSONObject();
            try {
                jSettings.put("id", annotationId);
                annotationController.applySettings(jSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (annotationType.equals("bookmark")) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", annotationType);
                json.put("id", annotationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            readerMediator.sendAction(103, json.toString());
        }
    }



    /*
     * This method is used to create option menu items at reader page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("Menu called", "onCreateOptionsMenu");
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated only with native components. Returning true still lets the system
        // show the menu, which is empty otherwise.
        if (nativeComponentsEnabled) {
            menuInflater.inflate(R.menu.menu_reader, menu);
            configureMenuItems(menu);
        }
        return true;
    }


    /*
     * This method is used to configure menu items
    */
    private void configureMenuItems(Menu menu) {

        if (!getResources().getBoolean(R.bool.useNativeSearch))
            menu.findItem(R.id.item_search).setVisible(false);

        if (!getResources().getBoolean(R.bool.useNativeSearch)) {
            MenuItem saveSyncItem = menu.findItem(R.id.item_save_sync);
            saveSyncItem.setTitle("");
            saveSyncItem.setIcon(R.drawable.ic_save_sync);
            saveSyncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (!getResources().getBoolean(R.bool.useNativeHelpOverlay))
            menu.findItem(R.id.item_help).setVisible(false);

        if (getResources().getBoolean(R.bool.showGlossary)) {
            if (readerMediator != null && !readerMediator.isLoaded())
                menu.findItem(R.id.item_glossary).setVisible(false);
        } else
            menu.findItem(R.id.item_glossary).setVisible(false);

        if (!getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf))
            menu.findItem(R.id.item_report_xapi).setVisible(false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i("Menu called", "onPrepareOptionsMenu");
        if (readerMediator != null) {
            if (!getResources().getBoolean(R.bool.showGlossary) || !readerMediator.isLoaded())
                menu.findItem(R.id.item_glossary).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // During a sync every item except home is refused with a toast and reported as handled.
        if (AppState.isSyncing && item.getItemId() != android.R.id.home) {
            showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
            return true;
        }

        switch (item.getItemId()) {
            case R.id.item_feed:
                readerMediator.openMenu();
                break;

            case R.id.item_bookmark:
                readerMediator.resume();
                break;

            // Items that start another screen set launchingActivity first, so the pause they cause
            // skips refreshLayout.
            case R.id.item_toc:
                launchingActivity = true;
                openOverview();
                break;

            case R.id.item_setting:
                readerMediator.scrollToTop();
                break;

            case R.id.item_search:
                launchingActivity = true;
                openSearch();
                break;

            case R.id.item_glossary:
                readerMediator.updateProgress();
                break;
            case R.id.item_save_sync:
                annotationController.showContents();
                break;
            case R.id.item_help:
                launchingActivity = true;
                // Large screens use UserInstructionOverlay and small screens
                // SmartPhoneUserReaderInstructionOverlay. Both depend on useNativeHelpOverlay and
                // pass whether the mediator reports isLoaded.
                if (AppUtils.isLargeScreen(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay))
                    startActivity(new Intent(this, UserInstructionOverlay.class).putExtra("showGlossary", readerMediator.isLoaded()).putExtra("bookshelf_overlay_key", false));
                else if (!AppUtils.isLargeScreen(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay))
                    startActivity(new Intent(this, SmartPhoneUserReaderInstructionOverlay.class).putExtra("showGlossary", readerMediator.isLoaded()));
                break;
            case android.R.id.home:
                closeAnnotationPanel();
                break;

            case R.id.item_report_xapi:
                launchingActivity = true;
                readerMediator.recycle();
        }
        return true;
    }

    /*
     * This method creates a search activity instance and is used to start search activity 
     * for result.
     */
    private void openSearch() {
        // Detect if Search activity is present or not.
        boolean isSearchActivityPresent = false;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String currentActivity = taskInfo.get(0).topActivity.getShortClassName();
        Log.d("JSLog", "CURRENT Activity ::" + currentActivity);
        if (currentActivity.equals((SearchActivity.class).getName())) {
            isSearchActivityPresent = true;
        }

        if (!isSearchActivityPresent) {
            Log.d("JSLog", "launch search activity---");
            Intent searchActivity = new Intent(this, SearchActivity.class);
            Bundle bundle = new Bundle();
            searchActivity.putExtras(bundle);
            startActivityForResult(searchActivity, 3);
        }
    }

    //set reader context menu visibility
    public void setReaderChromeVisible(final boolean isVisible) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isVisible) {
                    contextMenuButton.setVisibility(View.VISIBLE);
                    contextMenuDivider.setVisibility(View.VISIBLE);
                } else {
                    contextMenuButton.setVisibility(View.GONE);
                    contextMenuDivider.setVisibility(View.GONE);
                }

                // show the help overlay only if it has not been shown yet
                if (AppUtils.isLargeScreen(ReaderActivity.this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
                    if (!AppUtils.isHelpOverlayDisplayed(ReaderActivity.this) && (launchOrigin != 3 && launchOrigin != 4)) {
                        launchingActivity = true;
                        startActivity(new Intent(ReaderActivity.this, UserInstructionOverlay.class).putExtra("showGlossary", readerMediator.isLoaded()).putExtra("bookshelf_overlay_key", false));
                    }

                } else if (!AppUtils.isLargeScreen(ReaderActivity.this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
                    if (!AppUtils.isHelpOverlayDisplayed(ReaderActivity.this)
                            && (launchOrigin != 3 && launchOrigin != 4)) {
                        launchingActivity = true;
                        startActivity(new Intent(ReaderActivity.this, SmartPhoneUserReaderInstructionOverlay.class).putExtra("showGlossary", readerMediator.isLoaded()));
                    }
                }
                // mark the help overlay as shown
                if (!AppUtils.isHelpOverlayDisplayed(ReaderActivity.this))
                    AppUtils.setHelpOverlayDisplayed(ReaderActivity.this, true);


            }
        });

    }

    @Override
    public void onBackPressed() {

        // A full-screen custom view such as video is closed first, through the chrome client.
        if (customView != null) {
            chromeClient.onHideCustomView();
        }

        // super.onBackPressed is never called here, so Back does not finish the activity by
        // itself. After any request has been intercepted it saves state through the mediator,
        // otherwise it closes the annotation panel.
        if (handlingWebRequest) {
            if (readerMediator != null)
                readerMediator.saveState();
        } else {
            closeAnnotationPanel();
        }

    }

    public void showToast(String message) {
        AppUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    //This method toggles enabling or disabling systemUi visibility
    public void toggleSystemUi(final Boolean visible) {
        this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (nativeComponentsEnabled) {
                        int curVisibility = decorView.getSystemUiVisibility();

                        Boolean showMinimum = visible == null ? (curVisibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0 : false;
                        Log.d("Toogle visibility", "Vis :: " + visible + " Cur Vis :: " + curVisibility + " SYSTEM_UI_FLAG_LOW_PROFILE :: " + View.SYSTEM_UI_FLAG_LOW_PROFILE);

                        if (actionBar.isShowing() || visible == null) {
                            if (!actionBar.isShowing() && !showMinimum)
                                setNavBarVisibility(true);
                            else
                                setNavBarVisibility(showMinimum);
                        }
                    }
                }
         });
    }

    /**
     * Stores the object handed over as the annotation bridge.
     */
    @Override
    public void handleEvent(org.a.a.a.b.d proxy) {

        annotationController = (ReaderBridge) proxy;

    }

    /**
     * The only place readerMediator gets a value.
     */
    @Override
    public void onProxyReady(org.a.a.a.b.d proxy) {
        readerMediator = (ReaderController) proxy;
    }

    /**
     * Tear-down order: stop media and destroy the bridge singleton, close the book reader,
     * unregister mediators, initializers and proxies, drop references, clear crash-report keys,
     * then blank and destroy the web view before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        Log.d("deeplinking", "-----onDestroy called of reader activity------");
        AppState.isOffline = false;
        // This bridge is a different class from the ReaderBridge type of annotationController, so
        // it is named in full and reached through its own getInstance.
        com.tordenex.reader.bridge.ReaderBridge bridge = com.tordenex.reader.bridge.ReaderBridge.getInstance();
        if (null != bridge) {
            bridge.notifyJSObservers("stopMedia", "");
            bridge.destroy();
        }

        if (null != readerMediator) {
            EncryptedBookReader epub = readerMediator.getSettings2();
            if (null != epub)
                epub.close();
            readerMediator.copySelection();
            mediatorFacade.removeMediator("ReaderViewMediator");
        }
        if (mediatorFacade != null) {
            // The search mediator is removed here only when native components are off.
            if (nativeComponentsEnabled != null && !nativeComponentsEnabled) {
                mediatorFacade.removeMediator("SearchViewMediator");
            }
            mediatorFacade.removeMediator("AnnotationsMediator");
            mediatorFacade.removeMediator("FeedsViewMediator");
            mediatorFacade.removeInitializer("INITIALIZE_READER");
            mediatorFacade.removeProxy("SEARCH_PROXY");
            mediatorFacade.removeInitializer("INITIALIZE_FEEDS_VIEW");
            mediatorFacade.removeMediator("FeedsViewMediator");
            mediatorFacade.removeProxy("FEEDS_PROXY");
        }
        releaseResources();
        // Blanks the book keys in crash reports so later reports are not tagged with this book.
        Crashlytics.setString("bookTitle", "");
        Crashlytics.setString("bookId", "");
        Crashlytics.setString(Constants.bookIsbnKey, "");
        Crashlytics.setString("bookId", "");
        Crashlytics.setString(Constants.bookIsbnKey, "");
        if (null != webView) {
            webView.clearCache(true);
            // From Android N, about:blank is loaded before the view is destroyed. A failure there
            // is logged and destruction goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    webView.loadUrl("about:blank");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            destroyWebView();
        }

        super.onDestroy();

    }

    //clear activity global level  and aggregated object refereneces
    private void releaseResources() {

        bookKey = null; appSettings = null;
        currentAnnotationId = null; annotationMode = null; annotationType = null;
        if (readerMediator != null) {
            readerMediator.j();
            mediatorFacade.removeMediator("ReaderViewMediator");
        }
        readerMediator = null;
        mediatorFacade = null;

        if(annotationController != null) annotationController.j();
        annotationController = null;
        resources = null; actionBar = null; deviceUtils = null; customViewCallback = null;
        customView = null; chromeClient = null;

    }

    /**
     * The web view is detached from its container before destroy, and both references are cleared
     * afterwards. No method may use webView after this runs.
     */
    public void destroyWebView() {
        readerContainer = (FrameLayout) findViewById(R.id.main_reader);
        readerContainer.removeAllViews();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        readerContainer = null;
    }

    @Override
    public void finish() {

        super.finish();
    }

    /**
     * Forwards to annotationController.setNightMode with true. It is used by Back and by the home
     * item.
     */
    public void closeAnnotationPanel() {
        annotationController.setNightMode(true);
    }


    /**
     * Runs on the UI thread and, before KitKat only, hides the web view's annotation menu.
     */
    public void pauseWebViewTimers() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.hideAnnotationMenu();
                }
            }
        });
    }


    @Override
    public void update(Observable observable, Object data) {
        // Every event is assumed to be a DataEvent. Only ANNOTATION_MENU_CLICKED is acted on, and
        // it is refused with a toast while syncing.
        DataEvent event = ((DataEvent) data);
        if (event.type.equals("ANNOTATION_MENU_CLICKED")) {
            if (AppState.isSyncing) {
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
                return;
            }
            String menuType = (String) event.payload;
            handleAnnotationMenu(menuType);
        }
    }

    /**
     * Sets mode "create" before anything else. "done" dismisses everything. Any other type is
     * stored for onSelectionFinished: a highlight with colour choice enabled calls restoreState,
     * and everything else calls previousPage. Nothing runs while readerMediator is null.
     */
    private void handleAnnotationMenu(String type) {

        annotationMode = "create";

        if(readerMediator == null)
            return;

        if (type.equals("done")) {
            readerMediator.dismissAll();
        } else {
            currentAnnotationAction = type;
            Boolean canHighlight = getResources().getBoolean(R.bool.showHighlightColor);
            if (currentAnnotationAction.equals("highlight") && canHighlight) {
                readerMediator.restoreState();
            } else {
                readerMediator.previousPage();
            }
        }
    }

    /**
     * Requires handleAnnotationMenu to have set currentAnnotationAction. A failed selection shows
     * the overlap toast. Highlights are posted straight away, with {"cssClass": value from
     * getSelectedText2} when colour choice is on, or null settings when it is off. Hyperlinks open
     * with the page id list, and other types open an empty editor.
     */
    public void onSelectionFinished(boolean completed) {
        if (completed) {

            if (currentAnnotationAction.equals("highlight")) {
                Boolean canHighlight = getResources().getBoolean(R.bool.showHighlightColor);

                JSONObject jSettings = null;
                if (canHighlight) {
                    String selectedColor = readerMediator.getSelectedText2();
                    jSettings = new JSONObject();
                    try {
                        jSettings.put("cssClass", selectedColor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                annotationController.postMessage(currentAnnotationAction, jSettings, annotationMode);
            } else if (currentAnnotationAction.equals("hyperlink")) {
                String buksList = annotationController.getPageId();

                openAnnotationActivity(currentAnnotationAction, annotationMode, null, buksList);
            } else {
                openAnnotationActivity(currentAnnotationAction, annotationMode, null, null);
            }
        } else {
            showToast(getString(R.string.READER_SELECTION_OVERLAP_MESSAGE));
        }
    }


    /**
     * Calls the bridge and mediator in a fixed order on rotation. The mediator's scrollToAnchor
     * gets the chrome height in dp as a string. For example, a 112 px bottom bar, 80 px title bar
     * and 160 px top inset at density 2.0 give 352 / 2 = "176". The chrome is rebuilt only if it
     * was showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        annotationController.finish();
        deviceUtils.ensureLanguage(this);
        readerMediator.printPage();
        if (readerMediator != null && !AppState.isOffline) {
            readerMediator.scrollToAnchor(getContentHeightDp() + "");
        }
        if (nativeComponentsEnabled && navBarVisible) {
            setupActionBar();
            setNavBarVisibility(true);
        }
        readerMediator.showSettings();
        Log.d("reader", "Device was rotated!" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // A pause caused by one of this activity's own launches clears the flag once. Any other
        // pause lets the mediator run refreshLayout.
        if (launchingActivity) {
            launchingActivity = false;
        } else {
            if (readerMediator != null) {
                readerMediator.refreshLayout();
            }
        }
        super.onPause();
        // Dismisses the loading dialog and tells JavaScript observers to stop media, so nothing
        // keeps playing in the background.
        if (LoadingDialog.getInstance() != null) LoadingDialog.getInstance().dismiss();
        if (com.tordenex.reader.bridge.ReaderBridge.getInstance() != null) {
            com.tordenex.reader.bridge.ReaderBridge.getInstance().notifyJSObservers("stopMedia", "");
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // Only at TRIM_MEMORY_COMPLETE is the book key saved under "id" in the "bookId"
        // preferences. commit writes it synchronously before the base call.
        if (level == TRIM_MEMORY_COMPLETE) {

            SharedPreferences prefs = getSharedPreferences("bookId", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("id", bookKey);
            editor.commit();

        }

        super.onTrimMemory(level);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // selectAll runs on every resume. The two setFontSize calls and the xAPI reset run only
        // when resumeHandled is false, so they are skipped on the resume that follows onCreate.
        readerMediator.selectAll();
        if(!resumeHandled){
            readerMediator.setFontSize(1);
            readerMediator.setFontSize(2);
            clearXapiSession();
        }
    }

    /**
     * Putting a null string removes "xapi_data_id" from the "bookId" preferences, and commit
     * writes the change before returning.
     */
    public void clearXapiSession() {

        SharedPreferences prefs = getSharedPreferences("bookId", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("xapi_data_id", null);
        editor.commit();

    }

    public void setReadingSessionActive(boolean handled){
        this.resumeHandled = handled;
    }



    /**
     * The heights read here are only logged. The animation moves the web view from 0 to
     * getWebViewTranslation over 500 ms to clear the chrome. slideWebViewUp runs the reverse move
     * in 400 ms.
     */
    private void slideWebViewDown() {
        int actionBarHeight = getActionBarHeight();
        int heightBottomBar = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        int statusBarHeight = getStatusBarHeight();
        int totalHeight = actionBarHeight + statusBarHeight;
        Log.d("actionBarHeight ", actionBarHeight + " totalHeight " + totalHeight + " bottomheight " + heightBottomBar);
        //Sets the webview placement on the screen.
        ObjectAnimator downAnimator = ObjectAnimator.ofFloat(webView, "translationY", 0, getWebViewTranslation());
        downAnimator.setDuration(500);

        downAnimator.start();
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when it is not defined.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void slideWebViewUp() {
        ObjectAnimator downAnimator = ObjectAnimator.ofFloat(webView, "translationY", getWebViewTranslation(), 0);
        downAnimator.setDuration(400);
        downAnimator.start();
    }

    public boolean isReadingSessionActive(){
        return resumeHandled;
    }

    /**
     * Resolves the theme's actionBarSize to pixels and returns 0 if the attribute does not
     * resolve.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        return actionBarHeight;
    }


    @JavascriptInterface
    public void resize(final float height) {
        ReaderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    //Show or hide the chapter title bar
    private void setChapterTitleVisible(boolean visibile) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chapterTitleBar.getLayoutParams();
        if (visibile) {
            params.setMargins(0, getTopInset(), 0, 0);
            chapterTitleBar.setLayoutParams(params);
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
            chapterTitleBar.startAnimation(fadeIn);
            chapterTitleBar.setVisibility(View.VISIBLE);
            chapterTitleBar.bringToFront();
        } else {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            chapterTitleBar.startAnimation(fadeOut);
            chapterTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * For example, a 112 px action bar and a 48 px status bar give 160 px.
     */
    public int getTopInset() {
        int actionBarHeight = getActionBarHeight();
        int statusBarHeight = getStatusBarHeight();
        int totalInsets = actionBarHeight + statusBarHeight;
        return totalInsets;
    }

    public int getContentHeightDp() {
        int heightBottomBar = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        int totalContentHeight = heightBottomBar + chapterTitleBar.getHeight() + getTopInset();
        int dpHeight = (int) (totalContentHeight / this.getDensity());
        return dpHeight;
    }

    /**
     * The distance the web view moves down while the chrome shows. For example, a 160 px top inset
     * plus an 80 px chapter title bar give 240 px. Before the title bar is laid out its height is
     * 0.
     */
    public int getWebViewTranslation() {
        int totalInsets = getTopInset();
        int totalTranslation = totalInsets + chapterTitleBar.getHeight();
        return totalTranslation;
    }

    public final class ReaderWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        /**
         * Every link is loaded in this same web view and reported as handled, so no link leaves
         * the reader.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("reader", "Processing webview url click..." + url);
            view.loadUrl(url);
            return true;
        }

        /**
         * Called off the UI thread for each request. Checks run in order: "ajax" URLs get the
         * mediator's script result, data: URLs and http URLs not on the local server load
         * normally, and enrichments.json gets getCurrentUrl's string. Anything else is served
         * locally. For example, serverUrl + "/OEBPS/ch1.xhtml?v=2" is stripped, read from the book
         * as "OEBPS/ch1.xhtml" and returned as application/xhtml+xml.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            handlingWebRequest = true;
            MediaProxy proxy = MediaProxy.getInstance();
            // With no MediaProxy, null lets the WebView load the request itself.
            if (proxy == null)
                return null;

            String serverBaseUrl = MediaProxy.getInstance().getServerUrl();
            InputStream input = null;
            String jsProbe = null;
            String mimeType = null;

            if (url.indexOf("ajax") != -1) {
                jsProbe = readerMediator.getScriptResult(url);
                input = (jsProbe != null) ? new ByteArrayInputStream(jsProbe.getBytes()) : null;
            } else if (url.indexOf("data:") == 0) {
                return super.shouldInterceptRequest(view, url);
            } else if ((url.indexOf("http") == 0) && (url.indexOf(serverBaseUrl) == -1)) {
                return super.shouldInterceptRequest(view, url);
            } else if (url.contains("enrichments.json")) {
                jsProbe = readerMediator.getCurrentUrl();
                input = new ByteArrayInputStream(jsProbe.getBytes());
            } else {

                url = stripQueryAndFragment(url);

                // When the mediator has no book reader, a new EncryptedBookReader is used so the
                // opens below have an object to call.
                EncryptedBookReader epub = readerMediator.getSettings2();
                if (null == epub)
                    epub = new EncryptedBookReader();

                if (url.indexOf(serverBaseUrl) != -1) {
                    // Local .mp3 and .mp4 files are not served from here and go to default
                    // loading. The URL holds the server base, so it is at least four characters
                    // long.
                    String url_tail = url.substring(url.length() - 4, url.length());
                    if (url_tail.toLowerCase().equals(".mp4") || url_tail.toLowerCase().equals(".mp3")) {
                        return super.shouldInterceptRequest(view, url);
                    }

                    //allows to get filePath
                    if (url.contains("/storage")) {
                        // Removes the server prefix and the slash after it. The remaining path is
                        // opened only when isInsideStorage accepts it, otherwise the response has
                        // no data.
                        String filePath = url.replace(serverBaseUrl + "/", "");
                        Log.d("JSLogs", "filePath" + filePath);
                        if (isInsideStorage(new File(filePath))) {
                            input = loadFileStream(filePath);
                        }
                    } else if (url.indexOf("android_asset/") != -1) {
                        input = loadAssetStream(url);
                    } else {
                        // For example, serverUrl + "//OEBPS/img/a.png" becomes "/OEBPS/img/a.png"
                        // and then "OEBPS/img/a.png", the path used inside the book.
                        String filePath = url.replace(serverBaseUrl, "").replace("//", "/");
                        if (filePath.indexOf("/") == 0)
                            filePath = filePath.substring(1, filePath.length());

                        if (url.contains(".html") || url.contains(".xhtml")) {
                            // The mediator's getBookTitle string is used as the body style
                            // attribute. It is injected only while offline and when it is
                            // non-empty.
                            String style = readerMediator.getBookTitle();
                            // Inject the body style in offline mode
                            if (AppState.isOffline && !style.equals("")) {
                                input = loadInjectedHtml(filePath, epub, style);
                            } else {
                                input = epub.openStream(filePath);
                            }
                        } else {
                            input = epub.openStream(filePath);
                        }
                    }
                } else if (url.indexOf("file://") != -1) {
                    input = loadFileStream(url.substring(url.indexOf("file://") + "file://".length()));
                }
            }
            // "xhtml" is tested before "html" because an .xhtml name also ends in "html".
            // Extensions not listed leave the MIME type null.
            if (url.endsWith("xhtml"))
                mimeType = "application/xhtml+xml";
            else if (url.endsWith("html") || url.endsWith("htm"))
                mimeType = "text/html";
            else if (url.endsWith("svg"))
                mimeType = "image/svg+xml";
            else if (url.endsWith("mp3"))
                mimeType = "audio/mp3";
            else if(url.endsWith("mp4"))
                mimeType = "video/mp4";

            // The stream may be null when nothing was found. The WebView then gets a response with
            // no body instead of loading the URL itself.
            return new WebResourceResponse(mimeType, "utf-8", input);
        }

    }

    /**
     * Logs page console output and shows full-screen custom views, such as video, in place of the
     * main content.
     */
    public final class ReaderWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("console", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            // Returning true marks each console message as handled after it has been logged.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // The callback is kept so onHideCustomView can tell the WebView the view was closed.
            // The main content is hidden while the custom view fills the screen.
            customViewCallback = callback;

            fullscreenContainer.addView(view);
            customView = view;
            mainContent.setVisibility(View.GONE);
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.bringToFront();

        }

        @Override
        public void onHideCustomView() {

            // Back calls this whenever a custom view exists, and the guard makes a second call do
            // nothing.
            if (customView == null)
                return;

            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // The callback runs after the view is removed, so the WebView can restore its own
            // playback view.
            customViewCallback.onCustomViewHidden();
            mainContent.setVisibility(View.VISIBLE);

        }

        /**
         * The overload with an orientation runs the base class first and then the same container
         * logic as the two-argument form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            super.onShowCustomView(view, requestedOrientation, callback);
            onShowCustomView(view, callback);
        }

    }


}
