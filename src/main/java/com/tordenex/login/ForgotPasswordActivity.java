/*
 * Lets a user either request a password recovery by user name or set a new password with a
 * recovery code taken from the launching intent, passing each request as a JSONObject to a
 * LoginView presenter. onCreate builds the view and shows a loading dialog, then gets the shared
 * registry, reads the intent extras and sends the INITIALIZE_LOGIN notification with this
 * activity. The presenter field is filled only by onProxyReady, and initializeLoginMediator calls
 * it right after the notification.
 */
package com.tordenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.taldatra.dialog.LoadingDialog;
import com.tordenex.datascheme.mediator.DataSchemeMediator;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.login.mediator.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;

import org.a.a.a.b.d;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements ProxyCallback {

    private ForgotPasswordView view;
    private LoginView presenter;
    private OpenPageFacade mediatorRegistry;

    /**
     * Set only when the intent asks for reset mode; otherwise it stays null and submitNewPassword
     * puts that null into the reset request.
     */
    private String recoveryCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = new ForgotPasswordView(this);
        setContentView(view.getLayoutId());
        LoadingDialog.show(this);

        // Order matters: initDependencies sets mediatorRegistry and the view's widgets, which
        // initializeLoginMediator and readIntentExtras then use.
        initDependencies();
        readIntentExtras();
        initializeLoginMediator();
    }

    private void initializeLoginMediator(){
        // The registry is a shared instance, so the command is registered only when it is absent.
        if(!mediatorRegistry.hasCommand("INITIALIZE_LOGIN")){
            mediatorRegistry.registerCommand("INITIALIZE_LOGIN", new LoginCommand());
        }
        mediatorRegistry.sendNotification("INITIALIZE_LOGIN", this);
        // presenter must already be non-null here, so onProxyReady has to be called while the
        // notification is being handled.
        presenter.setActivity(this);
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        boolean reset = intent.getBooleanExtra("resetPassword",false);
        view.setResetMode(reset);

        if(reset){
            recoveryCode = intent.getStringExtra("recoveryCode");
        }
    }

    public void initDependencies() {
        mediatorRegistry = OpenPageFacade.getInstance();
        view.initViews();
    }

    public void requestRecovery(String userName){
        JSONObject request = buildRecoveryRequest(userName);
        presenter.requestPasswordRecovery(request);
    }

    /**
     * Returns null if building the JSON fails, and that null is passed on to the presenter
     * unchanged.
     */
    private JSONObject buildRecoveryRequest(String userName){
        JSONObject request = null;
        try{
            request = new JSONObject();
            request.put("userName", userName);
        }catch(Exception e){
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    public void submitNewPassword(String value){
        JSONObject request = buildResetRequest(value, recoveryCode);
        presenter.resetPassword(request);
    }

    private JSONObject buildResetRequest(String newPassword, String recoveryCode){
        JSONObject request = null;
        try{
            request = new JSONObject();
            request.put("recoveryCode", recoveryCode);
            request.put("newPassword", newPassword);
        }catch(Exception e){
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    @Override
    public void onProxyReady(d presenter) {
        this.presenter = (LoginView) presenter;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends deep-linking state through the DataSchemeMediator after the default back handling;
        // nothing happens if that mediator is not registered.
        clearDataScheme();
    }



    public void clearDataScheme(){
        DataSchemeMediator dataSchemeMediator = (DataSchemeMediator) mediatorRegistry.retrieveMediator("DataSchemeMediator");
        if(dataSchemeMediator!=null){
            dataSchemeMediator.finishDeeplinking();
        }
    }

    /**
     * Only clears the email field in the view; the LoadingDialog shown in onCreate is not touched
     * here.
     */
    public void dismissLoading(){
        view.clearEmail();
    }

}
