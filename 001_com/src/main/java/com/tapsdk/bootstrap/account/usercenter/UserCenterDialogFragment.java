/*
 * Builds an alert dialog that opens with a not-logged-in message. Only when a session token is
 * held does it ask for the user, then replaces that message with the user's name on success or
 * with the error's text on failure.
 */
package com.tapsdk.bootstrap.account.usercenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.tapsdk.bootstrap.account.AccountManager;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.net.TapBootStrapService;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

/** Shows the signed-in user's name, fetched from the SDK API server, in the game's chosen language. */
public class UserCenterDialogFragment extends DialogFragment {

    public static UserCenterDialogFragment newInstance() {
        return new UserCenterDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(LocalizeManager.getText("TapSDK", "user_center"))
                .setMessage(LocalizeManager.getText("TapSDK", "not_logged_in"))
                .create();
        // Without a token no request is made, so the placeholder message stays.
        if (AccountManager.getInstance().getCurrentToken() != null) {
            // The request runs on an IO thread, and its result is switched to the main thread
            // before the dialog's message is changed, since views must be touched there.
            new TapBootStrapService().getUserInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TapUser>() {
                        @Override
                        public void call(TapUser user) {
                            dialog.setMessage(user.name);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // If the error carries no message, the dialog is left with no text.
                            dialog.setMessage(throwable.getMessage());
                        }
                    });
        }
        return dialog;
    }
}
