/*
 * Creation callbacks that ParcelCompat wraps into a ClassLoaderCreator.
 */
package parcel.compat;

import android.os.Parcel;

@Deprecated
public interface ParcelCreatorDelegate<T> {
    T createFromParcel(Parcel in, ClassLoader loader);
    T[] newArray(int size);
}
