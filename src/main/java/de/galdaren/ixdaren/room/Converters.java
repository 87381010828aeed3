/*
 * Turns dates and the two enums into column values and back for Room. Each pair round-trips, and
 * null maps to null in both directions.
 */
package de.galdaren.ixdaren.room;

import androidx.room.TypeConverter;

import java.util.Date;

import app.docs.types.CornerPosition;
import app.docs.types.DocumentsFrom;

/**
 * Column types Room cannot store by itself: dates as epoch milliseconds, enums by name.
 */
public final class Converters {

    @TypeConverter
    public static Long fromDate(Date date) {
        // For example, the start of the epoch gives 0L, and 0L gives back an equal Date.
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long time) {
        return time == null ? null : new Date(time);
    }

    @TypeConverter
    public static String fromDocumentsFrom(DocumentsFrom value) {
        return value == null ? null : value.name();
    }

    @TypeConverter
    public static DocumentsFrom toDocumentsFrom(String name) {
        // valueOf throws IllegalArgumentException for a stored name that no constant of the enum
        // has.
        return name == null ? null : DocumentsFrom.valueOf(name);
    }

    @TypeConverter
    public static String fromCornerPosition(CornerPosition value) {
        return value == null ? null : value.name();
    }

    @TypeConverter
    public static CornerPosition toCornerPosition(String name) {
        return name == null ? null : CornerPosition.valueOf(name);
    }
}
