package com.android.library;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base screen of the app; activity is the running screen, set as soon as it is created.
 */
public class SuperActivity extends Activity
{
    protected Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
    }
}
