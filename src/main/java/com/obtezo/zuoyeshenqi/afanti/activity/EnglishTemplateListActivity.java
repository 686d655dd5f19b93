/*
 * Lists English template categories and opens the composition list for the chosen one. The
 * categories come from a JSON array cached in AppPreferences under ENGLISH_TEMPLATE_JSON_STR; only
 * when that cache is empty are they fetched with getGlobalParam, and the fetched array is written
 * back to the cache so later launches skip the network. Parsed TemplateItem objects are appended
 * to mTemplates, which TemplateAdapter holds by reference, and the adapter is then notified.
 * initViews must run before loadTemplates, since both loading paths call mAdapter.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.NetworkManager2;
import unnamed.VolleyCallbacks;

public class EnglishTemplateListActivity extends BackActionBarActivity {

    private static final String TAG = EnglishTemplateListActivity.class.getSimpleName();
    private ListView mListView;
    private TemplateAdapter mAdapter;

    /**
     * Same list object the adapter reads, so appending here and notifying is enough to show new
     * rows.
     */
    private List<TemplateItem> mTemplates = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_template_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("万能模板");

        initViews();
        loadTemplates();
    }

    private void loadTemplates() {
        String templateJsonStr = AppPreferences.getInstance().getString("ENGLISH_TEMPLATE_JSON_STR", "");
        if (!TextUtils.isEmpty(templateJsonStr)) {
            try {
                // A cached string that fails to parse is only logged; the list stays empty and no
                // fetch is made.
                JSONArray array = new JSONArray(templateJsonStr);
                List<TemplateItem> result = TemplateItem.parseList(array);
                if (result != null && !result.isEmpty()) {
                    mTemplates.addAll(result);
                    mAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                AppLog.logVerbose(TAG, e.toString());
            }

        } else {
            NetworkManager2.getInstance().getGlobalParam(new VolleyCallbacks.ResponseListener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (response != null) {
                            JSONArray responseArray = new JSONArray(response);
                            // The response must be a two-element array, meta with status at index
                            // 0 and data holding english_template at index 1; any other length, a
                            // non-zero status or a parse error leaves the list unchanged without
                            // notice.
                            if (responseArray != null && responseArray.length() == 2) {
                                JSONObject meta = responseArray.optJSONObject(0);
                                if (meta.getInt("status") == 0) {
                                    JSONObject dataObj = responseArray.optJSONObject(1);
                                    if (dataObj != null) {
                                        JSONArray templatesJsonArr = dataObj.optJSONArray("english_template");
                                        if (templatesJsonArr != null) {
                                            // Stored before parsing, so the next launch takes the
                                            // cached path.
                                            AppPreferences.getInstance().putString("ENGLISH_TEMPLATE_JSON_STR", templatesJsonArr.toString()).applyChanges();
                                        }
                                        List<TemplateItem> result = TemplateItem.parseList(templatesJsonArr);
                                        if (result != null && !result.isEmpty()) {
                                            mTemplates.addAll(result);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {}
                }
            }, new VolleyCallbacks.ErrorListener() {
                // Network errors are ignored and the list simply stays empty.
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
        }
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list_view);

        mAdapter = new TemplateAdapter(this, mTemplates);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's typeId becomes SUB_TYPE, which EnglishSpecialCompositionActivity reads
                // only for TYPE_TEMPLATE; position indexes mTemplates directly, with no offset of
                // one.
                Intent intent = new Intent(EnglishTemplateListActivity.this, EnglishSpecialCompositionActivity.class);
                intent.putExtra("TYPE", EnglishSpecialCompositionActivity.TYPE_TEMPLATE);
                intent.putExtra("SUB_TYPE", mTemplates.get(position).typeId);
                startActivity(intent);
            }
        });
    }


    /**
     * One template category: typeId is sent on as SUB_TYPE, typeName is the text shown in the row.
     */
    static class TemplateItem {
        int typeId;
        String typeName;

        @Nullable
        public static List<TemplateItem> parseList(JSONArray jsonArr) {
            if (jsonArr == null) {
                return null;
            }

            List<TemplateItem> items = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject itemJson = jsonArr.optJSONObject(i);
                TemplateItem item = new TemplateItem();
                item.typeId = itemJson.optInt("type_id", -1);
                item.typeName = itemJson.optString("type_name", "");
                items.add(item);
            }

            return items;
        }
    }

    /**
     * Draws each TemplateItem as a single name row from the list it was given.
     */
    class TemplateAdapter extends BaseAdapter {

        private Context mContext;
        private List<TemplateItem> mTemplates;

        public TemplateAdapter(Context context, List<TemplateItem> items) {
            mContext = context;
            mTemplates = items;
        }

        @Override
        public int getCount() {
            return mTemplates.size();
        }

        @Override
        public Object getItem(int position) {
            return mTemplates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_template, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(mTemplates.get(position).typeName);

            return convertView;
        }


        class ViewHolder {
            TextView nameView;
        }

    }

}
