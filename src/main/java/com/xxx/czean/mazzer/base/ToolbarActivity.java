/*
 * Base activity that logs a view event named after the concrete subclass when it is created. After
 * each setContentView it looks up a toolbar view and installs it as the support action bar.
 * isHomeEnabled decides whether the up arrow is shown. Choosing home or title closes the screen.
 */
package com.xxx.czean.mazzer.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.AnalyticsUtils;

public class ToolbarActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getClass() gives the runtime subclass, so WebViewActivity logs "WebViewActivity".
        AnalyticsUtils.logEvent("CATEGORY_VIEW", getClass().getSimpleName());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
            case android.R.id.title:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Subclasses can override this to return false and hide the up arrow; it is read at each
     * setContentView.
     */
    protected boolean isHomeEnabled() {
        return true;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves the action bar unchanged.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public String toString() {
        // For example, "WebViewActivity @ " followed by the current title.
        return this.getClass().getSimpleName() + " @ " + getTitle();
    }
}
