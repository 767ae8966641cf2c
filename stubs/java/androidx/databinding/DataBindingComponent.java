/*
 * Small stand-in for androidx.databinding.DataBindingComponent (databinding-runtime), written for
 * this project: the runtime AAR is not served here. The project declares no binding adapters, so
 * the component has no members; it is only passed through DataBindingUtil to the bindings.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
