/*
 * Manages the signed-in user's account: login, sign-up, password recovery and reset, and logout,
 * each run as an AsyncTask that posts JSON to endpoints built from ApiUrls.baseUrl and handles the
 * reply on the main thread. Stored session data comes back from OpenPageDatabase and
 * DownloadManager2 through update, which copies it into the Account held in userInfo and loads the
 * profile image. currentUserData holds the last stored user and is compared with each new login to
 * choose between refreshing the session and wiping the previous user's data. The fields are
 * created in b(String), so b must run before resume, login or any image call; an observer is added
 * before each database call whose answer is wanted, and update removes it on arrival.
 */
package com.tordenex.main.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.event.DataEvent;
import com.taldatra.http.HttpClient2;
import com.taldatra.util.DownloadManager2;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.AppProcessHelper;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.SessionState;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProxy extends org.a.a.a.c.e.a_2 implements Observer, org.a.a.a.b.h {

    private static String TAG = "UserProxy";
    private DownloadManager2 downloader;
    /**
     * Account the rest of the app reads; update fills it from stored data, and setUserImage later
     * swaps its image URL for a local file path.
     */
    private Account userInfo;
    /**
     * Last user record loaded from the database, or null when none exists or after a different
     * user logs in; used to detect same-user logins and model changes.
     */
    private JSONObject currentUserData = null;
    /**
     * Set only when a different user replaces one whose id was non-empty; reset to false on a
     * same-user refresh.
     */
    private Boolean hadPreviousUser = false;
    private OpenPageDatabase sessionManager;
    /**
     * When true, the value from account.getLanguage() is used as an alternate base URL and model
     * types are tracked.
     */
    private boolean useAltService = false;
    /**
     * Model-change detection in isModelChanged runs only when both this flag and useAltService are
     * true.
     */
    private Boolean altModelEnabled = false;
    private Boolean loggedIn = false;
    /**
     * Parsed reply of the latest successful login request, kept so onLoginSuccess can finish the
     * login after the same-user check.
     */
    private JSONObject loginResult = null;

    public void setAltModelEnabled(Boolean activated){
        altModelEnabled = activated;
    }

    public UserProxy() {

    }

    @Override
    protected void b(String name)
    {
        super.b(name);

        // None of the constructors assign these three fields, so methods that use them depend on
        // this call having run first.
        userInfo = new Account();
        sessionManager = OpenPageDatabase.getInstance();
        downloader = DownloadManager2.getInstance();
    }

    public UserProxy(String name) {
        super(name);
    }

    @Override
    public void a(String name){
        this.f_2 = name;
    }

    public Account getUserInfo()
    {
        return userInfo;
    }

    public void setUserInfo(Account userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Registered before loadUserInfo so this proxy is already listening when its event arrives.
     */
    public void resume() {
        sessionManager.addObserver(this);
        sessionManager.loadUserInfo();

    }

    /**
     * modelIncluded false drops organizationCode from the request, and clearFile false drops
     * deviceInfo. usePreviousWorkingUrl is not read here.
     */
    public void login(final Account account, final Boolean modelIncluded, final Boolean clearFile, final boolean usePreviousWorkingUrl) {
        AsyncTask task = new AsyncTask() {
            JSONObject response = null;
            @Override
            protected Object doInBackground(Object[] params) {
                return this.loginInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleLoginResult((Void) o);
            }

            protected void handleLoginResult(Void result) {
                String error;
                if (response != null)
                {
                    // Stored before any branch so onLoginSuccess, which reads loginResult, sees
                    // this reply even when it is invoked later.
                    loginResult = response;
                    if (response.has("error")) {
                        error = response.optString("error");
                        String message = response.optString("message");

                        a("INITIALIZE_EXCEPTION_HANLDER", error, message);
                        return;
                    }
                    else {

                        if(useAltService){
                            try {
                                // An empty value marks model type 1 and keeps the current base
                                // URL. A non-empty value becomes the base URL and marks type 2, so
                                // stored data later restores both the URL and the model.
                                String altUrl = account.getLanguage();
                                response.put("altServiceURL", altUrl);
                                if(altUrl.equals("")){
                                    response.put("rapplesModelType", 1);
                                }
                                else{
                                    ApiUrls.setBaseUrl(altUrl);
                                    response.put("rapplesModelType", 2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        else{
                            ApiUrls.setBaseUrl("https://reader.service.example/ops/");
                        }

                        Log.d("", "username temp" + account.getName() );
                        // A new or different user gets only the two events below here; a returning
                        // user is finished straight away through onLoginSuccess.
                        if(!isSameUser(loginResult, currentUserData)){
                            v("clearPreferencesOFFingerprintAndTermsAndServices");
                            v("SHOW_TERMSOFUSE");
                        }
                        else{
                            onLoginSuccess();
                        }
                    }
                }
                else {
                    // A null response means the request or parsing failed, so the default service
                    // URL is restored before the failure event is raised.
                    resetServiceUrl();
                    b("LOGIN_FAILED", "0");
                }

                LoadingDialog.getInstance().dismiss();

                super.onPostExecute(result);
            }

            protected Void loginInBackground(Void... params) {
                HttpClient2 httpClient = new HttpClient2();
                JSONObject json = null;
                String serviceURL = account.getLanguage();
                // The base URL is switched before the request is built, so the login call below
                // goes to the alternate service.
                if(useAltService){
                    if(!serviceURL.equals("")){
                        ApiUrls.setBaseUrl(serviceURL);
                    }
                }
                try {
                    json = new JSONObject(account.toJson());
                    // Computed before rapplesModelType is removed, because isModelChanged reads
                    // that key from this JSON; with the key gone it would always return false.
                    Boolean modelChanged = isModelChanged(json, currentUserData);
                    if(json.has("rapplesModelType")){
                        json.remove("rapplesModelType");
                    }
                    if(modelChanged){
                        // Clears the stored book id when the user's model type differs, so content
                        // from the other model is not reopened.
                        SessionState.getInstance().setCurrentBookId("");
                    }

                    if (!modelIncluded){
                        json.remove("organizationCode");
                    }

                    if (!clearFile){
                        json.remove("deviceInfo");
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                try {
                    String result = httpClient.sendRequest(ApiUrls.baseUrl + "/user/login/", json.toString(), null);
                    // Keeps only the text from the first '{' to the last '}'. For example, a reply
                    // of xx{"a":1}yy becomes {"a":1}. A reply with no '{' makes substring throw,
                    // which the catch turns into a null response.
                    int startIndex = result.indexOf("{");
                    int endIndex = result.lastIndexOf("}") + 1;
                    String cleanedString = result.substring(startIndex, endIndex);
                    response = new JSONObject(cleanedString);
                } catch (Exception ex) {
                    resetServiceUrl();
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    response = null;
                }

                return null;
            }
        };
        task.execute((Object[]) new Void[0]);
    }

    /*
    if returns true, the logged in user is the same as the last user that logged in
     */
    private Boolean isSameUser(JSONObject newLoginData, JSONObject lastLoginData){

        String userId = "";
        String previousUserId = "";

        try {
            userId = newLoginData.getString("userId");
            if(currentUserData != null){
                previousUserId = currentUserData.getString("userId");
            }
            if(previousUserId.isEmpty() && !userId.isEmpty()){
                return  false;
            }
            else{
                if(userId.equals(previousUserId) && !previousUserId.isEmpty() && !userId.isEmpty()){
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores the default service base URL; called whenever a login fails so later requests do
     * not keep using an alternate URL.
     */
    private void resetServiceUrl(){
        ApiUrls.setBaseUrl("https://reader.service.example/ops/");
    }

    public void signUp(final JSONObject json, final String organizationCode) {
        AsyncTask task = new AsyncTask() {
            JSONObject response = null;
            @Override
            protected Object doInBackground(Object[] objects) {
                return this.signUpInBackground((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleSignUpResult((Void)o);
            }

            protected void handleSignUpResult(Void result) {
                LoadingDialog dialogLoading = LoadingDialog.getInstance();
                if (dialogLoading != null) {
                    dialogLoading.hideProgress();
                }
                if (response != null)
                {
                    if (response.has("error")) {
                        String error = response.optString("error");
                        String message = response.optString("message");
                        a("INITIALIZE_EXCEPTION_HANLDER", error, message);
                        return;
                    }
                    else {
                        v("SIGNUP_SUCCESSFUL");
                    }
                }
                else {
                    v("SIGNUP_FAILED");
                }

                LoadingDialog.getInstance().dismiss();
                super.onPostExecute(result);
            }

            protected Void signUpInBackground(Void... voidArr) {
                HttpClient2 httpClient = new HttpClient2();
                try {
                    // JSONObject.put changes the caller's object, so the json passed in keeps the
                    // orgCode key after sign-up.
                    json.put("orgCode", organizationCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String result = httpClient.sendRequest(ApiUrls.baseUrl + "/user/register/", json.toString(), null);
                    int startIndex = result.indexOf("{");
                    int endIndex = result.lastIndexOf("}") + 1;
                    String cleanedString = result.substring(startIndex, endIndex);
                    response = new JSONObject(cleanedString);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    response = null;
                }
                return null;
            }
        };
        task.execute((Object[]) new Void[0]);
    }

    /**
     * Rewrites role as a numeric string, ignoring case. For example, "Teacher" gives "2",
     * "STUDENT" gives "1", and any other value such as "admin" gives "3". If role is missing, the
     * exception is caught and the object is left unchanged.
     */
    private void normalizeRole(JSONObject data){
        try{
            String role = data.getString("role");
            role = role.toLowerCase();
            if(role.equals("teacher") || role.equals("2")){
                data.put("role", "2");
            }
            else
            if(role.equals("student") || role.equals("1")){
                data.put("role", "1");
            }
            else{
                data.put("role", "3");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void onLoginSuccess(){
        try {
            normalizeRole(loginResult);
            // The email sent on to handleLoginResponse comes from the account name held in
            // userInfo, not from the server reply.
            loginResult.put("email", userInfo.getName());
            Log.d("", "XAPIEmail:::" + userInfo.getName());
            handleLoginResponse(loginResult);
            v("SUCCESSFUL LOGIN");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Removed before handling, so each addObserver call made before a database request handles
        // one event. Every path that needs a further event adds the observer again.
        sessionManager.removeObserver(this);

        DataEvent event = (DataEvent)arg;

        Boolean isLoggedIn = false;

        // No stored user, so currentUserData is cleared and the state is reported as logged out.
        if(event.name.equals("LOGIN_NO_DATA")){
            currentUserData = null;
            userInfo.setLoggedIn(isLoggedIn);
            b("LOGIN_STATE_FETCHED", isLoggedIn);
        }
        else
        if(event.name.equals("LOGIN_FAILED")){
            b("LOGIN_FAILED", event.data);
        }
        else
        if(event.name.equals("LOGIN_STATE_FETCHED")){
            // The data is cast to Boolean, so these events must carry a Boolean payload.
            isLoggedIn = (Boolean)event.data;
            userInfo.setLoggedIn(isLoggedIn);

            b("LOGIN_STATE_FETCHED", event.data);
        }
        else
        if(event.name.equals("notifyUserLoggedIn")){
            isLoggedIn = (Boolean)event.data;
            userInfo.setLoggedIn(isLoggedIn);

            b("LOGIN_STATE_FETCHED", event.data);
        }
        else
        if(event.name.equals("successLoadingUserImage")){
            // The image download has finished, so stop listening to the downloader.
            o.deleteObserver(this);
            String filePath = (String)event.data;
            setUserImage(filePath);
        }
        else
        if(event.name.equals("LOGIN_DATA_FETCHED")){
            Log.d("Deeplinking", "UserProxy-- LoginDataFetched");
            JSONObject userData = (JSONObject)event.data;
            String accessToken = "";
            try {
                // Fields are copied only for a record with a non-empty userId. The state event and
                // image load below still run for an empty id, but a record with no userId key
                // throws and skips both.
                if(!userData.getString("userId").equals("")){
                    currentUserData = userData;
                    String name = "";
                    if(userData.has("name")){
                        name = userData.getString("name");
                    }
                    String userId = "";
                    userInfo.setName(name);

                    if(userData.has("userId")){
                        userId = userData.getString("userId");

                    }
                    userInfo.setId(userId);
                    ApiUrls.setUserId(userId);


                    if(userData.has("loggedIn")){
                        isLoggedIn = userData.getBoolean("loggedIn");
                    }

                    userInfo.setLoggedIn(isLoggedIn);

                    String organizationCode = "";
                    if(userData.has("organizationCode"))
                        organizationCode = userData.getString("organizationCode");

                    userInfo.setOrganizationCode(organizationCode);

                    String role = "";
                    if(userData.has("role")){
                        role = userData.getString("role");
                    }
                    userInfo.setRole(role);
                    // The role value is what gets stored in AppState.accessToken here, while the
                    // accessToken field goes to setCurrentBookId below.
                    AppState.accessToken = role;

                    if(userData.has("userReference")){
                        userInfo.setUserReference(userData.getString("userReference"));
                    }

                    String email = "";
                    // Analytics.userId falls back from email to userName to "undefined". In the
                    // two fallback cases the Account email stays empty.
                    if(userData.has("email")){
                        email = userData.getString("email");
                        Analytics.userId = email;
                    }
                    else
                    if(userData.has("userName")){
                        String userName = userData.getString("userName");
                        Analytics.userId = userName;
                    }
                    else{
                        Analytics.userId = "undefined";
                    }


                    userInfo.setEmail(email);

                    String imageUrl = "";
                    if(userData.has("imageUrl")){
                        imageUrl = userData.getString("imageUrl");
                    }
                    userInfo.setImageUrl(imageUrl);

                    if(userData.has("accessToken")){
                        accessToken = userData.getString("accessToken");
                    }

                    SessionState.getInstance().setCurrentBookId(accessToken);

                    // The saved alternate URL is restored only while the alternate service is on
                    // and the URL is non-empty.
                    if(userData.has("altServiceURL") && useAltService){
                        String serviceUrl = userData.getString("altServiceURL");
                        if(!serviceUrl.equals("")){
                            ApiUrls.setBaseUrl(serviceUrl);
                        }
                    }


                    if(useAltService && userData.has("rapplesModelType")){
                        int modelType = userData.getInt("rapplesModelType");
                        userInfo.setRapplesModelType(modelType);
                    }

                }

                b("LOGIN_STATE_FETCHED", isLoggedIn);
                // Runs after the state event, so the image is loaded from disk or downloaded once
                // the user's data has been reported.
                loadUserImage();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the user logged in locally and in the database without adding an observer, so the
     * database's reply does not reach update.
     */
    public void activate()
    {
        userInfo.setLoggedIn(true);
        sessionManager.setUserLoggedInStatus(true, Boolean.valueOf(false));
    }

    /**
     * Continues a login once the reply has no error. The same user with an unchanged model keeps
     * local data and refreshes the session; anyone else triggers a full wipe of the previous
     * user's state before the new data is stored.
     */
    public void handleLoginResponse(JSONObject response)
    {
        if (response.has("error")) {
            a("INITIALIZE_EXCEPTION_HANLDER", Integer.valueOf(response.optInt("error")), response.optString("message"));
        }
        else {
            String accessToken = "";
            String lastUserId = "";
            String newLoginId = "";
            try {
                newLoginId = response.getString("userId");
                // The new user id is stored in AppState.lastBookId.
                AppState.lastBookId = newLoginId;

                Log.d("Deeplinking", "previousUSerLoginData---" + currentUserData);

                // With no stored user, lastUserId stays empty, which forces the new-user branch
                // below.
                if(currentUserData != null){
                    lastUserId = currentUserData.getString("userId");
                }

            } catch (JSONException e2) {
                e2.printStackTrace();
                return;
            }

            Boolean modelChanged = isModelChanged(response, currentUserData);
            if (newLoginId.equals(lastUserId) && !lastUserId.isEmpty() && !newLoginId.isEmpty() && !modelChanged) {// its the same user and we can just refresh data
                hadPreviousUser = false;

                try {

                    if(response.has("accessToken")){
                        accessToken = response.getString("accessToken");
                    }
                    response.put("loggedIn", true);

                    // The cached profile image is deleted so loadUserImage downloads the current
                    // one instead of reusing the old file.
                    clearUserFile();

                    // Registered before updateUserInfo so the resulting database event reaches
                    // update.
                    sessionManager.addObserver(this);
                    sessionManager.updateUserInfo(response);
                    SessionState.getInstance().setCurrentBookId(accessToken);
                    if(response.has("altServiceURL")){
                        String serviceUrl = response.getString("altServiceURL");
                        sessionManager.loadUserExtraParams(serviceUrl);
                    }

                } catch (JSONException e3) {
                    e3.printStackTrace();
                }

                loadSession();
            }
            else {
                // Different user or changed model: sorting and filters are cleared, pending
                // downloads are cancelled and the upload receiver is signalled before the database
                // is cleared.
                v("clearBookshelfSort");
                v("clearSubjectFilter");
                BookDownloadProxy downloader = (BookDownloadProxy) OpenPageFacade.getInstance().retrieveProxy("DOWNLOAD_PROXY");
                if(downloader != null){
                    downloader.cancelAllAssets();
                }
                if(AppProcessHelper.getInstance().uploadReceiver != null){
                    Bundle args = new Bundle();
                    AppProcessHelper.getInstance().uploadReceiver.send(130, args);
                }
                sessionManager.clearAllData(true);
                // hadPreviousUser is set only when an earlier user id existed. A first-ever login
                // leaves it false and skips the file wipe.
                if(!lastUserId.isEmpty()){
                    hadPreviousUser = true;
                }
                currentUserData = null;
                if (response != null) {
                    sessionManager.addObserver(this);
                    try {
                        response.put("loggedIn", true);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    if (hadPreviousUser) {
                        // Deletes everything under the base storage path except
                        // OpenPageDatabase.db, so the previous user's files are gone before the
                        // new user's data is stored.
                        clearCachedFiles();
                    }
                    sessionManager.onLoginResponse(response);
                }
            }
        }
    }

    /*
    returns true if the model type of active user has been changed
     */
    private Boolean isModelChanged(JSONObject newUserCandidate, JSONObject currentUserDt){

        // Returns false at once unless both alternate flags are on. Otherwise it compares the two
        // rapplesModelType values, so 1 against 2 gives true. A null record or a missing key
        // throws and also gives false.
        if(!useAltService || !altModelEnabled){
            return false;
        }

        try{
            int  currentUserModel = currentUserDt.getInt("rapplesModelType");
            int newUserModel = newUserCandidate.getInt("rapplesModelType");

            if(currentUserModel != newUserModel){
                return true;
            }
            return false;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    private void clearUserFile(){
        File userFile = new File(StoragePaths.getInstance().getUserImagePath());
        userFile.delete();
    }

    private void clearCachedFiles(){
        String basePath = StoragePaths.getInstance().getBasePath();

        deleteRecursively(new File(basePath));

    }


    /**
     * Walks the tree depth first, deleting every file except those named OpenPageDatabase.db. A
     * directory is deleted only when its listing was already empty, so a directory that held files
     * keeps its folder after its contents are removed.
     */
    public void deleteRecursively(File file){
        if(file != null){
            if(file.isDirectory()){
                String[] children = file.list();
                for(int index=0; index<children.length; index++){
                    deleteRecursively(new File(file, children[index]));
                }
                if(children.length == 0){
                    file.delete();
                }
            }
            else
            {
                // the local database file is kept
                if(!file.getName().equals("OpenPageDatabase.db")){
                    file.delete();
                }
            }
        }
    }

    /**
     * Updates the login status first and then sends the logout request; the server's answer is
     * ignored.
     */
    public void signOut(Boolean status) {
        Log.d("Deeplinking", "UserProxy - SetUserLoggedInStatus---" + status);

        setUserStatus(status);
        logout();
    }

    /**
     * Observer is added first so the database event raised by setting logged-in status is handled
     * in update.
     */
    public void loadSession() {
        sessionManager.addObserver(this);
        sessionManager.setUserLoggedInStatus(true, true);
    }

    public void setUserStatus(Boolean status) {

        Log.d("Deeplinking", "UserProxy - setUserStatus--" + status);

        // For status true the stored status is set and the Account is marked logged out at once,
        // with no observer. For false the observer is added, so the database's reply through
        // update sets the Account state.
        if(status){
            sessionManager.setUserLoggedInStatus(false, true);
            userInfo.setLoggedIn(false);

        }
        else{
            sessionManager.addObserver(this);
            sessionManager.setUserLoggedInStatus(false, true);
        }


    }

    public Boolean getHadPreviousUser() {
        return hadPreviousUser;
    }

    /**
     * Uses the cached image file when present; otherwise starts a download whose completion
     * returns to update as successLoadingUserImage.
     */
    public void loadUserImage(){
        String userImagePath = StoragePaths.getInstance().getUserImagePath();
        File file = new File(userImagePath);
        if(file.exists())
        {
            setUserImage(userImagePath.toString());
        }
        else
            downloadUserImage();
    }

    private void downloadUserImage(){
        downloader.addObserver(this);
        String imageDir = StoragePaths.getInstance().getBasePath();
        // Saved as "user" plus the PNG extension under the base path, on the expectation that this
        // matches the path from getUserImagePath that loadUserImage checks.
        String fileName = "user" + Constants.pngExtension;
        String imageUrl = userInfo.getImageUrl();

        // The last argument is the event name update matches to finish the download; both must
        // stay identical.
        downloader.downloadFile(imageUrl, imageDir, fileName, "successLoadingUserImage");
    }

    private void setUserImage(String userImage){

        // After this, the Account's image URL holds a local file path rather than the remote URL.
        userInfo.setImageUrl(userImage);
        b("USER_IMAGE_DOWNLOADED", userImage);
    }

    private void logout() {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return logoutInBackground((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleLogoutResult((Void)o);
            }

            protected void handleLogoutResult(Void result) {
                super.onPostExecute(result);
            }

            protected Void logoutInBackground(Void... voids) {
                HttpClient2 httpClient = new HttpClient2();
                try {
                    httpClient.sendRequest(ApiUrls.getLogoutUrl(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute((Object[]) new Void[0]);
    }

    public void recoverPassword(final JSONObject json) {
        AsyncTask task = new AsyncTask() {
            // Holds the raw reply text. It is parsed only on the main thread in
            // handleRecoveryResponse.
            String response = null;
            @Override
            protected Object doInBackground(Object[] objects) {
                return this.recoverInBackground((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleRecoveryResult((Void)o);
            }

            protected void handleRecoveryResult(Void result) {
                LoadingDialog dialogLoading = LoadingDialog.getInstance();
                if (dialogLoading != null) {
                    dialogLoading.hideProgress();
                }
                if (response != null)
                {
                    handleRecoveryResponse(response);
                }
                else
                    b("LOGIN_FAILED", "0");
                super.onPostExecute(result);
            }

            protected Void recoverInBackground(Void... voidArr) {
                HttpClient2 httpClient = new HttpClient2();
                try {
                    response = httpClient.sendRequest(ApiUrls.baseUrl + "/user/password/recover", json.toString(), null);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    response = null;
                }
                return null;
            }
        };
        task.execute((Object[]) new Void[0]);
    }

    /**
     * A reply that is not valid JSON is caught and logged, and no event is raised.
     */
    private void handleRecoveryResponse(final String result) {
        try {
            JSONObject response = new JSONObject(result);
            if (response.has("error")) {
                String error = response.optString("error");
                String message = response.optString("message");
                a("INITIALIZE_EXCEPTION_HANLDER", error, message);
                return;
            }
            else {
                v("PASSWORD_RECOVERY_SUCCESSFUL");
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
    }

    public void resetPassword(final JSONObject json) {
        AsyncTask task = new AsyncTask() {
            // Raw reply text from the background request, parsed later on the main thread by
            // handleResetResponse.
            String response = null;
            protected Object doInBackground(Object[] objects) {
                return this.resetInBackground((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleResetResult((Void)o);
            }

            protected void handleResetResult(Void result) {
                LoadingDialog dialogLoading = LoadingDialog.getInstance();
                if (dialogLoading != null) {
                    dialogLoading.hideProgress();
                }
                if (response != null)
                {
                    handleResetResponse(response);
                }
                else
                    b("LOGIN_FAILED", "0");
                super.onPostExecute(result);
            }

            protected Void resetInBackground(Void... voidArr) {
                HttpClient2 httpClient = new HttpClient2();
                try {
                    response = httpClient.sendRequest(ApiUrls.baseUrl + "/user/password/reset", json.toString(), null);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    response = null;
                }
                return null;
            }
        };
        task.execute((Object[]) new Void[0]);
    }

    /**
     * Handles the reset reply the same way as recovery: an error key raises the exception-handler
     * call, anything else the success event, and a parse failure is only logged.
     */
    private void handleResetResponse(final String result) {
        try {
            JSONObject response = new JSONObject(result);
            if (response.has("error")) {
                String error = response.optString("error");
                String message = response.optString("message");
                a("INITIALIZE_EXCEPTION_HANLDER", error, message);
                return;
            }
            else
            {
                v("RESET_PASSWORD_SUCCESSFUL");
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
    }

    /**
     * Should be set before login, since both the request and the reply handling read this flag.
     */
    public void setUseAltService(boolean useAlt){
        useAltService = useAlt;
    }

}
