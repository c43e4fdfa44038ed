/*
 * Builds the About screen in code as one centred TextView. The view shows the application label
 * followed by the version name that the package manager reports for this package.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import app.security.PackageUtils;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        String version = "";
        try {
            // If the lookup throws NameNotFoundException, version stays the empty string and the
            // label is still shown, followed only by the space.
            version = PackageUtils.fetchPackageInfo(getPackageManager(), getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        about.setText(getString(R.string.application_label) + " " + version);
        setContentView(about);
    }
}
