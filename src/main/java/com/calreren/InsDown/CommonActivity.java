package com.calreren.InsDown;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of the app's screens.
 */
public class CommonActivity extends AppCompatActivity {
}
