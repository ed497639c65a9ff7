// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push.AndroidPopupActivity), not served
// by the registry. The activity a tapped push notification opens: when its intent carries a
// notification (extras "title", "summary" and "extMap", a JSON object of the push's extra
// parameters), they are handed to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.sdk.android.push.common.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("extMap")) {
            try {
                Map<String, String> extMap = JSONUtils.toMap(new JSONObject(extras.getString("extMap")));
                onSysNoticeOpened(extras.getString("title"), extras.getString("summary"), extMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
