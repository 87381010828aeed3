package androidx.databinding;

/**
 * Written by hand (generated in a Gradle build): DataBindingUtil loads this class by name.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new databinding.DataBinderMapperImpl());
    }
}
