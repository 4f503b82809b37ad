package com.galvevio.mclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Launcher: brings the app to a usable state, then shows the two tabs, or sends the user to set
 * the server or to log in.
 */
public class MainActivity extends AppCompatActivity {
    Fragment menusFragment;
    Fragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final MyApp app = (MyApp)getApplication();
        app.directlyEnsureInit(new ICheckResultListener() {
            @Override
            public void callback(Boolean success, String errorMsg) {
                if (success) {
                    showTabs();
                } else if (app.getAppSettings() != null && app.getAppSettings().getIsValid()) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(MainActivity.this, ConfigActivity.class));
                    finish();
                }
            }
        });
    }

    private void showTabs() {
        findViewById(R.id.main_loading).setVisibility(View.GONE);
        findViewById(R.id.main_tabs).setVisibility(View.VISIBLE);

        menusFragment = new MenusFragment();
        myFragment = new MyFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, menusFragment)
                .add(R.id.main_container, myFragment)
                .hide(myFragment)
                .commit();

        Button menusTab = findViewById(R.id.main_tab_menus);
        menusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(menusFragment, myFragment);
            }
        });
        Button myTab = findViewById(R.id.main_tab_my);
        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(myFragment, menusFragment);
            }
        });
    }

    private void showTab(Fragment shown, Fragment hidden) {
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }
}
