package android.databinding;

/**
 * The per-app binding component a data binding build generates. The app declares no instance
 * binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
