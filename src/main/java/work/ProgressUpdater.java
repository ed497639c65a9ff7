package work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/**
 * Records the progress of a unit of work.
 */
public interface ProgressUpdater {

    /**
     * Updates the progress of a unit of work which is represented by its id.
     *
     * @param context  The application {@link Context}
     * @param id       The id of the unit of work
     * @param progress The progress to record
     * @return A {@link ListenableFuture} which resolves when the update is done.
     */
    @NonNull
    ListenableFuture<Void> updateProgress(
            @NonNull Context context,
            @NonNull UUID id,
            @NonNull Data progress
    );
}
