/*
 * Shows one switch for per-account download folders and keeps settings as a string map in the JSON
 * file at Const.getSettingPath. initSetting writes defaults only when that file is absent. The
 * screen reads the map to set the switch and rewrites the file on every toggle.
 */
package com.calreren.InsDown;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.calreren.InsDown.util.NModelLoadAndSave;

import java.io.File;
import java.util.HashMap;

/**
 * The settings screen: whether downloads go into a folder per account.
 */
public class Setting extends CommonActivity {
    public static final String KEY_DOWNLOADCOUNT = "downloadcount";
    public static final String KEY_USERFOLDER = "userfolder";

    /**
     * Writes the default settings when the file is missing.
     */
    public static void initSetting(String path, Context context) {
        // An existing file is left as it is, so saved choices survive later calls.
        if (new File(path).exists()) return;
        HashMap<String, String> setting = new HashMap<>();
        setting.put(KEY_DOWNLOADCOUNT, Const.DEFAULT_DOWNLOADCOUNT);
        setting.put(KEY_USERFOLDER, "true");
        NModelLoadAndSave.writeBaseData(setting, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        HashMap<String, String> setting = Const.getSetting(this);
        CompoundButton userFolder = (CompoundButton) findViewById(R.id.userfolder);
        // A file that can't be read gives null, which shows the switch off.
        userFolder.setChecked(setting != null && "true".equals(setting.get(KEY_USERFOLDER)));
        userFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read again at each toggle so other keys, such as the download count, are written
                // back unchanged; if the file can't be read, only the switch value is saved.
                HashMap<String, String> setting = Const.getSetting(Setting.this);
                if (setting == null) setting = new HashMap<>();
                // Stored as the text "true" or "false", the form Const.getDestPath compares
                // against.
                setting.put(KEY_USERFOLDER, String.valueOf(isChecked));
                NModelLoadAndSave.writeBaseData(setting, Const.getSettingPath(Setting.this));
            }
        });
    }
}
