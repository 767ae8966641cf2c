/*
 * Small stand-in for androidx.databinding.DataBinderMapper (databinding-runtime), written for this
 * project: the runtime AAR is not served here. It declares only the methods that the project's
 * com.fenremex.msecurity.DataBinderMapperImpl overrides.
 */
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Turns an inflated layout into its binding class. A mapper returns null for layouts it does not
 * know, so that DataBindingUtil can ask the next one.
 */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] view, int layoutId);

    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    /**
     * Mappers of the libraries this one depends on. DataBindingUtil asks them after this mapper.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
