package android.databinding;

/**
 * Entry mapper that DataBindingUtil loads by name; it merges the app module's mapper (which
 * brings in the adapters library's mapper as a dependency).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.gartabex.android.DataBinderMapperImpl());
    }
}
