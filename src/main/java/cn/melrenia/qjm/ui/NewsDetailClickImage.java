/*
 * Shows one image full screen from img_url, with an optional title. A blank address closes the
 * page at once, and tapping the image also closes it.
 */
package cn.melrenia.qjm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 查看大图
 * <p>
 * IntentRouter.openImage 传入标题(title)和图片地址(img_url，网络地址或本地路径)。
 */
public class NewsDetailClickImage extends BaseActivity {

    @ViewInject(R.id.im_image)
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // A blank title keeps the layout's default text. The null check covers layouts that have
        // no title view.
        if (!StringDateUtils.isBlankOrNull(title) && windowTitleView != null) {
            windowTitleView.setText(title);
        }
        String url = getIntent().getStringExtra("img_url");
        // Returns before loading, so the loader never receives a blank address and the page closes
        // right after the toast.
        if (StringDateUtils.isBlankOrNull(url)) {
            IntentRouter.toast(this, "图片地址为空，无法显示.");
            finish();
            return;
        }
        new ImageLoader(this).load(imageView, url);
    }

    /**
     * 点击图片关闭
     */
    @Event(R.id.im_image)
    private void onImageClick(View view) {
        finish();
    }

    @Override
    public boolean isThemeEnabled() {
        // Returning false keeps the theme colors off for this page.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_detail_click_image;
    }
}
