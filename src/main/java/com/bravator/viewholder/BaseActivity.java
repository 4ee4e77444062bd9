/*
 * Gives activities one lazily built progress dialog that the back key cannot close. Hiding does
 * nothing when the dialog was never built or is already closed.
 */
package com.bravator.viewholder;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    private ProgressDialog mProgressDialog;

    public void showProgressDialog() {
        // The dialog is built on the first show only, so repeated shows reuse the same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
