/*
 * Runs MultiDexInstaller.install with the application context on a background task behind the
 * splash layout, and then ends its own process. The task also deletes /sdcard/dex if it exists and
 * waits two seconds. onPostExecute then finishes the activity without a transition animation and
 * kills the current process.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.obtezo.toptutor.R;

import java.io.File;

import unnamed.MultiDexInstaller;

public class DexLoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startDexInstall();
    }

    private void startDexInstall() {
        DexInstallTask task = new DexInstallTask();
        task.execute();
    }

    class DexInstallTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MultiDexInstaller.install(DexLoadingActivity.this.getApplicationContext());
            try {
                File dexDir = new File("/sdcard/dex");
                // File.delete removes a directory only when it is empty.
                if (dexDir.exists())
                    dexDir.delete();
                Thread.sleep(2000);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            overridePendingTransition(0, 0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
