/*
 * Sets up process-wide state when the app starts: keeps the application Context and itself in
 * static fields, creates one XCnbetaManager, then initialises the ImageLoader singleton with a
 * default configuration. Other code reaches these through the static getters, which return null
 * before onCreate runs.
 */
package com.caldevik.cnbetareader;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainApplication extends Application {

    private static MainApplication instance;
    private static Context mContext;
    private XCnbetaManager mCnbetaManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mCnbetaManager = new XCnbetaManager(mContext);
        instance = this;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public XCnbetaManager getCnbetaManager() {
        return this.mCnbetaManager;
    }

    public static Context getContext() {
        return mContext;
    }

    public static MainApplication getApplication() {
        return instance;
    }
}
