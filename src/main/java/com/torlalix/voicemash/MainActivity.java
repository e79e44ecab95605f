package com.torlalix.voicemash;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torlalix.voicemash.ui.search.SearchFragment;
import com.torlalix.voicemash.util.GlobalVar;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;

import java.util.Arrays;

/**
 * The main screen: one nav graph per bottom tab (home, messages, me), the shared options menu the
 * tab screens show and hide items of, and the update check on start.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            setupBottomNavigationBar();
        }
        VMUtil.getLatestVersion(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupBottomNavigationBar();
    }

    private void setupBottomNavigationBar() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_view);
        NavigationExtensionsKt.setupWithNavController(bottomNavigationView,
                Arrays.asList(R.xml.nav_home, R.xml.nav_message, R.xml.nav_me),
                getSupportFragmentManager(), R.id.nav_host_container, getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_actionbar, menu);
        GlobalVar.getInstance().setGlobalOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_actionbar_search) {
            ViewUtil.NavHelper.navigateToFragment(this, SearchFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
