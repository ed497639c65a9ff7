/*
 * Fills the launching intent from the serialized node before the base activity's onCreate runs, so
 * the base class finds fragment_class_name and logicID in the same intent.
 */
package cn.melrenia.qjm.ui;

import android.content.Intent;
import android.os.Bundle;

import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import app.model.ConfigNode;

/**
 * 新窗口：显示侧栏或县市区节点链接的Fragment
 * <p>
 * IntentRouter.openWindow 传入节点(_object)和标题(windowtitle)，节点的链接给出Fragment类名。
 */
public class NewWindowMain extends DefaultFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ConfigNode<?> node = StorageUtils.getSerializable(intent.getExtras(), "_object", ConfigNode.class);
        if (node != null) {
            // 节点链接的Fragment，参数中已指定时以参数为准
            if (StringDateUtils.isBlankOrNull(intent.getStringExtra("fragment_class_name")) && node.getMedia() != null) {
                intent.putExtra("fragment_class_name", node.getMedia().getClassName());
            }
            // 与底部tab相同，列表按节点编号加载
            intent.putExtra("logicID", node.getId());
        }
        // Must run after the extras are written, because the base onCreate reads them.
        super.onCreate(savedInstanceState);
    }
}
