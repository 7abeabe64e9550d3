/*
 * Forwards upload broadcasts to OpenPageFacade by dispatching UPLOAD_STATUS_CHANGE with the
 * intent's extras. It does nothing when the intent or the facade is null.
 */
package com.tordenex.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tordenex.main.service.OpenPageFacade;

public class UploadReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		Log.d("upload","on recieved from service upload");
		if(intent==null) return;
		// The extras bundle is forwarded unchanged, so it may be null if the intent carries no
		// extras.
		Bundle bundle = intent.getExtras();
		OpenPageFacade facade = OpenPageFacade.getInstance();
		
		if(facade!=null){
			facade.dispatchEvent("UPLOAD_STATUS_CHANGE", bundle);
		}
	}

}
