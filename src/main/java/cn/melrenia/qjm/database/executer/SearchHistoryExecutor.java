/*
 * Runs SearchHistoryDao work as xUtils background tasks: loading a limited list for a
 * DataCallback, deleting everything, and replacing entries by keyword. Failures are printed, and
 * only loadSearchHistory reports back, with null on error.
 */
package cn.melrenia.qjm.database.executer;

import cn.melrenia.qjm.database.AppDataBase;

import app.database.SearchHistoryDao;

import callback.DataCallback;

import cn.melrenia.qjm.database.table.SearchHistory;

import java.util.List;

import org.xutils.common.task.AbsTask;
import org.xutils.x;

public class SearchHistoryExecutor {
    private static SearchHistoryExecutor instance;
    /**
     * Created lazily on the first call without locking; holds no state of its own.
     */
    public static SearchHistoryExecutor getInstance(){
        if (instance == null){
            instance = new SearchHistoryExecutor();
        }
        return instance;
    }
    private SearchHistoryExecutor(){}

    private SearchHistoryDao getSearchHistoryDao(){
        return AppDataBase.getInstance().getSearchHistoryDao();
    }

    public void loadSearchHistory(final DataCallback<List<SearchHistory>> callback, final int limit){
        x.task().start(new AbsTask<List<SearchHistory>>() {
            @Override
            protected List<SearchHistory> doBackground() throws Throwable {
                // limit goes to the DAO unchanged, and the returned list is what the callback
                // sees.
                return getSearchHistoryDao().get(limit);
            }

            @Override
            protected void onSuccess(List<SearchHistory> searchHistories) {
                if(callback != null) callback.onResult(searchHistories);
            }

            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                // Null on failure, so callbacks must handle a missing list as well as an empty
                // one.
                if(callback != null) callback.onResult(null);
            }
        });
    }

    public void clearAll(){
        x.task().start(new AbsTask<Void>() {
            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }

            @Override
            protected void onSuccess(Void unused) {
            }

            @Override
            protected Void doBackground() throws Throwable {
                // No callback is given, so callers cannot tell when the table has been emptied.
                getSearchHistoryDao().deleteAll();
                return null;
            }
        });
    }

    public void removeSearchHistory(final SearchHistory ...histories){
        x.task().start(new AbsTask<long[]>() {
            @Override
            protected void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }

            @Override
            protected void onSuccess(long[] longs) {
            }

            @Override
            protected long[] doBackground() throws Throwable {
                // A null or empty call does nothing.
                if(histories != null && histories.length > 0){
                    // drop rows with the same keywords before inserting the given entries
                    String[] keywords = new String[histories.length];
                    // Collects keywords in argument order. For example, entries with keywords "a",
                    // "b", "a" give {"a","b","a"}, and rows matching either word are removed
                    // before the three given entries are passed to insert.
                    for (int i=0; i<histories.length; i++){
                        keywords[i] = histories[i].getKeywords();
                    }
                    getSearchHistoryDao().deleteByKeywords(keywords);
                    // The insert runs after the delete, so the given entries replace the rows just
                    // removed.
                    getSearchHistoryDao().insert(histories);
                }
                return new long[0];
            }
        });
    }
}
