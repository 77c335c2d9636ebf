/*
 * Shows the tips layout; its OK button records agree_preinstall as true in the app preferences,
 * asks DeployManager to run app deploys and closes the activity.
 */
package com.xiaomi.mitv.updateservice.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.xiaomi.mitv.updateservice.R;
import com.xiaomi.mitv.updateservice.util.AppContext;
import com.xiaomi.mitv.updateservice.deploy.DeployManager;

public class TipActivity extends Activity {
    private Button okButton;
    private SharedPreferences prefs;

    private void loadPrefs() {
        prefs = AppContext.getPrefs();
    }

    private void initViews() {
        setContentView(R.layout.tips);

        okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreePreinstall();
                finish();
            }
        });
    }

    private void triggerUpgradeCheck() {
        DeployManager.getInstance().triggerAppDeploys();
    }

    public void agreePreinstall() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("agree_preinstall", true);
        editor.apply();
        triggerUpgradeCheck();
    }

    /**
     * Not calling super means back never finishes this activity; the OK handler is where it
     * finishes.
     */
    @Override
    public void onBackPressed() {
        // complete kill back
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be loaded before the OK button can reach agreePreinstall, which uses it.
        loadPrefs();
        initViews();
    }
}
