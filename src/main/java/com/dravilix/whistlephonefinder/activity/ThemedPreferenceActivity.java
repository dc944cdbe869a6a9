package com.dravilix.whistlephonefinder.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.e;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that routes content, menu and lifecycle calls through the object from
 * getDelegate, which provides getSupportActionBar.
 */
public abstract class ThemedPreferenceActivity extends PreferenceActivity {

    private e delegate;

    private e getDelegate() {

        // Created on first use and kept for the activity's lifetime.
        if (delegate == null) {
            delegate = e.a(this, null);
        }

        return delegate;
    }

    public android.support.v7.app.a getSupportActionBar() {
        return getDelegate().a();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate, and this order is kept.
        getDelegate().h();
        getDelegate().a(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Forwarded after super.onPostCreate so the activity finishes its own setup first.
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes only through the delegate, never to PreferenceActivity's own
        // setContentView.
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
