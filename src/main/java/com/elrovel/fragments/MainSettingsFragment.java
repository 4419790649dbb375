/*
 * Settings screen. It shows the user name, storage usage, the app version, a group-by-kind option,
 * a remember-me option, and links to camera-upload settings, help and logout. The storage and
 * logout calls run asynchronously and are tracked by request ids, where -1 means none is pending.
 * The ids are saved with the instance state and restored on recreation. Results arrive through
 * onServiceResult, because onCreate registers this fragment with the command executor. The
 * group-by-kind choice is written to the database only when save() is called. A logout clears the
 * stored password and closes the activity with RESULT_CLOSE_ALL.
 */
package com.elrovel.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.StorageInfo;
import com.elrovel.model.UserSettings;
import com.elrovel.model.WebUrlsData;
import com.elrovel.service.AccountHelper;
import com.elrovel.service.Command;
import com.elrovel.service.LoginHelper;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.List;

public class MainSettingsFragment extends Fragment implements OnServiceResultListener {

    /**
     * Bundle key for the saved logout id, and also the tag of the logout progress dialog, which
     * onResume looks up.
     */
    private static final String LOGOUT_REQUEST_ID = "logout_request_id";
    private static final String STORAGE_INFO_REQUEST_ID = "storage_info_request_id";

    private TextView progressTextView;
    private TextView usernameText;
    private CheckBox groupByKindCheckbox;
    private UserSettings userSettings;

    /**
     * The two request ids below are -1 while no request of that kind is pending.
     */
    private long logoutRequestId = -1;
    private long storageInfoRequestId = -1;
    /**
     * Progress dialog field used by dismissDialog, which both result handlers call.
     */
    private ProgressFragmentDialog dialog;
    private StorageInfo storageInfo;
    private Dao<UserSettings, Integer> userSettingsDao;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ElrovelApplication application = ElrovelApplication.getApplication();
        application.getCommandProcessExecutorHelper().addWeakListener(this);

        // A saved id is kept only if the executor still reports it as pending. Otherwise it is
        // reset, so onViewCreated fetches storage info again and the logout button works again.
        if (savedInstanceState != null) {
            logoutRequestId = savedInstanceState.getLong(LOGOUT_REQUEST_ID, -1);
            storageInfoRequestId = savedInstanceState.getLong(STORAGE_INFO_REQUEST_ID, -1);
            if (logoutRequestId != -1 && !application.getCommandProcessExecutorHelper().isPending(logoutRequestId)) {
                logoutRequestId = -1;
            }
            if (storageInfoRequestId != -1 && !application.getCommandProcessExecutorHelper().isPending(storageInfoRequestId)) {
                storageInfoRequestId = -1;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsRootView = inflater.inflate(R.layout.settings_main_fragment, container, false);
        return settingsRootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressTextView = (TextView) view.findViewById(R.id.text_used_space);
        usernameText = (TextView) view.findViewById(R.id.text_username);

        ElrovelApplication application = (ElrovelApplication) this.getActivity().getApplication();

        if (application.isUserMeAccountInfo()) {
            String friendlyUsername = application.getUserMeAccountInfo().getFriendlyUsername();
            // The friendly name is shown when it is set; otherwise the account user name is used.
            String username = TextUtils.isEmpty(friendlyUsername) ? application.getUserMeAccountInfo().getUsername() : friendlyUsername;
            usernameText.setText(username);
        } else {
            // Without account info, the stored "_usersub" value is shown.
            usernameText.setText(Settings.get(this.getActivity(), "_usersub"));
        }
        // Storage info is requested only when no request is pending and nothing is cached.
        // Otherwise the cached value is shown; while a restored request is pending, nothing is
        // shown until its result arrives.
        if (storageInfoRequestId== -1 && storageInfo == null)
            storageInfoRequestId = AccountHelper.getAccountInfo(this.getActivity());
        else updateAccountInfo();


        try {
            userSettingsDao = application.getDatabaseHelper().getUserSettingsDao();
            UserSettings searchUserSettings = new UserSettings();
            // Looks up the settings row whose user name matches the stored "_usersub", and takes
            // the first match. A database error is only printed.
            searchUserSettings.setUserName(Settings.get(this.getActivity(), "_usersub"));

            List<UserSettings> userSettingsList = userSettingsDao.queryForMatchingArgs(searchUserSettings);
            if (userSettingsList != null && userSettingsList.size() > 0) {
                userSettings = userSettingsList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        groupByKindCheckbox = (CheckBox) view.findViewById(R.id.group_by_kind_checkbox);

        groupByKindCheckbox.setChecked(userSettings.isGroupByKind());
        ((TextView) view.findViewById(R.id.group_by_kind)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Tapping the label toggles the checkbox; the new value is persisted only by
                // save().
                groupByKindCheckbox.setChecked(!groupByKindCheckbox.isChecked());
            }
        });

        final CheckBox rememberMeCheckbox = (CheckBox) view.findViewById(R.id.settings_remember_me_checkbox);
        rememberMeCheckbox.setChecked(Settings.get(getActivity(), "_remember_me", false));
        rememberMeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike group-by-kind, remember-me is written to Settings as soon as it changes.
                Settings.put(getActivity(), "_remember_me", isChecked);
            }
        });
        ((TextView) view.findViewById(R.id.textViewSettingsRememberMe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rememberMeCheckbox.setChecked(!rememberMeCheckbox.isChecked());
            }
        });
        view.findViewById(R.id.static_camera_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FragmentTransaction fragmentTransaction = MainSettingsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Replaces the details container with the camera-upload settings and adds the
                // change to the back stack, so Back returns here.
                fragmentTransaction.replace(R.id.details, new CameraUploadSettingsFragment()
                        , "camera_uploading_settings");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });



        TextView version = (TextView) view.findViewById(R.id.settings_page_version);
        try {
            // Shows this package's versionName; a lookup failure is only printed and leaves the
            // text unchanged.
            version.setText(this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.static_logout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The check stops a second logout from starting while one is pending.
                if (logoutRequestId < 0) {
                    logoutRequestId = LoginHelper.logout(MainSettingsFragment.this.getActivity());
                    // The dialog uses LOGOUT_REQUEST_ID as its tag so onResume can find it again
                    // after recreation. Cancelling it goes to logoutCancelDialogListener.
                    dialog = Utils.createProgressDialog(MainSettingsFragment.this.getActivity(), LOGOUT_REQUEST_ID);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(logoutCancelDialogListener);
                    if (dialog != null) {
                        dialog.show(MainSettingsFragment.this.getActivity().getSupportFragmentManager(), LOGOUT_REQUEST_ID);
                    }
                }
            }
        });

        ((TextView) view.findViewById(R.id.settings_page_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The help link in the string resource is used unless the web URL data has a
                // non-empty support URL.
                String url = MainSettingsFragment.this.getActivity().getText(R.string.settings_page_help_link).toString();
                WebUrlsData webUrlsData = ElrovelApplication.getApplication().getWebUrls();
                if(webUrlsData != null && !TextUtils.isEmpty(webUrlsData.getSupportUrl())) {
                    url = webUrlsData.getSupportUrl();
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            }
        });

    }

    /**
     * Meant to be called by the host. It writes to the database only when the checkbox differs
     * from the stored value.
     */
    public void save() {
        try {
            if (userSettings.isGroupByKind() != groupByKindCheckbox.isChecked()) {
                userSettings.setGroupByKind(groupByKindCheckbox.isChecked());
                userSettingsDao.update(userSettings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Only the storage request is cancelled here. A pending logout id stays in the saved state
        // instead.
        if (storageInfoRequestId != -1) {
            ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(storageInfoRequestId);
        }
        super.onDestroy();
    }

    /**
     * Cancelling the logout dialog cancels the pending logout request and clears its id, so the
     * logout button can start a new one.
     */
    private ProgressFragmentDialog.OnCancelDialogListener logoutCancelDialogListener = new ProgressFragmentDialog.OnCancelDialogListener() {
        @Override
        public void onCancel(final DialogInterface dialogInterface, final String tag) {
            if (logoutRequestId != -1) {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(logoutRequestId);
                logoutRequestId = -1;
            }
        }
    };

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {
        // An invalid-session result is not handled here.
        if (resultCode == Command.RESULT_INVALID_SESSION) {
            return;
        } else if (requestId == storageInfoRequestId
                && intent != null && intent.getAction() != null && intent.getAction().equals("action.STORAGE_INFO")) {
            handleGetAccountInfoRequest(resultCode, data);
            return;
        } else if (requestId == logoutRequestId
                && intent != null && intent.getAction() != null && intent.getAction().equals("action.LOGOUT")) {
            handleLogoutRequest(resultCode, data);
            return;
        }
    }

    private void updateAccountInfo() {

        // Nothing is shown until storage info with a positive size exists. The used and total
        // sizes are each formatted by Utils.getSizeString and fill the settings_page_used_space
        // string.
        if (storageInfo != null && storageInfo.getSize() > 0) {
            String usedTextTemplate = getResources().getString(R.string.settings_page_used_space,
                    Utils.getSizeString(storageInfo.getUsed().longValue())
                    , Utils.getSizeString(storageInfo.getSize().longValue()));
            progressTextView.setText(usedTextTemplate);
        }
    }

    /**
     * Either shows the parcelled storage info or passes the failure to the application's error
     * handling. The id is cleared for any result code.
     */
    private void handleGetAccountInfoRequest(int resultCode, Bundle data) {
        ElrovelApplication application = (ElrovelApplication) this.getActivity().getApplication();
        dismissDialog();
        switch (resultCode) {
            case Command.RESULT_FAILURE:
                application.handleErrors(this.getActivity(), "action.STORAGE_INFO", data);
                break;
            case Command.RESULT_SUCCESSFUL:
                if (data != null && data.containsKey("extra.STORAGE_INFO_PARCELABLE")) {
                    storageInfo = data.getParcelable("extra.STORAGE_INFO_PARCELABLE");
                    updateAccountInfo();
                }
                break;
        }

        storageInfoRequestId = -1;
    }


    /**
     * Any storage request still pending is cancelled before the activity finishes with
     * RESULT_CLOSE_ALL for its caller.
     */
    private void startLoginPage() {
        dismissDialog();

        if (storageInfoRequestId != -1) {
            ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(storageInfoRequestId);
        }

        this.getActivity().setResult(ElrovelApplication.RESULT_CLOSE_ALL);
        this.getActivity().finish();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Failure and success are handled the same way: the stored password is cleared, the
     * application prepares logout and the login flow is entered, even if the server call failed.
     * Any other code only clears the id.
     */
    private void handleLogoutRequest(final int resultCode, final Bundle data) {
        dismissDialog();
        ElrovelApplication application = (ElrovelApplication) this.getActivity().getApplication();
        switch (resultCode) {
            case Command.RESULT_FAILURE:
            case Command.RESULT_SUCCESSFUL:
                Settings.put(this.getActivity(), "_password", null);
                application.prepareLogout(true);
                startLoginPage();
                break;
        }
        logoutRequestId = -1;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads both ids back, so a request still pending survives recreation.
        outState.putLong(LOGOUT_REQUEST_ID, logoutRequestId);
        outState.putLong(STORAGE_INFO_REQUEST_ID, storageInfoRequestId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logout progress dialog can outlive a recreation inside the fragment manager. It is
        // attached to the field again with a new cancel listener, and closed if the logout has
        // already finished.
        Fragment fragment = getFragmentManager().findFragmentByTag(LOGOUT_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog) {
            dialog = (ProgressFragmentDialog) fragment;
            dialog.setOnCancelListener(logoutCancelDialogListener);
            if (logoutRequestId == -1) {
                dismissDialog();
            }
        }
    }
}
