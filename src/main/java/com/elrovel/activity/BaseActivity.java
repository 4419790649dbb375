package com.elrovel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.fragments.InvalidTokenDialogFragment;
import com.elrovel.model.RootFolder;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;

import java.util.ArrayList;

/**
 * Base of every activity: receives command results while resumed, and answers an invalid session
 * (result 2) with InvalidTokenDialogFragment, after which the user signs in again.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnServiceResultListener {

    private static final String INVALID_TOKEN_DIALOG_TAG = "invalid_token_dialog";

    @Override
    protected void onResume() {
        super.onResume();
        ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(this);
    }

    @Override
    protected void onPause() {
        ElrovelApplication.getApplication().getCommandProcessExecutorHelper().removeWeakListener(this);
        super.onPause();
    }

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {
        if (resultCode == Command.RESULT_INVALID_SESSION
                && getFragmentManager().findFragmentByTag(INVALID_TOKEN_DIALOG_TAG) == null) {
            InvalidTokenDialogFragment dialog = InvalidTokenDialogFragment.newInstance();
            dialog.setOnInvalidTokenDialogListener(new InvalidTokenDialogFragment.OnInvalidTokenDialogListener() {
                @Override
                public void onDismiss() {
                    ElrovelApplication.getApplication().prepareLogout(true);
                    startLoginPage();
                    finish();
                }
            });
            dialog.show(getFragmentManager(), INVALID_TOKEN_DIALOG_TAG);
        }
    }

    public void startLoginPage() {
        startActivity(new Intent(this, LoginOAuthWebviewActivity.class));
    }

    protected ArrayList<RootFolder> getRootFolders() {
        return ElrovelApplication.getApplication().getRootFolders();
    }
}
