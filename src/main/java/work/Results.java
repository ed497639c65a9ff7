/*
 * Describes the outcome of a unit of work as one of three states: in progress, success, or failure
 * with its cause. The in-progress and success states are shared instances held as constants here,
 * while each failure is a new object.
 */
package work;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

public interface Results {

    /**
     * Success and InProgress have private constructors, so code outside Results cannot create
     * more, and these constants are shared by all callers.
     */
    @SuppressLint("SyntheticAccessor")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    Result.Success success = new Result.Success();

    @SuppressLint("SyntheticAccessor")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    Result.InProgress inProgress = new Result.InProgress();

    /**
     * The state of the work.
     */
    abstract class Result {

        /**
         * Package-private, so only classes in this package can extend Result.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        Result() {
        }

        /**
         * The work is in progress.
         */
        public static final class InProgress extends Result {

            private InProgress() {
            }

            @NonNull
            @Override
            public String toString() {
                return "IN_PROGRESS";
            }
        }

        /**
         * The work has succeeded.
         */
        public static final class Success extends Result {

            private Success() {
            }

            @NonNull
            @Override
            public String toString() {
                return "SUCCESS";
            }
        }

        /**
         * The work has failed.
         */
        public static final class Failure extends Result {
            @NonNull
            private final Throwable throwable;

            public Failure(@NonNull Throwable throwable) {
                this.throwable = throwable;
            }

            @NonNull
            public Throwable getThrowable() {
                return throwable;
            }

            @NonNull
            @Override
            public String toString() {
                // A null message prints as FAILURE (null).
                return "FAILURE (" + throwable.getMessage() + ")";
            }
        }

    }

}
