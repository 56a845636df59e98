package net.prinono.redbutton;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, so crashes and the silent reports the screens send are collected. No report
 * destination is configured, so the reports stay on the device.
 */
@ReportsCrashes(formKey = "")
public class RedButtonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
