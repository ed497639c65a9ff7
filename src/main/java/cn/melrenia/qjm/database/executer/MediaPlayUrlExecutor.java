/*
 * Runs MediaPlayUrlDao calls as xUtils background tasks, so the DAO work happens off the calling
 * thread. Each public method starts one task whose doBackground does the DAO work. queryPlayUrl
 * passes its row to a DataCallback and returns a Cancelable, while the other methods only print
 * failures.
 */
package cn.melrenia.qjm.database.executer;

import cn.melrenia.qjm.database.AppDataBase;

import app.database.MediaPlayUrlDao;

import callback.DataCallback;

import cn.melrenia.qjm.database.table.MediaPlayUrl;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.x;

public class MediaPlayUrlExecutor {
    private static MediaPlayUrlExecutor instance;
    public static MediaPlayUrlExecutor getInstance(){
        // Created lazily and without synchronization. The executor holds no state of its own, so
        // each method reaches the database through getMediaPlayUrlDao.
        if (instance == null){
            instance = new MediaPlayUrlExecutor();
        }
        return instance;
    }

    private MediaPlayUrlExecutor(){}

    private MediaPlayUrlDao getMediaPlayUrlDao(){
        // Called inside doBackground, so if the shared database is not yet built, building it
        // happens on the task thread rather than the caller's.
        return AppDataBase.getInstance().getMediaPlayUrlDao();
    }

    public void clearAll(){
        x.task().start(new AbsTask<Void>() {
            @Override
            protected Void doBackground() throws Throwable {
                // No callback is given, so callers learn nothing of completion; errors only reach
                // the stack trace.
                getMediaPlayUrlDao().deleteAll();
                return null;
            }

            @Override
            protected void onSuccess(Void unused) {
            }

            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }
        });
    }

    public void deleteExpired(){
        x.task().start(new AbsTask<Void>() {
            @Override
            protected Void doBackground() throws Throwable {
                getMediaPlayUrlDao().deleteExpired();
                return null;
            }

            @Override
            protected void onSuccess(Void unused) {
            }

            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }
        });
    }

    public Callback.Cancelable queryPlayUrl(final DataCallback<MediaPlayUrl> callback, final String vid, final long updateTime){
        return x.task().start(new AbsTask<MediaPlayUrl>() {
            @Override
            protected MediaPlayUrl doBackground() throws Throwable {
                return getMediaPlayUrlDao().findByVidAndUpdateTime(vid, updateTime);
            }

            @Override
            protected void onSuccess(MediaPlayUrl mediaPlayUrl) {
                if(callback != null) callback.onResult(mediaPlayUrl);
            }

            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                // On failure the callback is still answered, with null, so a caller waiting for a
                // result is not left hanging.
                if(callback != null) callback.onResult(null);
            }
        });
    }

    public void savePlayUrls(final MediaPlayUrl ...playUrls){
        x.task().start(new AbsTask<long[]>() {
            @Override
            protected long[] doBackground() throws Throwable {
                // A null or empty varargs array skips the insert; onSuccess ignores the empty
                // long[] result.
                if(playUrls != null && playUrls.length > 0){
                    getMediaPlayUrlDao().insert(playUrls);
                }
                return new long[0];
            }

            @Override
            protected void onSuccess(long[] longs) {
            }

            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }
        });
    }
}
