/*
 * Serves locally stored document files to other apps through content URIs and starts share or view
 * intents for them. buildFileUri puts the file id in the path and the display name and MIME type
 * in query parameters. query reads these back into one cursor row, together with the file's size
 * and modification time, and getType returns the type parameter. openFile hands out a read-only
 * descriptor, while insert, update and delete are refused. shareFile and viewFile build the URI
 * and grant URI permission to every package able to handle the intent. They then start the intent,
 * or show a snackbar when no app can handle it.
 */
package de.galdaren.ixdaren.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.ixdaren.myrbox.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import app.docs.types.FileVariant;

import document.Document;

import helpers.SnackbarHelper;

public class ShareFileProvider extends ContentProvider {

    /**
     * Set in onCreate, which the platform calls before query, so query can build its cursor with
     * these five columns; addFileRow fills them in the same order.
     */
    private String[] columnNames;

    public static Uri buildFileUri(String fileId, String fileName, String mimeType) {
        return Uri.parse(String.format("content://%s.files/%s?%s=%s&%s=%s", "de.ixdaren.myrbox", fileId, "name", Uri.encode(fileName), "type", Uri.encode(mimeType)));
    }

    /**
     * Throws FileNotFoundException both when the provider has no context and when the resolved
     * file does not exist, so callers see one failure type for either case.
     */
    private File getFileOrThrow(String fileId) throws FileNotFoundException {
        File file;
        if (getContext() != null) {
            file = FileVariant.DEFAULT.resolveFile(getContext(), fileId);
            if (file.exists()) {
                return file;
            }
        }
        throw new FileNotFoundException("Missing file for " + fileId);
    }

    private void addFileRow(MatrixCursor result, Uri uri) throws FileNotFoundException {
        String fileId = uri.getLastPathSegment();
        File f = getFileOrThrow(fileId);
        // The suffix after the last underscore is dropped only after the lookup, which used the
        // full id. For example, abc_2 is reported as document_id abc, while an id without an
        // underscore stays unchanged.
        if(fileId.contains("_")) {
            fileId = fileId.substring(0, fileId.lastIndexOf("_"));
        }
        // The file name becomes the display name when the URI has no name parameter.
        String fileName = f.getName();
        String name = uri.getQueryParameter("name") != null ? uri.getQueryParameter("name") : fileName;
        MatrixCursor.RowBuilder row = result.newRow();
        row.add("document_id", fileId);
        //type
        row.add("mime_type", getType(uri));
        //name
        row.add("_display_name", name);
        //date
        row.add("last_modified", f.lastModified());
        //size
        row.add("_size", f.length());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes through this provider are refused: delete, insert and update each throw.
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Falls back to application/octet-stream when the URI has no type parameter, for example a
        // URI not built by buildFileUri.
        return uri.getQueryParameter("type") != null ? uri.getQueryParameter("type") : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public boolean onCreate() {
        columnNames = new String[]{"document_id", "mime_type", "_display_name", "last_modified", "_size"};
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if(getContext() != null) {
            // The URI path, with its leading slash, is taken as a path under the files directory,
            // so a path of /abc maps to filesDir/abc. This lookup does not go through
            // getFileOrThrow.
            File file = new File(getContext().getFilesDir(), uri.getPath());
            if(file.exists()) {
                try {
                    // only files inside the app's files directory may be opened
                    if(!file.getCanonicalPath().startsWith(getContext().getFilesDir().getCanonicalPath())) {
                        // IllegalArgumentException is not an IOException, so it propagates out of
                        // this method instead of ending in FileNotFoundException.
                        throw new IllegalArgumentException();
                    }
                    // The requested mode is ignored, and the descriptor is always opened
                    // read-only.
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    // An IOException from resolving canonical paths is only logged; the method
                    // then ends with the FileNotFoundException below.
                    e.printStackTrace();
                }
            }
        }
        throw new FileNotFoundException(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored, so the cursor always has the full
        // column set.
        MatrixCursor result = new MatrixCursor(columnNames);
        try {
            addFileRow(result, uri);
        } catch (FileNotFoundException e) {
            // A missing file yields an empty cursor with zero rows rather than an exception or
            // null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    private static boolean hasActivityFor(Context context, Intent intent) {
        // True when at least one activity matches under MATCH_DEFAULT_ONLY, the same flag used to
        // collect the packages that receive permission grants.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void shareFile(Context context, Document document) {
        Intent intent = new Intent();
        Uri uri = ShareFileProvider.buildFileUri(document.getSid(), document.getName(), document.getMimeType());
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(document.getMimeType());
        // Permission is granted to every resolving package before startActivity, so whichever app
        // the user picks can read the URI. With no matches the loop does nothing and the snackbar
        // branch runs.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (hasActivityFor(context, intent)) {
            context.startActivity(intent);
        } else {
            SnackbarHelper.show(context.getString(R.string.ActivityNotFound));
        }

    }

    public static void viewFile(Context context, Document document) {
        Intent intent = new Intent();
        Uri uri = ShareFileProvider.buildFileUri(document.getSid(), document.getName(), document.getMimeType());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, document.getMimeType());
        // NEW_TASK lets this start from a non-activity context such as the application, and
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (hasActivityFor(context, intent)) {
            context.startActivity(intent);
        } else {
            SnackbarHelper.show(context.getString(R.string.ActivityNotFound));
        }
    }


}
