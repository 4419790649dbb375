/*
 * First wizard screen: it saves the user's upload preferences to the local database and then swaps
 * in the second wizard page. Next first asks for the storage permission set, and only a granted
 * result saves settings with camera upload on and moves on. Cancel skips the request, saves with
 * camera upload off and moves on as well. Both paths go through fillUserSettings, which reads this
 * page's checkbox and radio button. rxPermissions is created once the activity exists, and
 * permissionRequest is disposed when the fragment is destroyed.
 */
package com.elrovel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;
import com.elrovel.utils.PermissionUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.sql.SQLException;
import java.util.List;

public class WizardPageOneFragment extends Fragment {

    /**
     * Created in onActivityCreated, so it is null before then; the buttons use it only on click,
     * after that point.
     */
    private RxPermissions rxPermissions;
    /**
     * Holds the latest Next subscription; each click replaces it, and onDestroy disposes only the
     * one held last.
     */
    private Disposable permissionRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rxPermissions = new RxPermissions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_page_one_fragment, null);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        final Button cancelButton = (Button) getView().findViewById(R.id.wizard_page_one_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillUserSettings(rootView, false);
                startWizardPageTwo();
            }
        });

        final Button nextButton = (Button) getView().findViewById(R.id.wizard_page_one_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestEachCombined folds the whole set into one result, which is granted only
                // when every permission in it is granted.
                permissionRequest =
                        rxPermissions.requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
                                .subscribe(permission -> {
                                    if (permission.granted) {
                                        fillUserSettings(rootView, true);
                                        startWizardPageTwo();
                                    } else if (!permission.shouldShowRequestPermissionRationale) {
                                        PermissionUtils.showSettingsAlertDialog(getContext(), getString(R.string.app_name), getString(R.string.storage_permission_denied_rationale));
                                    }
                                });
            }
        });

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.wizard_page_one_header));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (permissionRequest != null)
            permissionRequest.dispose();
    }

    private void fillUserSettings(View rootView, boolean enableCameraUpload) {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
        try {
            Dao<UserSettings, Integer> dao = app.getDatabaseHelper().getUserSettingsDao();
            // Tells the final step whether to insert a new row or update the one found by the
            // query below.
            boolean needCreate = true;
            UserSettings userSettings = new UserSettings();
            // The probe carries only the user name, read from the stored "_usersub" setting, and
            // serves as the example for the query.
            userSettings.setUserName(Settings.get(getActivity(), "_usersub"));
            if (Config.NEED_LOG)
                Log.d(getClass().getName(), "userName:" + userSettings.getUserName());
            // Reuse the stored settings of this user if there are any
            List<UserSettings> settings = dao.queryForMatchingArgs(userSettings);
            // When several rows match, only the first is reused; when none match, the fresh probe
            // becomes the new row.
            if (settings != null && settings.size() > 0) {
                userSettings = settings.get(0);
                needCreate = false;
            }
            if (userSettings == null && Config.NEED_LOG) {
                Log.d(getClass().getName(), "userSettings == null");
            }
            if (rootView == null && Config.NEED_LOG) {
                Log.d(getClass().getName(), "getView() == null");
            }
            // Every value from here on is written each time, so an existing row loses any earlier
            // camera, media, cellular or view choices.
            userSettings.setCameraUpload(enableCameraUpload);

            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.wizard_page_one_upload_all_media_checkbox);
            userSettings.setUploadAllMedia(checkBox.isChecked());

            RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.wizard_page_one_wifi_or_data_plan_radio_button);
            userSettings.setUploadWithCellularData(radioButton.isChecked());

            userSettings.setUploadImages(true);
            userSettings.setUploadVideos(true);
            userSettings.setShowProgressInNotification(true);
            userSettings.setGroupByKind(false);
            userSettings.setViewTypeIsList(false);
            userSettings.setSortType(UserSettings.SortType.NAME);
            userSettings.setSortAsc(true);
            userSettings.setShowFileTypesAll(true);

            // On SQLException the stack trace is printed and neither the row nor the first-launch
            // flag is saved, yet the caller still moves on to page two.
            if (needCreate)
                dao.create(userSettings);
            else
                dao.update(userSettings);
            app.setFirstLaunch(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void startWizardPageTwo() {
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces whatever sits in the details container; the back stack entry lets Back return
        // to page one.
        trans.replace(R.id.details, new WizardPageTwoFragment(), "wizard_page_two");
        trans.addToBackStack(null);
        // Lets the commit go through even after the activity has saved its state, for example when
        // the permission result arrives late, where commit would throw.
        trans.commitAllowingStateLoss();
    }

}
