/*
 * Routes an incoming deep link to the right screen once the facade and user state are in place.
 * The constructor keeps the link's JSON. a() then hands it to a DataSchemeProxy and reads the
 * parsed DeeplinkData back. It either routes at once through checkDataScheme or, when facade.i
 * finds no ApplicationMediator, first passes INITIALIZE_APP to facade.a. routeDataScheme picks
 * password reset, verification result, login, SSO login or bookshelf from the link's screen name
 * and the signed-in state, and the notifications handled in a(e) finish the SSO paths. Every
 * launch reuses one Intent.
 */
package com.tordenex.datascheme.mediator;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.mediator2.BookshelfViewMediator;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.datascheme.proxy.DataSchemeProxy;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.errors.ErrorCodeHandler;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.UserProxy;
import com.tordenex.upload.AnnotationUploader;

import org.a.a.a.b.e;
import org.json.JSONObject;

public class DataSchemeMediator extends org.a.a.a.c.c.a_2 {
	private DeeplinkingActivity activity;
	private String tag = "DeepLinking";
	private DeeplinkData deeplinkingStore;
	/**
	 * Stays -1 until a route is chosen. It also stays unchanged when the user info is null or when
	 * an SSO login or user check starts, because those paths return before setting it.
	 */
	private int status = -1;
	private DataSchemeProxy deeplinkingProxy;
	private UserProxy userProxy;
	private org.a.a.a.c.b.a_2 facade;
	/**
	 * One Intent is shared by every launch. setClass replaces the target, but extras from earlier
	 * launches stay on it. addFlags adds to earlier flags, while launchBookshelf's setFlags
	 * replaces them.
	 */
	private Intent intent;
	private JSONObject deeplinkData;
	private BookDownloadProxy downloadProxy;
	private AnnotationUploader uploadProxy;
	private BookshelfPresenter libraryProxy;
	
	public DataSchemeMediator(DeeplinkingActivity context,JSONObject deeplinkData){
		super("DataSchemeMediator",context);
		this.deeplinkData = deeplinkData;
		activity = context;
		intent = new Intent();
	}

	/**
	 * A later link, arriving while this mediator is still registered: its data and its activity
	 * replace the earlier link's, so checkDataScheme routes the new link and finishes its activity.
	 * The earlier link's activity is finished here.
	 */
	public void setDeeplinkData(DeeplinkingActivity context, JSONObject deeplinkData){
		this.deeplinkData = deeplinkData;
		if (activity != context) {
			activity.finish();
		}
		activity = context;
		// The new JSON reaches the proxy before the store is read again, so routing sees the new
		// link's fields.
		registerDeeplinkingProxy();
		deeplinkingStore = deeplinkingProxy.getDeeplinkingData();
	}
	
	@Override
	public void a() {
		// The proxy is registered and its store read before registerProxies, so deeplinkingStore
		// and userProxy are both set before checkDataScheme can run. Any exception is printed and
		// routing is skipped.
		try{
			facade = V();
			registerDeeplinkingProxy();
			deeplinkingStore = deeplinkingProxy.getDeeplinkingData();
			registerProxies();
			// Without an ApplicationMediator, routing waits: INITIALIZE_APP goes to facade.a with
			// the activity, and checkDataScheme runs later on the launchWithDataScheme
			// notification.
			if(facade.i("ApplicationMediator")){
				Log.d(tag, "onRegister");
				checkDataScheme();
			}else{
				facade.a("INITIALIZE_APP",activity);
				userProxy = (UserProxy) V().k("USER_PROXY");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses what facade.k returns when facade.h reports DEEPLINKING_PROXY, and builds a new proxy
	 * otherwise. Either way the link JSON is set before the proxy goes to facade.a, since the
	 * proxy's g_ parses that JSON.
	 */
	private void registerDeeplinkingProxy(){
		if (!facade.h("DEEPLINKING_PROXY")) {
			deeplinkingProxy = new DataSchemeProxy("DEEPLINKING_PROXY");
		}else{
			deeplinkingProxy = (DataSchemeProxy) facade.k("DEEPLINKING_PROXY");
		}
		deeplinkingProxy.setSsoParams(deeplinkData);
		facade.a(deeplinkingProxy);
	}
	
	/**
	 * Returns the status set by routeDataScheme, or the previous status (initially -1) when
	 * userProxy gives no user info.
	 */
	public int checkDataScheme(){
		String screenName = deeplinkingStore.getScreenName();
		Account user = userProxy.getUserInfo();
		if(user != null){
			status = routeDataScheme(screenName, user);
		}
		return status;
	}
	
	// Status: 0 password reset, 1 registration, 2 bookshelf, 4 login
	protected int routeDataScheme(String screenName, Account user){
		boolean logStatus = isSignedIn(user);
		if(screenName != null && screenName.equals("regenerate")){
			launchPasswordReset(deeplinkingStore.getRecoveryCode(), logStatus);
			status = 0;
			unregisterDeeplinkingProxy();
		}else if(screenName != null && screenName.equals("registration")){
			showVerificationResult(deeplinkingStore.isActivateSuccess(),logStatus);
			status = 1;
			unregisterDeeplinkingProxy();
		}else{
			if(!logStatus){
				if(deeplinkingStore.getAccessToken() == null && deeplinkingStore.getOneTimePassCode() == null){
					launchLogin();
					status  = 4;
					if(!"invite".equals(screenName)){
						unregisterDeeplinkingProxy();
					}
					finishDeeplinking();
				}else {
					deeplinkingProxy.loginWithSso(activity);
				}
				return status;
			}else if(deeplinkingStore.getAccessToken()!=null || deeplinkingStore.getOneTimePassCode()!= null){
				deeplinkingProxy.checkLoggedInUser(activity);
				return status;
			}else{
				// Signed in with no credentials in the link: the bookshelf opens with
				// loadedFromDataScheme true and the status is 2.
				launchBookshelf(true);
				status = 2;
			}
		}
		finishDeeplinking();
		return status;
	}
	/**
	 * After facade.g both fields are null, so code that reads deeplinkingStore or deeplinkingProxy
	 * needs registerDeeplinkingProxy to run again first.
	 */
	public void unregisterDeeplinkingProxy() {
		facade.g("DEEPLINKING_PROXY");
		deeplinkingProxy = null;
		deeplinkingStore = null;
	}
	
	private void launchBookshelf(boolean loadedFromDataScheme) {
		Log.d("Deep","LaunchLibrary--DataSchemeMediator");
		intent.setClass(activity, BookshelfActivity.class);
		// NEW_TASK and CLEAR_TASK are set only while facade.i reports a BookshelfViewMediator, so
		// the existing task is cleared before the bookshelf opens.
		if (facade.i("BookshelfViewMediator")) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		intent.putExtra("loadedFromDataScheme", loadedFromDataScheme);
		activity.startActivity(intent);
	}
	
	//User validator
	private boolean isSignedIn(Account user){
		// getLoggedIn gives a Boolean that is checked for null before unboxing; only an explicit
		// true counts as signed in.
		boolean logStatus = false;
		if (user != null && user.getLoggedIn() != null && user.getLoggedIn()) {
			logStatus = true;
		}
		return logStatus;
	}
	
	private void launchPasswordReset(String recoveryCode,boolean logStatus){
		// A signed-in user is signed out with signOut(true) before the reset screen opens.
		if (logStatus) {
			userProxy.signOut(true);
		}
		intent.setClass(activity,ForgotPasswordActivity.class);
		intent.putExtra("resetPassword",true);
		intent.putExtra("recoveryCode", recoveryCode);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);  
		finishDeeplinking();
	}
	
	/**
	 * Signed-in users go to the bookshelf, and the registration-success text replaces the given
	 * response; others go to login and see the response as given.
	 */
	public void showRegistrationResult(String response,boolean logStatus){
		if(!logStatus){
			launchLogin();
		}else{
			response = activity.getResources().getString(R.string.SIGNUP_ACCOUNT_REGISTER_SUCCESS);
			launchBookshelf(false);
		}
		AppUtils.showToast(activity,response, Toast.LENGTH_LONG);
	}
	
	public void showSignupFailure(String response,boolean logStatus){
		if(!logStatus){
			launchLogin();
		}else{
			launchBookshelf(false);
		}
		AppUtils.showToast(activity,response, Toast.LENGTH_LONG);
	}
	
	/**
	 * result is the link's activateSuccess flag. Success and failure make the same
	 * login-or-bookshelf choice and differ only in the toast text.
	 */
	private void showVerificationResult(boolean result,boolean logStatus){
		if(result){
			showRegistrationResult(activity.getResources().getString(R.string.ACCOUNT_VERIFICATION),logStatus);
		}else{
			showSignupFailure(activity.getResources().getString(R.string.COMMON_SIGNUP_FAIL), logStatus);
		}
	}
	
	/**
	 * Runs on removeBookshelf, which the proxy sends before logging in as a different user.
	 */
	private void closeBookshelf(){
		if (facade.i("BookshelfViewMediator")) {
			((BookshelfViewMediator) facade.j("BookshelfViewMediator")).getActivity().finish();
		}
	}
	
	private void launchLogin(){
		intent.setClass(activity,LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		finishDeeplinking();
	}
	
	/**
	 * Each proxy step reuses what facade.k returns when facade.h is true and creates one
	 * otherwise. The two commands are added only when facade.e is false.
	 */
	private void registerProxies() {
		facade = V();
		userProxy = (UserProxy) V().k("USER_PROXY");
		Log.d(tag,"registerProxies-----userProxy"+userProxy);
		registerLibraryProxy();
		registerDownloadProxy();
		registerUploadProxy();
		registerLoginInitializer();
		registerExceptionHandler();
	}

	private void registerLibraryProxy() {
		if (!facade.h("LIBRARY_PROXY")) {
			libraryProxy = new BookshelfPresenter(
					"LIBRARY_PROXY");
			// The flush flag comes from the showSecuredEnrichment boolean resource and is set only
			// on a newly built presenter; a reused one keeps its flag.
			libraryProxy.setFlushDataFlag(activity.getResources().getBoolean(R.bool.showSecuredEnrichment));
			facade.a(libraryProxy);
		}else{
			libraryProxy = (BookshelfPresenter) facade.k("LIBRARY_PROXY");
		}
		facade.a(libraryProxy);
	}
	
	private void registerDownloadProxy() {
		if (!facade.h("DOWNLOAD_PROXY")) {
			downloadProxy = new BookDownloadProxy("DOWNLOAD_PROXY");
		}else{
			downloadProxy = (BookDownloadProxy) facade.k("DOWNLOAD_PROXY");
		}
		facade.a(downloadProxy);
	}
	
	private void registerUploadProxy(){
		if (!facade.h("UPLOAD_PROXY")) {
			uploadProxy = new AnnotationUploader("UPLOAD_PROXY");
			facade.a(uploadProxy);
		}else{
		uploadProxy = (AnnotationUploader) facade.k("UPLOAD_PROXY");
		}
	}
	
	private void registerLoginInitializer() {
		if (!facade.e("INITIALIZE_LOGIN")) {
			facade.a("INITIALIZE_LOGIN", new LoginCommand());
		}
	}
	
	private void registerExceptionHandler(){
		if (!facade.e("INITIALIZE_EXCEPTION_HANLDER")) {
			facade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorCodeHandler());
		}
	}
	
	/**
	 * Lists the same names that a(e) compares against.
	 */
	@Override
	public String[] i() {
		return new String[] {
				"launchWithDataScheme",
				"LAUNCH_LOGIN",
				"BOOKSHELF_DATA_FETCHED",
				"launchLibrary",
				"showToastForSSOLogin",
				"removeBookshelf",
				"LOGIN_FAILED"};
	}

	@Override
	public void a(e notification) {
		String name = notification.a();
		if (name.equals("launchWithDataScheme")) {
			Log.d(tag,"handleNotification----verifyDataScheme");
			checkDataScheme();
		}else if (name.equals("LAUNCH_LOGIN")) {
			launchLogin();
		}else if(name.equals("BOOKSHELF_DATA_FETCHED")||name.equals("launchLibrary")){
			Log.d("Deep", "DataSchemeMediator--BOOKSHELF_DATA_FETCHED--notification");
			libraryProxy = (BookshelfPresenter) V().k("LIBRARY_PROXY");
			launchBookshelf(true);
			finishDeeplinking();
		}else if (name.equals("showToastForSSOLogin") ){
			Log.d("Deeplinking","DataSchemeMediator----ShowToastForSSOLogin");
			// The payload is the user name passed with showToastForSSOLogin in DataSchemeProxy; it
			// is shown after the sso_login_message text and a space.
			String userName = (String) notification.b();
			String toastMessage = activity.getResources().getString(R.string.sso_login_message)+" "+userName;
			AppUtils.showToast(activity, toastMessage, Toast.LENGTH_SHORT);
		}else if(name.equals("removeBookshelf")){
			closeBookshelf();
		}else if(name.equals("LOGIN_FAILED")){
			String message = activity.getResources().getString(R.string.SERVICE_ERROR_INVALID_USER);
			AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
			launchLogin();
		}
	}
	
	/**
	 * Drops the link JSON and clears the activity's intent data before finishing it, then passes
	 * this mediator's name to facade.f.
	 */
	public void finishDeeplinking(){
		deeplinkData = null;
		activity.getIntent().setData(null);
		activity.finish();
		facade.f("DataSchemeMediator");
	}
}
