/*
 * Takes an incoming notification, turns its code into a string and reads its body, then switches
 * on that code. Each recognized group of codes leads to a single call named by a string constant,
 * and unlisted codes do nothing. The controller field is refreshed at the start of every
 * notification, before dispatchError runs.
 */
package com.tordenex.errors;

import com.tordenex.main.mediator.ApplicationMediator;

import org.a.a.a.b.e;

public class ErrorCodeHandler extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

    /**
     * Assigned on each a(e) call; dispatchError reads it, so it must not run before a(e) has set
     * it.
     */
    org.a.a.a.c.b.a_2 controller;

    @Override
    public void a(e notification) {
        controller = V();
        // Codes are compared as exact text, so "002" and "2" are different cases.
        String code = notification.b().toString();
        String body = notification.c();
        dispatchError(code, body);
    }

    // Maps a service error code to the notification that handles it
    private void dispatchError(String errorCode, String body){
        switch (errorCode){
            // Only this case goes through this class's own three-argument a method rather than
            // through controller.
            case "999":
                a("APPLICATION_VERSION_NOT_SUPPORTED", body, "999");
                break;
            case "-1": //force logout
                controller.l("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED");
                // The cast assumes that the object looked up under "ApplicationMediator" has that
                // type; otherwise a ClassCastException is thrown.
                ApplicationMediator applicationMediator = (ApplicationMediator) controller.j("ApplicationMediator");
                applicationMediator.handleErrorCode("-1");
                break;
            case "3":
                controller.l("CLEAR_LIBRARY_CONTENT");
                break;
            case "1":
            case "2":
            case "0":
            case "51":
            case "35":
            case "36":
            case "23":
            case "29":
            case "30":
            case "31":
                controller.a("LOGIN_SERVICE_ERROR", errorCode);
                break;

            // This group and the next one pass the same name and the code, so it makes no
            // difference which group a code is listed in.
            case "33":
            case "34":
            case "32":
            case "002":
            case "1002":
            case "20":
            case "21":
            case "19":
            case "39":
            case "40":
                controller.a("HANDLE_ERROR_CODES", errorCode);
                break;
            case "62":
            case "55":
            case "60":
            case "28":
            case "53":
            case "59":
            case "9":
            case "6":
            case "58":
            case "7":
            case "56":
            case "57":
            case "61":
            case "138":
                controller.a("HANDLE_ERROR_CODES", errorCode);
                break;

            case "119":
            case "120":
                //publish book error
                controller.a("PUBLISH_BOOK_ERROR", errorCode, body);
                break;

            default:
                break;
        }
    }

    @Override
    public void a(String name) {
        f_2 = name;
    }
}
