/*
 * Builds the account tab: it shows the saved server URL and a fixed version label, and wires up
 * five buttons. Three buttons open DownloadsActivity, ServiceActivity and PrivateActivity. The
 * update button calls MyApp.checkAppUpdate, which reports by toast and may start a download. The
 * logout button asks the session settings to log out and, once that calls back, opens
 * LoginActivity and finishes the host activity.
 */
package com.galvevio.mclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_my, container, false);

        TextView textUrl = view.findViewById(R.id.my_app_url);
        Button btnDownloads = view.findViewById(R.id.my_downloads_button);
        Button btnService = view.findViewById(R.id.my_service_button);
        Button btnPrivate = view.findViewById(R.id.my_private_button);
        Button btnUpdate = view.findViewById(R.id.my_update_button);
        Button btnLogout = view.findViewById(R.id.my_logout_button);

        MyApp myApp = (MyApp) getActivity().getApplication();
        textUrl.setText(myApp.getAppUrl());
        TextView tvVersion = view.findViewById(R.id.my_version);
        // The version text is fixed here, not read from the installed package.
        tvVersion.setText("v1.0.512");

        btnDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDownloads();
            }
        });

        btnService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toService();
            }
        });

        btnPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPrivate();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUpdate();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        return view;
    }

    private void toDownloads() {
        Intent intent = new Intent(getContext(), DownloadsActivity.class);
        startActivity(intent);
    }

    private void toService() {
        Intent intent = new Intent(getContext(), ServiceActivity.class);
        startActivity(intent);
    }

    private void toPrivate() {
        Intent intent = new Intent(getContext(), PrivateActivity.class);
        startActivity(intent);
    }

    private void toUpdate() {
        MyApp myApp = (MyApp) getActivity().getApplication();
        myApp.checkAppUpdate();
    }

    private void logout() {
        MyApp myApp = (MyApp) getActivity().getApplication();
        // getSessionSettings is used directly, so a session must have been initialised before
        // logout is pressed.
        myApp.getSessionSettings().logout(new LogoutResultListener());
    }

    /**
     * The result and prompt are ignored: success and failure both lead to the login screen and
     * close the current activity.
     */
    private class LogoutResultListener implements ICheckResultListener {
        @Override
        public void callback(Boolean result, String prompt) {
            MyFragment.this.startActivity(new Intent(getContext(), LoginActivity.class));
            MyFragment.this.getActivity().finish();
        }
    }
}
