/*
 * Implements WorkManager's TaskExecutor with two paths: a main-thread executor that posts each
 * runnable to a Handler bound to the main looper, and a serial executor that wraps the executor
 * given to the constructor so queued tasks run one after another on it.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

import androidx.work.impl.utils.SerialExecutorImpl;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MainThreadExecutor implements TaskExecutor {
    final Handler handler = new Handler(Looper.getMainLooper());

    // 将 runnable 提交到主线程执行的 executor
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(@NonNull Runnable command) {
            // Posting never runs the command inline, even when the caller is already on the main
            // thread.
            handler.post(command);
        }
    };

    private final SerialExecutor serialExecutor;

    public MainThreadExecutor(@NonNull Executor executor) {
        serialExecutor = new SerialExecutorImpl(executor);
    }

    @Override
    @NonNull
    public Executor getMainThreadExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnTaskThread(Runnable runnable) {
        TaskExecutor.super.executeOnTaskThread(runnable);
    }

    @Override
    @NonNull
    public SerialExecutor getSerialTaskExecutor() {
        return serialExecutor;
    }
}
