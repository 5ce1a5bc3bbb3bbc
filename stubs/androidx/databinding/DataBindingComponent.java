// Stand-in for androidx.databinding.DataBindingComponent, which the registry does not serve: the
// type that the project's bindings pass along. The project's layouts use no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
