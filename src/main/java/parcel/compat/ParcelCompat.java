/*
 * Adapts a ParcelCreatorDelegate into a Parcelable.ClassLoaderCreator, so one two-argument method
 * serves both createFromParcel forms that Parcel may call.
 */
package parcel.compat;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public final class ParcelCompat {

    @Deprecated
    public static <T> Parcelable.Creator<T> createCreator(ParcelCreatorDelegate<T> creator) {
        return new ParcelCreatorAdapter<>(creator);
    }

    static class ParcelCreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {

        private final ParcelCreatorDelegate<T> delegate;

        ParcelCreatorAdapter(ParcelCreatorDelegate<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T createFromParcel(Parcel parcel) {
            // Parcel uses this form when it has no class loader to offer, so the delegate receives
            // null and must handle it.
            return delegate.createFromParcel(parcel, null);
        }

        @Override
        public T[] newArray(int i) {
            return delegate.newArray(i);
        }

        @Override
        public T createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return delegate.createFromParcel(parcel, classLoader);
        }

    }

}
