/*
 * Base ViewModel owning a LiveData of T that subclasses post results to, with the app context and
 * preference store singletons fetched once per instance; the SavedStateHandle constructor argument
 * is not kept.
 */
package app.base;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import app.common.PreferenceStore;

import cn.melrenia.qjm.AppContext;

public abstract class DataViewModel<T> extends ViewModel {

    protected final MutableLiveData<T> liveData = new MutableLiveData<>();
    public MutableLiveData<T> getLiveData() { return liveData; }
    protected AppContext appContext = AppContext.getInstance();

    protected PreferenceStore prefs = PreferenceStore.getInstance();

    public DataViewModel() {}

    public DataViewModel(SavedStateHandle owner) {
        this();
    }

}
