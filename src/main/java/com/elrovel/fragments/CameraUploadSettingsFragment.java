/*
 * A settings screen that loads the current user's camera-upload preferences from the ORMLite
 * database, shows them as three check boxes, and writes them back when save() is called. onCreate
 * loads the matching UserSettings row and keeps a snapshot of its flags. The box listeners change
 * that same UserSettings object and raise a dirty flag by comparing each change with the snapshot.
 * Turning camera upload on first asks for storage permissions through the RxPermissions requester
 * built in onActivityCreated. save() does nothing unless dirty; otherwise it updates the row and
 * cancels or starts backup work for each flag that changed since load.
 */
package com.elrovel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.dev.R;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;
import com.elrovel.utils.PermissionUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.sql.SQLException;
import java.util.List;

public class CameraUploadSettingsFragment extends Fragment
{
    /**
     * Bundle key for the dirty flag, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CAMERA_SETTINGS_DIRTY = "CAMERA_SETTINGS_DIRTY";
    
    private UserSettings userSettings;
    private Dao<UserSettings, Integer> userSettingsDao;
    /**
     * The four isCameraUpload* fields are set only in onCreate and are not reset by save(), so
     * every later comparison is against the first load. Cellular data has no snapshot.
     */
    private boolean isCameraUpload, isCameraUploadAllMedia, isCameraUploadImages, isCameraUploadVideos, cameraSettingsDirty;
    
    private RxPermissions rxPermissions;
    private Disposable permissionRequest;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        // On first creation the bundle is null, so the screen starts clean.
        cameraSettingsDirty = savedInstanceState == null ? false : savedInstanceState.getBoolean(CAMERA_SETTINGS_DIRTY, false);
        
        ElrovelApplication application = ElrovelApplication.getApplication();
        try
        {
            userSettingsDao = application.getDatabaseHelper().getUserSettingsDao();
            
            UserSettings settingsFilter = new UserSettings();
            // The filter object holds only the user name, read from the stored "_usersub" setting,
            // so the query returns rows for that user.
            settingsFilter.setUserName(Settings.get(getActivity(), "_usersub"));
            
            List<UserSettings> userSettingsList = userSettingsDao.queryForMatchingArgs(settingsFilter);
            // When several rows match, the first is used.
            if(userSettingsList != null && userSettingsList.size() > 0)
            {
                userSettings = userSettingsList.get(0);
            }
            
            // Snapshot of the loaded flags, used by the listeners to judge dirtiness and by save()
            // to judge what turned on or off.
            isCameraUpload = userSettings.isCameraUpload();
            isCameraUploadAllMedia = userSettings.isUploadAllMedia();
            isCameraUploadImages = userSettings.isUploadImages();
            isCameraUploadVideos = userSettings.isUploadVideos();
            
        }
        catch(SQLException e)
        {
            // A database error is only printed, and the snapshot keeps its default false values.
            e.printStackTrace();
        }
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The checkbox listener uses this requester, so it must exist before the user can check
        // the camera upload box.
        rxPermissions = new RxPermissions(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.camera_uploading_settings_fragment, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final RelativeLayout cameraUploadSettingsLayout = (RelativeLayout)view.findViewById(R.id.relative_camera_upload_settings);
        // The block of upload options is shown only while camera upload is on.
        if(userSettings.isCameraUpload())
        {
            cameraUploadSettingsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            cameraUploadSettingsLayout.setVisibility(View.GONE);
        }
        final CheckBox cameraUploadCheckBox = (CheckBox)view.findViewById(R.id.settings_camera_upload_checkbox);
        cameraUploadCheckBox.setChecked(userSettings.isCameraUpload());
        cameraUploadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    // requestEachCombined emits one combined result for the whole permission set.
                    // It counts as granted only when every permission in the set is granted. The
                    // subscription is kept so onDestroy can dispose it.
                    permissionRequest = rxPermissions
                            .requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
                            .subscribe(permission -> {
                                if(permission.granted)
                                {
                                    // Permission is granted
                                    userSettings.setCameraUpload(true);
                                    // Dirty if upload was off when loaded. A change already
                                    // marked, by this box or another, stays marked.
                                    cameraSettingsDirty |= !isCameraUpload;
                                    cameraUploadSettingsLayout.setVisibility(View.VISIBLE);
                                }
                                else if(permission.shouldShowRequestPermissionRationale)
                                {
                                    // Denied permission without ask never again
                                    cameraUploadCheckBox.setChecked(false);
                                }
                                else
                                {
                                    // Denied permission with ask never again
                                    cameraUploadCheckBox.setChecked(false);
                                    PermissionUtils.showSettingsAlertDialog(getContext(), getString(R.string.app_name), getString(R.string.storage_permission_denied_rationale));
                                }
                            });
                }
                else
                {
                    userSettings.setCameraUpload(false);
                    // Dirty if upload was on when loaded.
                    cameraSettingsDirty |= isCameraUpload;
                    cameraUploadSettingsLayout.setVisibility(View.GONE);
                }
            }
        });
        TextView settingsCameraUploadTextview = (TextView)view.findViewById(R.id.settings_camera_upload_textview);
        settingsCameraUploadTextview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the label toggles the box, which fires the box's listener just as a
                // direct tap does.
                cameraUploadCheckBox.setChecked(!cameraUploadCheckBox.isChecked());
            }
        });
        final CheckBox uploadAllCheckBox = (CheckBox)view.findViewById(R.id.settings_upload_all_checkbox);
        uploadAllCheckBox.setChecked(userSettings.isUploadAllMedia());
        uploadAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                userSettings.setUploadAllMedia(isChecked);
                // Dirty if this box differs from its loaded value. A change already marked stays
                // marked.
                cameraSettingsDirty |= isCameraUploadAllMedia != isChecked;
            }
        });
        TextView settingsUploadAllTextview = (TextView)view.findViewById(R.id.settings_upload_all_textview);
        settingsUploadAllTextview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                uploadAllCheckBox.setChecked(!uploadAllCheckBox.isChecked());
            }
        });
        final CheckBox cellularDataCheckBox = (CheckBox)view.findViewById(R.id.settings_upload_with_cellular_data_checkbox);
        cellularDataCheckBox.setChecked(userSettings.isUploadWithCellularData());
        cellularDataCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                userSettings.setUploadWithCellularData(isChecked);
                // With no loaded value to compare against, any toggle marks dirty.
                cameraSettingsDirty = true;
            }
        });
        TextView settingsUploadWithCellularDataTextview = (TextView)view.findViewById(R.id.settings_upload_with_cellular_data_textview);
        settingsUploadWithCellularDataTextview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cellularDataCheckBox.setChecked(!cellularDataCheckBox.isChecked());
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The Up arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Persists edits only when the dirty flag is set. The cancel-all branch runs when all-media or
     * camera upload was on at load and is now off; it sets the cancel flag and then updates the
     * row. Otherwise the row is updated first and start(false) follows. Images and videos are
     * checked separately: on-to-off sets that type's cancel flag, and off-to-on calls
     * start(false). Example: images loaded on and now off means setCancelCameraUploadImages(true).
     * A single save can call start(false) up to three times.
     */
    public void save()
    {
        if(cameraSettingsDirty)
        {
            ElrovelApplication application = ElrovelApplication.getApplication();
            try
            {
                if((isCameraUploadAllMedia && !userSettings.isUploadAllMedia()) || (isCameraUpload && !userSettings.isCameraUpload()))
                {
                    application.getBackupHelper().setCancelCameraUploadAll(true);
                    userSettingsDao.update(userSettings);
                }
                else
                {
                    userSettingsDao.update(userSettings);
                    application.getBackupHelper().start(false);
                }
                
                if((isCameraUploadImages && !userSettings.isUploadImages()))
                {
                    application.getBackupHelper().setCancelCameraUploadImages(true);
                }
                else if(!(isCameraUploadImages) && userSettings.isUploadImages())
                {
                    application.getBackupHelper().start(false);
                }
                
                if((isCameraUploadVideos && !userSettings.isUploadVideos()))
                {
                    application.getBackupHelper().setCancelCameraUploadVideos(true);
                }
                else if(!(isCameraUploadVideos) && userSettings.isUploadVideos())
                {
                    application.getBackupHelper().start(false);
                }
            }
            catch(SQLException e)
            {
                // The failure is only printed. The dirty flag is still cleared below, so the next
                // save() does nothing unless another change marks it again.
                e.printStackTrace();
            }
            
            cameraSettingsDirty = false;
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(permissionRequest != null)
        {
            // Disposing the pending request stops its callback from touching this fragment's views
            // after destruction.
            permissionRequest.dispose();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the flag is stored. onCreate reloads the settings object from the database.
        outState.putBoolean(CAMERA_SETTINGS_DIRTY, cameraSettingsDirty);
    }
}
