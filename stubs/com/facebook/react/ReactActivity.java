// Stand-in for React Native, which can't run here: the activity that hosts the app and hands its
// resume, activity results and new intents to the React Native context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Unlike React Native's ReactActivity, this one sets no root view and loads no JavaScript.
 */
public class ReactActivity extends Activity {
    private ReactApplicationContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getReactContext().onNewIntent(this, intent);
    }
}
