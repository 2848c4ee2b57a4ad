/*
 * Each screen writes a stop time when it stops and checks it against EnvConfig.stopTimeMilli when
 * it starts. A screen that starts after the limit has passed finishes itself, unless auto login is
 * on.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import info.plus.dental.EnvConfig;
import info.plus.dental.SharedPreferencesFunc;

/**
 * Base activity that records when the app was stopped and closes the screen
 * after a long absence unless auto login is enabled.
 */
public class Activity_Default extends Activity {


    private boolean flagNeedSaveStopTime = true;
    private boolean flagSavedStopTime = false;

    @Override
    protected void onStart() {
        super.onStart();
        if(!checkStopTime()) {
            if(!SharedPreferencesFunc.getFlagAutoLogin(this)) {
                finish();
            }
        } else {
            flagNeedSaveStopTime = true;
            flagSavedStopTime = false;
            Handler tmp_handler = new Handler();
            // Trace: when screen A opens screen B, B's onStart runs before A's onStop writes the
            // time, and B's runnable later resets the time to 0. A written time survives only if
            // no screen starts within one second, for example when the app goes to the background.
            tmp_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!flagSavedStopTime) {
                        SharedPreferencesFunc.setStopTime(Activity_Default.this, 0);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(flagNeedSaveStopTime) {
            long tmp_currentTime = System.currentTimeMillis();
            // Setting this flag tells the runnable this screen posted that it has already stopped,
            // so the new time is kept.
            flagSavedStopTime = true;
            SharedPreferencesFunc.setStopTime(Activity_Default.this, tmp_currentTime);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle p_bundle) {
        super.onSaveInstanceState(p_bundle);
        // onRestoreInstanceState runs after onStart, so the restored values replace the ones
        // onStart just set.
        p_bundle.putBoolean("flagNeed", flagNeedSaveStopTime);
        p_bundle.putBoolean("flagSaved", flagSavedStopTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle p_bundle) {
        super.onRestoreInstanceState(p_bundle);
        if(p_bundle.containsKey("flagNeed")) {
            flagNeedSaveStopTime = p_bundle.getBoolean("flagNeed");
        }
        if(p_bundle.containsKey("flagSaved")) {
            flagSavedStopTime = p_bundle.getBoolean("flagSaved");
        }
    }

    // false when a stop time was recorded and at least 12 hours have passed since
    private boolean checkStopTime() {
        boolean tmp_flagCheckOk = true;
        long tmp_stopTime = SharedPreferencesFunc.getStopTime(this);
        long tmp_currentTime = System.currentTimeMillis();
        // A stored 0 means no absence is pending, so the check passes. Clearing the flag stops
        // onStop from overwriting the old time.
        if((tmp_currentTime >= tmp_stopTime + EnvConfig.stopTimeMilli) && tmp_stopTime != 0 ) {
            tmp_flagCheckOk = false;
            flagNeedSaveStopTime = false;
        }
        return tmp_flagCheckOk;
    }

}
