package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Boot ad video. Once the video is prepared, setVideoSize gives the view the size the ad is shown
 * at (the screen width and the height that keeps the video's aspect ratio).
 */
public class AdVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public AdVideoView(Context context) {
        super(context);
    }

    public AdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            setMeasuredDimension(videoWidth, videoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
