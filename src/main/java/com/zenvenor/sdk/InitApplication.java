/*
 * Initializes the Matrix SDK once per process, when the Application is created.
 */
package com.zenvenor.sdk;

import android.app.Application;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class InitApplication extends Application {
    public void onCreate() {
        super.onCreate();
        Matrix.initInApplication(this);
    }
}
