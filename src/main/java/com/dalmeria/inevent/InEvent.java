/*
 * Sets up ACRA crash reporting when the app starts. Before any request runs, it sets the API
 * server address from the api_url string resource.
 */
package com.dalmeria.inevent;

import android.app.Application;

import com.dalmeria.inevent.network.DefAPI;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        formUri = "http://reports.example/acra.php")
public class InEvent extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ACRA.init(this);
        DefAPI.server = getString(R.string.api_url);
    }
}
