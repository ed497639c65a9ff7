/*
 * Holds the immutable fields of one DownloadManager row: its id, the Uri of the saved file (null
 * when none was reported) and its STATUS_* code.
 */
package download;

import android.net.Uri;

/**
 * 系统DownloadManager中的一个下载任务
 */
public class DownloadJob {
    public final long id;
    public final Uri saveFileUri;
    public final int status;

    public DownloadJob(long id, Uri saveFileUri, int status) {
        this.id = id;
        this.saveFileUri = saveFileUri;
        this.status = status;
    }
}
