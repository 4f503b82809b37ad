package com.galvevio.mclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ConfigActivity extends AppCompatActivity {

    /**
     * Root of the form; setEnable walks this tree so every nested input is locked while a save is
     * pending.
     */
    LinearLayout content;
    /**
     * Made visible when a save starts and hidden again only by AppUrlSaveResultListener.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        content = findViewById(R.id.config_content);
        progressBar = findViewById(R.id.config_loading);

        EditText appUrlEditText = findViewById(R.id.appUrl);
        Button saveButton = findViewById(R.id.save_button);

        MyApp app = (MyApp)getApplication();
        // The field starts out showing the address currently held by MyApp.
        appUrlEditText.setText(app.getAppUrl());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAppUrl(appUrlEditText.getText().toString());
            }
        });

        // The demo buttons bypass the field and save fixed addresses, but they still go through
        // the same normalisation and locking in SaveAppUrl.
        View oaButton = findViewById(R.id.config_demo_oa_button);
        oaButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SaveAppUrl("http://oa.demo.example/");
            }
        });
        View crmButton = findViewById(R.id.config_demo_crm_button);
        crmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SaveAppUrl("http://crm.demo.example/");
            }
        });
        View erpButton = findViewById(R.id.config_demo_erp_button);
        erpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SaveAppUrl("http://erp.demo.example/");
            }
        });
        View mrpButton = findViewById(R.id.config_demo_mrp_button);
        mrpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SaveAppUrl("http://erp.demo.example/mrp/");
            }
        });
    }

    /**
     * Acts on every view under content, not only the save button, so nothing in the form can be
     * edited or clicked while a save is pending.
     */
    private void setEnable(Boolean enable){
        recursiveSetEnable(content, enable);
    }
    /**
     * Depth-first: sets the view itself, then recurses into each child when it is a ViewGroup. A
     * null view ends that branch without error.
     */
    static void recursiveSetEnable(View view, Boolean enable){
        if(view == null){
            return;
        }
        view.setEnabled(enable);
        if(view instanceof ViewGroup){
            ViewGroup container = (ViewGroup)view;
            for(int i = 0; i < container.getChildCount(); i++){
                recursiveSetEnable(container.getChildAt(i),enable);
            }
        }
    }

    /**
     * Handed to MyApp.setAppUrl by SaveAppUrl; its callback is the only place that undoes the
     * locking done before the call.
     */
    private class AppUrlSaveResultListener implements ICheckResultListener {
        @Override
        public void callback(Boolean success, String errorMsg) {
            try{
                if(success){
                    // On success the login screen is opened and this activity finished, so Back
                    // does not return to the configuration form.
                    Intent loginIntent = new Intent(ConfigActivity.this, LoginActivity.class);
                    ConfigActivity.this.startActivity(loginIntent);
                    ConfigActivity.this.finish();
                }
                else{
                    // On failure the user stays here and sees MyApp's message; the button only
                    // dismisses the dialog, and setCancelable(false) makes pressing it the only
                    // way out.
                    new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle("应用地址保存错误")
                            .setMessage(errorMsg)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }finally {
                // Inside finally, so the form is unlocked and the spinner hidden even if starting
                // the login activity or building the dialog throws.
                ConfigActivity.this.setEnable(true);
                ConfigActivity.this.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void SaveAppUrl(String appUrl){
        //trim and lower case
        appUrl = appUrl.trim().toLowerCase();
        // Blank input is rejected before anything is locked, so no listener call is needed to
        // restore the form.
        if (appUrl.isEmpty()) {
            new AlertDialog.Builder(ConfigActivity.this)
                    .setTitle("输入错误")
                    .setMessage("应用地址不能为空。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }
        //protocol
        if (!(appUrl.startsWith("http://") || appUrl.startsWith("https://"))) {
            appUrl = "http://" + appUrl;
        }
        //paths
        if (!appUrl.endsWith("/")) {
            // A slash is added only when one is missing, so an existing trailing slash is not
            // doubled.
            appUrl += "/";
        }

        // Locking happens before the call to MyApp so the form cannot start a second save;
        // AppUrlSaveResultListener reverses both steps.
        setEnable(false);
        progressBar.setVisibility(View.VISIBLE);
        MyApp app = (MyApp)getApplication();
        app.setAppUrl(appUrl, new AppUrlSaveResultListener());
    }

    /**
     * Takes a View so it can serve as a click handler. It starts the ZXing scanner, and the scan
     * result arrives in onActivityResult.
     */
    public void onScanAndSave(View view) {
        //扫码
        new IntentIntegrator(this).initiateScan();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult gives null for results that are not the scanner's, so those are
        // ignored here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A result without contents leaves the field unchanged and saves nothing.
            if (result.getContents() != null) {
                EditText appUrlEditText = findViewById(R.id.appUrl);
                // The scanned text is shown in the field first, then saved through the same path
                // as a typed address.
                appUrlEditText.setText(result.getContents());
                this.SaveAppUrl(appUrlEditText.getText().toString());
            }
        }
    }
}
