package app.base;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t_2;
import androidx.lifecycle.z_2;

import app.common.PreferenceStore;

import cn.melrenia.qjm.AppContext;

public abstract class DataViewModel<T> extends ViewModel {

    protected final t_2<T> liveData = new t_2<>();
    public t_2<T> getLiveData() { return liveData; }
    /**
     * Both singletons are read once, when the view model is constructed.
     */
    protected AppContext appContext = AppContext.getInstance();

    protected PreferenceStore prefs = PreferenceStore.getInstance();

    public DataViewModel() {}

    /**
     * The owner argument is ignored; only the no-arg constructor runs.
     */
    public DataViewModel(z_2 owner) {
        this();
    }

}
