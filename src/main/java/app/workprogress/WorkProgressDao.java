/*
 * Writes and deletes rows of the WorkProgress table through the database handle passed in. The
 * constructor builds three statement holders: an INSERT OR REPLACE binding work_spec_id and
 * progress, a delete by work_spec_id, and a delete of every row. Both delete methods follow the
 * same sequence: call d() and take a statement, bind any argument, call e(), run the statement
 * inside try, and in finally call i() and hand the statement back through h(). Because the finally
 * block always runs, both closing calls happen even when execution throws.
 */
package app.workprogress;

import java.util.Collections;
import java.util.List;

import e0.i_2;
import e0.r_2;
import e0.w_2;
import i0.k_2;

public final class WorkProgressDao implements WorkProgressQueries {
    private final r_2 db;
    private final i_2<WorkProgress> insertionAdapter;
    private final w_2 deleteByWorkSpecIdStatement;
    private final w_2 deleteAllStatement;

    public WorkProgressDao(r_2 roomDatabase) {
        this.db = roomDatabase;
        // Parameter 1 is the work spec id and parameter 2 is the byte array built from
        // getProgress(). A null value at either index is bound with Z() instead of a value setter.
        this.insertionAdapter = new i_2<WorkProgress>(roomDatabase) {
            @Override
            public String e() {
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void i(k_2 statement, WorkProgress workProgress) {
                if (workProgress.getWorkSpecId() == null) {
                    statement.Z(1);
                } else {
                    statement.b(1, workProgress.getWorkSpecId());
                }
                byte[] progressBytes = androidx.work.b_2.k(workProgress.getProgress());
                if (progressBytes == null) {
                    statement.Z(2);
                } else {
                    statement.D(2, progressBytes);
                }
            }
        };
        this.deleteByWorkSpecIdStatement = new w_2(roomDatabase) {
            @Override
            public String e() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new w_2(roomDatabase) {
            @Override
            public String e() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {
        this.db.d();
        k_2 statement = this.deleteByWorkSpecIdStatement.b();
        // A null id is bound with Z() rather than b(), so binding never receives null.
        if (workSpecId == null) {
            statement.Z(1);
        } else {
            statement.b(1, workSpecId);
        }
        this.db.e();
        // A() runs only when execution succeeds. The finally calls run in both cases.
        try {
            statement.k();
            this.db.A();
        } finally {
            this.db.i();
            this.deleteByWorkSpecIdStatement.h(statement);
        }
    }

    @Override
    public void deleteAll() {
        this.db.d();
        k_2 statement = this.deleteAllStatement.b();
        this.db.e();
        try {
            statement.k();
            this.db.A();
        } finally {
            this.db.i();
            this.deleteAllStatement.h(statement);
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // The result is always empty.
        return Collections.emptyList();
    }
}
