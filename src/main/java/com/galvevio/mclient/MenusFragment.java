/*
 * Shows the session's menus as a four-column grid in which each cell holds an icon loaded by URL,
 * a label and a numeric badge, and tapping a cell opens that menu's page in BrowserActivity.
 * onCreateView feeds the JSON menu array from the session settings into MenuAdapter, then gathers
 * the usable scalar ids and hands them to MyApp.getScalars, which keeps posting results to
 * CallbackListener. The badges map links the two sides: bindMenu registers each bound cell's badge
 * under its scalarId, and the callback looks ids up there, so only cells bound at that moment
 * receive live counts.
 */
package com.galvevio.mclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

public class MenusFragment extends Fragment {

    /**
     * Maps a scalarId to the badge of the cell currently showing that menu; it is rebuilt on every
     * onCreateView and the same instance goes to CallbackListener, so a poll started for an
     * earlier view keeps writing into that earlier map.
     */
    private HashMap<String, QBadgeView> badges;
    private SimpleAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_menus, container, false);

        final MyApp myApp = (MyApp) getActivity().getApplication();

        badges = new HashMap<>();

        JSONArray menus = myApp.getSessionSettings().getMenus();

        RecyclerView gvMenus = view.findViewById(R.id.menus_grid);
        // Four columns, scrolling vertically, in normal (not reversed) order.
        GridLayoutManager layout = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);

        MenuAdapter menuAdapter = new MenuAdapter(myApp, menus);

        gvMenus.setAdapter(menuAdapter);
        gvMenus.setLayoutManager(layout);

        // Only ids that are present and differ from the all-zero id are polled; getString throws
        // when a menu has no scalarId, which leaves the loop and skips the request for every menu.
        ArrayList<String> scalarIdList = new ArrayList<String>();
        try {
            for (int i = 0; i < menus.length(); i ++) {
                String scalarId = menus.getJSONObject(i).getString("scalarId");

                if (scalarId != null && !"00000000-0000-0000-0000-000000000000".equals(scalarId)) {
                    scalarIdList.add(scalarId);
                }
            }

            // With no usable id no poll is started, and badges keep the values read from
            // scalarValue at bind time.
            if (scalarIdList.size() > 0) {
                myApp.getScalars(scalarIdList.toArray(new String[scalarIdList.size()]), new CallbackListener(badges));
            }
        } catch (JSONException e) {
            // ignore
        }

        return view;
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyApp myApp;
        AppSettings appSettings;
        public NetworkImageView image;
        public TextView label;
        public QBadgeView badgeView;

        private JSONObject menu;

        public ViewHolder(MyApp myApp, AppSettings appSettings, View itemView) {
            super(itemView);

            this.myApp = myApp;
            this.appSettings = appSettings;

            image = itemView.findViewById(R.id.menu_entry_img);
            label = itemView.findViewById(R.id.menu_entry_label);

            badgeView = new QBadgeView(itemView.getContext());
            badgeView.bindTarget(itemView.findViewById(R.id.menu_entry_imgcontainer));

            itemView.setOnClickListener(this);
        }

        public void bindMenu(JSONObject menu) {
            this.menu = menu;
            // A recycled holder drops the scalarId of the menu it showed before.
            badges.values().remove(badgeView);

            try {
                String label = menu.getString("label");
                String url = myApp.getAppUrl() + menu.getString("iconUrl");

                image.setImageUrl(url, myApp.GetImageLoader());
                this.label.setText(label);

                String scalarId = menu.getString("scalarId");
                // Same id test as onCreateView, so a cell gets registered only if its id is also
                // being polled.
                Boolean scalarValid = scalarId != null && !scalarId.equals("00000000-0000-0000-0000-000000000000");
                if (scalarValid) {
                    badgeView.setBadgeNumber(Integer.parseInt(menu.getString("scalarValue")));

                    badges.put(scalarId, badgeView);
                } else {
                    badgeView.setBadgeNumber(0);
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        @Override
        public void onClick(View v) {
            try {
                String url = appSettings.getFramePageUrl() + "?url=" + Uri.encode(menu.getString("url"))
                        + "&" + appSettings.getSessionQueryStringName() + "=" + myApp.getSession();

                String label = menu.getString("label");
                String scalarId = menu.getString("scalarId");

                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra(BrowserActivity.INTENT_EXTRA_URL, url);
                intent.putExtra(BrowserActivity.INTENT_EXTRA_LABEL, label);
                startActivity(intent);

                // Applied right after startActivity so the new page slides in from the right.
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Reads cells straight from the shared JSON array by position, so the grid has one cell per
     * array element.
     */
    private class MenuAdapter extends RecyclerView.Adapter<ViewHolder> {
        MyApp myApp;
        AppSettings appSettings;
        private JSONArray menus;

        public MenuAdapter(MyApp myApp, JSONArray menus) {
            this.myApp = myApp;
            this.appSettings = myApp.getAppSettings();

            this.menus = menus;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menus_item, null);

            return new ViewHolder(myApp, appSettings, itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                holder.bindMenu(menus.getJSONObject(position));
            } catch (JSONException e) {
                // ignore
            }
        }

        @Override
        public int getItemCount() {
            return menus.length();
        }
    }

    private class CallbackListener implements IGetScalarsCallbackListener {
        HashMap<String, QBadgeView> badges;

        public CallbackListener(HashMap<String, QBadgeView> badges) {
            this.badges = badges;
        }

        /**
         * Called once per poll response with every key it returned; each value must parse as an
         * integer. postInvalidate asks for a redraw of the badge after its number changes.
         */
        @Override
        public void callback(HashMap<String, String> values) {
            for (String scalarId : values.keySet()) {
                int scalarValue = Integer.parseInt(values.get(scalarId));

                QBadgeView badge = badges.get(scalarId);
                // menus not yet bound have no badge view
                if (badge == null) {
                    continue;
                }

                badge.setBadgeNumber(scalarValue);
                badge.postInvalidate();
            }
        }
    }
}
