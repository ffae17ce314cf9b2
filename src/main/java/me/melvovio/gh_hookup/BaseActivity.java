/*
 * Common base for the app's screens. It wraps the context for view inflation, starts push
 * listening, and initialises ads when they are enabled. It also registers itself with SoulApp as
 * the current activity and reports its resume and pause there.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.pushy.sdk.Pushy;

public class BaseActivity extends AppCompatActivity {

    SoulApp soulApp;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            // Keeps only the requested uiMode and takes every other setting from the base
            // context's configuration.
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start Pushy
        Pushy.listen(this);

        // The application object must be a SoulApp, or this cast throws ClassCastException.
        soulApp = (SoulApp) this.getApplicationContext();

        // initialise AdMob
        if (SoulDatabase.isAdsEnabled(this))
            MobileAds.initialize(this, getString(R.string.admob_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume marks this screen as current, and onPause removes it again.
        soulApp.setCurrentActivity(this);
		soulApp.activityResumed();
    }

    @Override
    protected void onPause() {
		super.onPause();
        soulApp.removeCurrentActivity();
		soulApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another screen may have resumed before this one is destroyed; it stays current.
        if (soulApp.getCurrentActivity() == this) {
            soulApp.removeCurrentActivity();
            soulApp.activityPaused();
        }
    }
}
