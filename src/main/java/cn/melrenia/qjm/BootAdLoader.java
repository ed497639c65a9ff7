/*
 * Observes the boot ad list and turns its first BOOT-space ad into what the splash shows. On every
 * delivery it cancels AppStart's jump timer and binds a click redirect if the ad asks for one. It
 * then picks one display path: plain image, nine-patch image, After Effects animation or video.
 * Depending on the path, it reschedules the exit through startAdVideoTimer or
 * showDefaultAnimation. It works directly on AppStart's package-visible views and fields, and
 * hands video events to the prepared, info and error listeners.
 */
package cn.melrenia.qjm;

import android.graphics.drawable.NinePatchDrawable;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.ads.Ad;

import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xutils.common.util.LogUtil;

import ua.anatolii.graphics.ninepatch.NinePatchChunk;

class BootAdLoader implements Observer<List<Ad>> {
    final AppStart appStart;

    BootAdLoader(AppStart appStart) {
        this.appStart = appStart;
    }

    @Override
    public void onChanged(@Nullable List<Ad> ads) {
        //取消广告过期四秒自动跳转任务
        this.appStart.cancelTimer(this.appStart.jumpTimer);
        // A null list falls back to the default animation with a fresh 4 s jump, because the jump
        // timer was cancelled just above.
        if (ads == null) {
            this.appStart.showDefaultAnimation(true);
            return;
        }
        //取第一条开屏广告展示
        Ad curAd = null;
        // Only the first BOOT ad in list order is used.
        for (Ad ad : ads) {
            if (ad.getSpace() == Ad.AdSpace.BOOT) {
                curAd = ad;
                break;
            }
        }
        if (curAd != null) {
            //绑定访问URL命令
            if (curAd.isHitAction() && !StringDateUtils.isBlankOrNull(curAd.getShareUrl())) {
                // The click is bound only when the hit-action flag is set and the share URL isn't
                // blank. The redirect comes from getMedia(), and the view chosen follows the media
                // type, so the handler sits on the view that showAdType makes visible.
                switch (curAd.getMediaType()) {
                    case IMAGE:
                        if (curAd.isAfterEffect()) {
                            this.appStart.bindAdClick(this.appStart.adLottieView, curAd.getMedia());
                        } else {
                            this.appStart.bindAdClick(this.appStart.adImageView, curAd.getMedia());
                        }
                        break;
                    case VIDEO:
                        this.appStart.bindAdClick(this.appStart.adVideoView, curAd.getMedia());
                        break;
                    default:
                        break;
                }
            }

            //显示图片、AE动画或视频
            ViewGroup bottomBar = this.appStart.findViewById(R.id.bottomBar);
            // Plain images exclude nine-patch and AE ads, which take the branches below.
            if (curAd.getMediaType() == Ad.MediaType.IMAGE && !curAd.isNinePatchPng() && !curAd.isAfterEffect()) {
                //普通图片广告
                this.appStart.showAdType(curAd);
                int width = StorageUtils.getScreenWidth();
                int viewHeight = this.appStart.findViewById(R.id.topBar).getHeight();

                Size imgSize = ImageUtils.getImageSize(curAd.getLocalPath());
                if (imgSize != null) {
                    View IMAGE_LOGO = this.appStart.findViewById(R.id.start_logo);
                    View IMAGE_LOGO_TEXT = this.appStart.findViewById(R.id.start_logo_txt);
                    View IMAGE_BEIAN_NO = this.appStart.findViewById(R.id.start_beian_no);
                    // Example: a screen width of 1080 and a 1080×1920 image give a ratio of 0.5625
                    // and a height of 1920. With a screen height of 2340 and a topBar height of
                    // 1800, 1920 is below 2340 but above 1800, so the logos are hidden and
                    // bottomBar shrinks by 120.
                    int height = Math.round((float) width / ((float) imgSize.getWidth() / imgSize.getHeight()));
                    //按图片比例计算显示的宽高
                    if (height >= StorageUtils.getScreenHeight()) {
                        // A 1080×2400 image gives 2400 ≥ 2340, so the height is capped at 2340,
                        // the width becomes round(2340 × 0.45) = 1053, and the bottom bar is
                        // hidden.
                        height = StorageUtils.getScreenHeight();
                        width = Math.round(height * ((float) imgSize.getWidth() / imgSize.getHeight()));
                        //不显示底部栏
                        bottomBar.setVisibility(View.GONE);
                    }else if(height > viewHeight){
                        //隐藏中间页区域LOGO
                        IMAGE_LOGO.setVisibility(View.GONE);
                        IMAGE_LOGO_TEXT.setVisibility(View.GONE);
                        IMAGE_BEIAN_NO.setVisibility(View.GONE);

                        ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
                        // Shrinks bottomBar by exactly the amount the image height exceeds
                        // topBar's height.
                        layoutParams.height = layoutParams.height - (height- viewHeight);
                        bottomBar.setLayoutParams(layoutParams);
                    }
                    // Decoded at the computed display size; only a non-null bitmap is shown and
                    // timed.
                    this.appStart.adBitmap = ImageUtils.decodeThumbnail(curAd.getLocalPath(), width, height, true);
                    if (this.appStart.adBitmap != null) {
                        this.appStart.adImageView.setImageBitmap(this.appStart.adBitmap);
                        //按展示次数计数时停留4秒，否则按照设定的时间停留
                        if (!curAd.isCountedByShowTimes()) {
                            // A displayTime of 5, for example, becomes 5000 ms in
                            // startAdVideoTimer and moves the jump to 5 s.
                            this.appStart.startAdVideoTimer(curAd.getDisplayTime());
                        } else {
                            this.appStart.startAdVideoTimer(4000);
                        }
                    }
                }
                this.appStart.adImageView.requestFocus();
            } else if (curAd.isNinePatchPng()) {
                //9-png不显示底部栏图片
                this.appStart.showAdType(curAd);
                ViewGroup.LayoutParams params = this.appStart.adImageView.getLayoutParams();
                //图片广告填满全屏
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                this.appStart.adImageView.setLayoutParams(params);
                bottomBar.setVisibility(View.GONE);
                //将.9图片作为背景
                try {
                    // Stored in adBitmap so onDestroy recycles it; the drawable is set as the
                    // view's background, not its image.
                    this.appStart.adBitmap = ImageUtils.decodeBitmap(curAd.getLocalPath(), false);
                    NinePatchDrawable ninePatchDrawable = NinePatchChunk.create9PatchDrawable(appStart,this.appStart.adBitmap, null);
                    this.appStart.adImageView.setBackground(ninePatchDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("从服务器下载广告类型.9 png 图片后，处理出错了.");
                }
            } else if (curAd.isAfterEffect()) {
                //处理AE文件
                this.appStart.showAdType(curAd);
                String path = curAd.getLocalPath();
                if (!StringDateUtils.isBlankOrNull(path)) {
                    File file = new File(path);
                    // A missing or non-regular file shows the default animation and returns here.
                    if (!file.isFile() || !file.exists()) {
                        this.appStart.showDefaultAnimation(true);
                        return;
                    }

                    try {
                        // The file extension picks the Lottie loader. JSON is cached under the ad
                        // id and ZIP under file name plus update time, so a ZIP with a new update
                        // time gets a new cache key. Any other extension only logs.
                        if (FileUtils.getFileExtension(path).equalsIgnoreCase("json")) {
                            LottieTask<LottieComposition> task = LottieCompositionFactory.fromJsonInputStream(new FileInputStream(file), String.valueOf(curAd.getId()));
                            this.appStart.showLottie(task);
                        } else if (FileUtils.getFileExtension(path).equalsIgnoreCase("zip")) {
                            LottieTask<LottieComposition> task = LottieCompositionFactory.fromZipStream(new ZipInputStream(new FileInputStream(file)), file.getName() + curAd.getUpdateTime());
                            this.appStart.showLottie(task);
                        } else {
                            LogUtil.e("无法识别的 AE 文件，请检查格式.");
                        }
                    } catch (Exception e) {
                        // Any exception while opening the file or building the task falls back to
                        // the default animation with a 4 s jump.
                        e.printStackTrace();
                        this.appStart.showDefaultAnimation(true);
                    }
                } else {
                    this.appStart.showDefaultAnimation(true);
                }
            } else if (curAd.getMediaType() == Ad.MediaType.VIDEO) {
                this.appStart.showAdType(curAd);
                // No timer starts here: BootAdInfoListener starts one when the first frame
                // renders, and BootAdErrorListener uses 4000 ms on failure.
                this.appStart.adVideoView.setVideoPath(curAd.getLocalPath());
                int finalDisplayTime = curAd.getDisplayTime();
                this.appStart.adVideoView.setOnPreparedListener(new BootAdPreparedListener(this, bottomBar, finalDisplayTime));
                this.appStart.adVideoView.setOnErrorListener(new BootAdErrorListener(this));
                // 开始播放视频
                this.appStart.adVideoView.start();

            }
        } else {
            // No BOOT-space ad: default animation and a fresh 4 s jump.
            this.appStart.showDefaultAnimation(true);
        }
    }
}
