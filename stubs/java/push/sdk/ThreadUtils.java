// Stand-in for the Heytap push SDK's glue (push.sdk.ThreadUtils), not served by the registry: runs
// work on one background thread.
package push.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
