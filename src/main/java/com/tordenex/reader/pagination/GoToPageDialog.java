/*
 * Builds and immediately shows a title-less dialog from the given layout, where the user types a
 * page number. A text watcher enables the Done button and swaps its background only while the
 * trimmed input is non-blank. Done or the Enter key dismisses the dialog and passes the untrimmed
 * text to the GoToPageListener with noCallback false, while Cancel only dismisses.
 */
package com.tordenex.reader.pagination;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;

/**
 *   Dialog that lets the user type a page number to jump to
 *
 */
public class GoToPageDialog {

    private Activity activity;
    private Dialog dialog;
    private GoToPageListener callback;
    private EditText pageInput;
    private Button  doneButton;
    private Resources resources;

    /**
     * The dialog is shown inside initViews, so constructing the object puts it on screen.
     * setCallback must follow before the user confirms, because the listener is called without a
     * null check.
     */
    public GoToPageDialog(Activity activity,int mLayout,Resources r){
        this.activity = activity;
        dialog =  new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mLayout);
        this.resources=r;
        initViews();
    }

    private void initViews() {
        pageInput = (EditText) dialog.findViewById(R.id.edt_page_number);
        doneButton = (Button)dialog.findViewById(R.id.btn_done);
        Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
        // Starts disabled because the watcher only runs on later edits, so Done stays off until
        // something is typed.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        pageInput.setOnKeyListener(keyListener);
        pageInput.addTextChangedListener(textWatcher);
        // Requests the soft keyboard when the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both buttons dismiss first, and only Done goes on to report text. The empty check is
            // a second guard, since a disabled button ignores clicks.
            dialog.dismiss();
            if(view.getId() == R.id.btn_done)
            {
                String pgNumber = pageInput.getText().toString();
                if(!pgNumber.equals(""))
                {
                    callback.onPageEntered(pgNumber,false);
                }
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {

        @SuppressWarnings("deprecation")
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           // Example: input "  " trims to empty, which disables Done and sets the disable
           // drawable. " 7" enables it, and the untrimmed " 7" is what gets reported.
           if(!TextUtils.isEmpty(s.toString().trim())) {
               doneButton.setEnabled(true);
                    doneButton.setBackgroundDrawable(resources.getDrawable(R.drawable.goto_btn_enable));
           }else{
               doneButton.setEnabled(false);
                   doneButton.setBackgroundDrawable(resources.getDrawable(R.drawable.goto_btn_disable));
           }
        }

		@Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @SuppressWarnings("unused")
		@Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Acts on key release only, so one Enter press fires once rather than on both down and
            // up.
            if(KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == keyEvent.getAction())
            {
                String pgNumber = pageInput.getText().toString();
                // Like the Done button, Enter accepts only non-blank text.
                if(!TextUtils.isEmpty(pgNumber.trim()))
                {
                    dialog.dismiss();
                    callback.onPageEntered(pgNumber,false);
                    return true;
                }

            }
            // Returning false for other keys, and for Enter on blank text, lets the EditText
            // handle the event as usual.
            return false;

        }
    };

    public void setCallback(GoToPageListener callback) {
        this.callback = callback;
    }
}
