/*
 * Wraps the system DownloadManager: it finds a task by download URL and status flags or by id, and
 * cancels a task by id. Both queries read only the first row that matches and return it as a
 * DownloadJob, or null when no row matches.
 */
package cn.melrenia.qjm.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import download.DownloadJob;

/**
 * 查询和取消系统下载器中的任务
 */
public class DownloadManagerHelper {
    /**
     * The helper holds no state, so one shared instance works for every caller.
     */
    private static final DownloadManagerHelper INSTANCE = new DownloadManagerHelper();

    public static DownloadManagerHelper getInstance() {
        return INSTANCE;
    }

    public DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 查找下载地址为url、状态属于statusFlags(DownloadManager.STATUS_*的组合)的任务，没有时返回null
     */
    public DownloadJob findDownloadJob(Context context, String url, int statusFlags) {
        // For example, STATUS_PENDING | STATUS_RUNNING finds a task for this URL that is still
        // queued or running.
        return queryJob(context, new DownloadManager.Query().setFilterByStatus(statusFlags), url);
    }

    public DownloadJob getJob(Context context, long id) {
        return queryJob(context, new DownloadManager.Query().setFilterById(id), null);
    }

    public void cancelDownload(Context context, long id) {
        // DownloadManager.remove cancels the task and deletes any file it has saved.
        getDownloadManager(context).remove(id);
    }

    private DownloadJob queryJob(Context context, DownloadManager.Query query, String url) {
        // try-with-resources closes the cursor on every path, including the early return. A null
        // cursor is skipped without being closed.
        try (Cursor cursor = getDownloadManager(context).query(query)) {
            while (cursor != null && cursor.moveToNext()) {
                // A null url accepts the first row, which is how getJob works. Otherwise the URI
                // must match exactly as a string, and the first row that matches wins.
                if (url == null || url.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))) {
                    // The local URI can be null. It is kept as null instead of being parsed.
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    return new DownloadJob(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                            localUri == null ? null : Uri.parse(localUri),
                            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)));
                }
            }
        }
        return null;
    }
}
