package com.valnenex.gaming;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class DebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the stack trace that SketchApplication's crash handler put in the "error" extra.
        TextView errorView = new TextView(this);
        errorView.setText(getIntent().getStringExtra("error"));
        // The ScrollView lets a long stack trace with its causes scroll instead of being cut off.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(errorView);
        setContentView(scrollView);
    }
}
