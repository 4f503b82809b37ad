package com.galvevio.mclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    LinearLayout content;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        content = findViewById(R.id.login_content);
        progressBar = findViewById(R.id.login_loading);

        final EditText nameEditText = findViewById(R.id.login_name);
        final EditText passwordEditText = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);
        Button configButton = findViewById(R.id.login_config_button);

        MyApp app = (MyApp)getApplication();
        ((TextView)findViewById(R.id.login_app_url)).setText(app.getAppUrl());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(nameEditText.getText().toString().trim(), passwordEditText.getText().toString());
            }
        });

        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ConfigActivity.class));
                finish();
            }
        });
    }

    private void setEnable(Boolean enable){
        ConfigActivity.recursiveSetEnable(content, enable);
    }

    private void login(String loginName, String password) {
        setEnable(false);
        progressBar.setVisibility(View.VISIBLE);
        MyApp app = (MyApp)getApplication();
        app.login(loginName, password, new ICheckResultListener() {
            @Override
            public void callback(Boolean success, String errorMsg) {
                try {
                    if (success) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("登录失败")
                                .setMessage(errorMsg)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                } finally {
                    setEnable(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
