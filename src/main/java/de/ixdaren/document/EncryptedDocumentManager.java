/*
 * Downloads document blobs and uploads documents over OkHttp, with a password gate in front of
 * encrypted downloads. When downloadDocument is asked for a muted document, it returns a
 * Completable that shows a password dialog. Confirming the dialog sends a HEAD check to the key's
 * private endpoint. Only when that check succeeds is the dialog dismissed, the password stored or
 * removed, and the "raw" blob downloaded with the password in a Base64 X-KEYPASS header. The
 * dialog's CompletableEmitter is shared by the cancel paths, the check and the final download, so
 * any of them can end the Completable. Biometric unlock fills in a stored password and presses OK,
 * which runs the same check. Uploads POST a multipart body and parse the JSON reply with Gson.
 */
package de.ixdaren.document;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import biometric.BiometricCallback;
import biometric.BiometricHelper;

import com.google.gson.Gson;

import databinding.PasswordDialogBinding;

import de.galdaren.ixdaren.client.exceptions.IxdarenException;
import de.galdaren.ixdaren.network.API;
import de.galdaren.ixdaren.room.AppDatabase;
import de.ixdaren.myrbox.R;

import document.Document;
import document.DocumentKey;

import app.docs.types.ApiError;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import listeners.ProgressListener;
import listeners.UploadListener;

import model.ApiResponse;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import settings.AppPreferences;

import helpers.Disposables;

/**
 * Holds only final collaborators; the state of each download travels through lambdas and the
 * emitter they capture.
 */
public class EncryptedDocumentManager {

    private final API api;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final AppDatabase database;
    private final AppPreferences preferences;

    public EncryptedDocumentManager(
            API api, OkHttpClient httpClient, Gson gson,
            AppDatabase database, AppPreferences preferences
    ) {
        this.api = api;
        this.httpClient = httpClient;
        this.gson = gson;
        this.database = database;
        this.preferences = preferences;
    }

    /**
     * OK and Help get null listeners so AlertDialog does not dismiss on its own; showDecryptDialog
     * attaches their real listeners after show(). Cancel and back/outside cancel both end the
     * Completable with an error rather than completing it.
     */
    private AlertDialog createPasswordDialog(
            Context context, String dialogContent,
            CompletableEmitter callback, View customView) {

        return new AlertDialog.Builder(context)
                .setTitle(R.string.EncryptedDocumentTitle)
                .setMessage(String.format(context.getString(R.string.DecryptDocumentMessage), dialogContent))
                .setView(customView)
                .setPositiveButton(R.string.OK, null) // The callback is set afterwards, so the
                // dialog can be dismissed on demand
                .setNeutralButton(R.string.Help, null) // The callback is set afterwards, so the
                // dialog can be dismissed on demand
                .setNegativeButton(R.string.Cancel, (dialogInterface, which) -> onNegativeClick(callback, dialogInterface, which))
                .setOnCancelListener(dialogInterface -> onCancelled(callback, dialogInterface))
                .create();
    }

    /**
     * Chooses one of two paths. With biometrics available and a password already stored for this
     * key, the keep checkbox is pre-checked and the prompt starts at once; here context must be a
     * FragmentActivity or the cast throws. Otherwise the soft keyboard is shown once the dialog
     * appears.
     */
    private void setupDialog(Context context, DocumentKey documentKey,
                             PasswordDialogBinding dialogPasswordInputBinding, AlertDialog dialog) {
        BiometricHelper biometricHelper = new BiometricHelper(context);
        dialogPasswordInputBinding.setBiometricAvailable(biometricHelper.isAvailable());
        // Biometric unlock is only offered when a password for this key has been stored
        if (biometricHelper.isAvailable() && preferences.contains(getKeyPrefKey(documentKey))) {
            addPasswordWatcher(dialogPasswordInputBinding.passwordInput, editable -> togglePasswordVisibility(dialogPasswordInputBinding, editable));
            dialogPasswordInputBinding.keepPasswordCheckBox.setChecked(true);
            biometricHelper.authenticate((FragmentActivity) context, null, createBiometricCallback(documentKey, dialogPasswordInputBinding, dialog));
        } else {
            dialog.setOnShowListener(shownDialog -> onDialogShown(context, shownDialog));
        }
    }

    /**
     * Builds the request just to read its current headers, so the URL must already be set or
     * build() throws. Only the first value of each header survives: a header sent twice with two
     * values comes back once, with the first value. Headers.of then replaces the builder's whole
     * header set.
     */
    private void addKeyPassHeader(Request.Builder requestBuilder, String encodedKeyPass) {
        // Rebuilds the headers of the builder with "X-KEYPASS" added
        Request createdRequest = requestBuilder.build();
        Map<String, List<String>> headers = createdRequest.headers().toMultimap();
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            String key = headerEntry.getKey();
            requestBuilder.removeHeader(key);
            properties.put(key, headerEntry.getValue().get(0));
        }
        properties.put("X-KEYPASS", encodedKeyPass);
        requestBuilder.headers(Headers.of(properties));
    }

    /**
     * Asks the server with a HEAD request whether the password opens this key, without fetching
     * the key. Only status 200 completes the emitter. Any other status becomes an IxdarenException
     * carrying that status, which handleDecryptError turns into a field error. An IOException from
     * execute() escapes through Completable.create as an error.
     */
    private void checkPrivateKey(Context context, DocumentKey documentKey, String password, CompletableEmitter callback) throws Exception {

        Request.Builder requestBuilder = new Request.Builder()
                .url(String.format("%skeyrings/keys/%s/private", api.createRouteWithBaseUrl(context), documentKey.getId()));

        // Without a password no X-KEYPASS header is sent.
        if (password != null) {
            // NO_WRAP keeps the Base64 value on one line, as a header value must not contain line
            // breaks.
            String encodedKeyPass = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
            addKeyPassHeader(requestBuilder, encodedKeyPass);
        }

        requestBuilder = requestBuilder.head();

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        Response response = call.execute();

        int statusCode = response.code();

        if (statusCode == 200) {
            // All is right
            callback.onComplete();
        } else {
            // Something went wrong
            callback.onError(new IxdarenException(statusCode));
        }
    }

    /**
     * Streams the blob of the given kind ("raw" or "pdf") into downloadFile, reporting progress as
     * it goes. This blocks the calling thread, so the Completable must be subscribed off the main
     * thread.
     */
    private void downloadBlob(Context context, Document document, String contentType, String password, ProgressListener pl, File downloadFile, CompletableEmitter callback) throws Exception {

        Request.Builder requestBuilder = new Request.Builder()
                .url(String.format("%sdocument/files/%s/blobs/%s", api.createRouteWithBaseUrl(context), document.getId(), contentType));

        if (password != null) {
            String encodedKeyPass = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
            addKeyPassHeader(requestBuilder, encodedKeyPass);
        }

        requestBuilder = requestBuilder.get();

        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);

        if (pl != null) {
            // Handing the Call to the listener lets it cancel the transfer; a cancel surfaces
            // below as an IOException.
            pl.setCall(call);
        }

        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            int statusCode = response.code();

            if (statusCode == 200 && body != null) {
                byte[] buffer = new byte[1024 * 4]; //max.4 KB
                int currentBytes;
                long totalBytes = 0;
                // contentLength() is -1 when the server sends no length; the size check and the
                // percentage both handle that case.
                long remoteSize = body.contentLength();

                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(downloadFile);

                // Size in MB rounded to two decimals, e.g. 1,500,000 bytes / 1,048,576 = 1.4305,
                // times 100 rounds to 143, giving 1.43. An unknown size of -1 rounds to 0.0.
                double allMb = Math.round(remoteSize / Math.pow(1024.0, 2.0) * 100D) / 100D;

                if (pl != null) {
                    pl.onProgress(0, 0.0, allMb);
                }

                while ((currentBytes = in.read(buffer)) != -1) {
                    totalBytes = totalBytes + currentBytes;

                    if (pl != null) {
                        double currentMb = Math.round(totalBytes / Math.pow(1024.0, 2.0) * 100D) / 100D;
                        // Integer percent, e.g. 4,096 of 10,000 bytes gives 409,600 / 10,000 = 40.
                        // The long multiplication keeps large files from overflowing, and an
                        // unknown size reports 0.
                        pl.onProgress(remoteSize > 0 ? (int) ((totalBytes * 100) / remoteSize) : 0, currentMb, allMb);
                    }

                    out.write(buffer, 0, currentBytes);
                }

                out.flush();
                out.close();
                in.close();

                // local counted bytes must match server bytes, if the server size is known
                if (remoteSize == -1 || remoteSize == totalBytes) {

                    callback.onComplete();
                } else {
                    //If the Size Of the file is not equal, delete the file
                    deleteFile(downloadFile);
                    callback.onError(new Exception(response.message()));
                }

            } else {
                // A non-200 status or missing body fails with the status code; the output file is
                // never opened on this path.
                callback.onError(new IxdarenException(statusCode));
            }
        } catch (IOException e) {
            // Removes the partially downloaded file
            deleteFile(downloadFile);
            callback.onError(e);
        }
    }

    /**
     * Runs on the main thread once the key check has passed. The dialog is dismissed before the
     * download starts. The download's outcome is passed to the dialog's emitter, so the caller of
     * downloadDocument sees the download's result.
     */
    private void decryptAndSave(Context context, AlertDialog dialog, boolean keepPassword, String password,
                                DocumentKey documentKey, Document document, File downloadFile,
                                ProgressListener pl, CompletableEmitter callback) throws Exception {

        hideKeyboard(context, dialog);
        dialog.dismiss();

        if (keepPassword && password != null) {
            // The stored password is what the biometric path later fills in; removing it on the
            // other branch means biometrics are no longer offered for this key.
            preferences.putString(getKeyPrefKey(documentKey), password);
        } else {
            // Removes a previously stored password
            preferences.remove(getKeyPrefKey(documentKey));
        }

        // The raw download carries the same password as X-KEYPASS. It runs on io and reports back
        // on the main thread.
        Disposables.add(createDownloadTask(context, "raw", document, downloadFile, pl, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onComplete, error -> callback.onError(error)));
    }

    /**
     * The dialog stays open so the user can correct the password and confirm again.
     */
    private void onDecryptFailed(Context context, PasswordDialogBinding dialogPasswordInputBinding, Throwable e) throws Exception {
        handleDecryptError(context, dialogPasswordInputBinding, e);
    }

    /**
     * Wraps the blocking HEAD call so it can be moved to the io scheduler.
     */
    private Completable createCheckTask(Context context, DocumentKey documentKey, String password) {
        return Completable.create(callback -> checkPrivateKey(context, documentKey, password, callback));
    }

    /**
     * Reads the text and checkbox on the main thread before switching to io. keepPassword is
     * captured at click time, so later toggling has no effect on this attempt.
     */
    private void onConfirmClick(PasswordDialogBinding dialogPasswordInputBinding, Context context,
                                DocumentKey documentKey, AlertDialog dialog, Document document,
                                File downloadFile, ProgressListener pl, CompletableEmitter callback,
                                View v) {

        String password = dialogPasswordInputBinding.passwordInput.getText() != null
                ? dialogPasswordInputBinding.passwordInput.getText().toString()
                : null;
        boolean keepPassword = dialogPasswordInputBinding.keepPasswordCheckBox.isChecked();
        Disposables.add(createCheckTask(context, documentKey, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> decryptAndSave(context, dialog, keepPassword, password, documentKey, document, downloadFile, pl, callback),
                        e -> onDecryptFailed(context, dialogPasswordInputBinding, e)));
    }

    /**
     * An empty field disables OK and the visibility toggle. Any edit clears the previous error.
     */
    private static void updateButtons(AlertDialog dialog, PasswordDialogBinding dialogPasswordInputBinding,
                                      Editable s) {

        boolean disable = s.length() == 0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!disable);
        dialogPasswordInputBinding.passwordInputLayout.setErrorEnabled(false);
        dialogPasswordInputBinding.passwordInputLayout.setPasswordVisibilityToggleEnabled(!disable);
    }

    /**
     * Runs on the main thread, since downloadDocument subscribes the dialog path there; the key
     * lookup by checksum blocks that thread. setupDialog must run before show() so the show
     * listener is registered in time.
     */
    private void showDecryptDialog(Document document, Context context, File downloadFile, ProgressListener pl,
                                   CompletableEmitter callback) throws Exception {

        DocumentKey documentKey = database.getDocumentKeyDao().findByChecksum(document.getChecksum()).blockingGet();
        PasswordDialogBinding dialogPasswordInputBinding = PasswordDialogBinding.inflate(LayoutInflater.from(context));
        dialogPasswordInputBinding.setKeyName(documentKey.getName());
        dialogPasswordInputBinding.setExpanded(false);

        dialogPasswordInputBinding.expandToggle.setOnClickListener(v -> clearPasswordError(dialogPasswordInputBinding, v));

        AlertDialog dialog = createPasswordDialog(context, document.getChecksum(), callback, dialogPasswordInputBinding.getRoot());

        setupDialog(context, documentKey, dialogPasswordInputBinding, dialog);
        dialog.show();

        // getButton returns the buttons only after show(), which is why these listeners are
        // attached here.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> onForgotPassword(context, dialog, v));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onConfirmClick(dialogPasswordInputBinding, context, documentKey, dialog, document, downloadFile, pl, callback, v));
        // OK starts disabled; the watcher below enables it once text is present, including text
        // set by the biometric callback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        addPasswordWatcher(dialogPasswordInputBinding.passwordInput, editable -> updateButtons(dialog, dialogPasswordInputBinding, editable));
    }

    private Completable createDownloadTask(Context context, String contentType, Document document,
                                   File downloadFile, ProgressListener pl, String password) {

        return Completable.create(callback -> downloadBlob(context, document, contentType, password, pl, downloadFile, callback));
    }

    /**
     * Only encrypted documents get the dialog; any other document fails at once with an
     * IxdarenException that has no status.
     */
    private Completable createDecryptTask(Context context, Document document, File downloadFile, ProgressListener pl) {

        if (document.getEncrypted()) {
            return Completable.create(callback -> showDecryptDialog(document, context, downloadFile, pl, callback));
        } else {
            return Completable.error(new IxdarenException());
        }
    }

    /**
     * A biometric error is only logged, and the dialog stays open for typing. On success the
     * stored password is typed in, which fires the text watchers, and OK is clicked, so the normal
     * check-and-download flow runs.
     */
    private BiometricCallback createBiometricCallback(DocumentKey documentKey, PasswordDialogBinding dialogPasswordInputBinding, AlertDialog dialog) {
        return new BiometricCallback() {
            @Override
            public void onAuthenticationError(CharSequence errString) {
                Log.d("Biometric failed", errString.toString());
            }

            @Override
            public void onAuthenticationSucceeded() {
                dialogPasswordInputBinding.passwordInput.setText(preferences.getString(getKeyPrefKey(documentKey), ""));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        };
    }

    /**
     * Preference key under which the password of a document key is stored
     */
    private String getKeyPrefKey(DocumentKey documentKey) {
        // E.g. key id 42 gives "DocumentKeyPrefix_42".
        return String.format("%s_%s", "DocumentKeyPrefix", documentKey.getId());
    }

    // Public //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Single<ApiResponse> upload(MultipartBody requestBody, String contentHash, UploadListener ul) {
        // Lazy: nothing is sent until subscription, and the blocking call runs on the subscribing
        // thread.
        return Single.create(emitter -> performUpload(contentHash, requestBody, ul, emitter));
    }

    /**
     * The muted path is pinned to the main thread because it shows UI. The plain path has no
     * scheduler, so the caller must subscribe it off the main thread.
     */
    public Completable downloadDocument(Context context, Document document, File downloadFile, ProgressListener pl) {

        if (document.isMuted()) {
            // Show a password dialog and if the password is confirmed, download the document with it
            return createDecryptTask(context, document, downloadFile, pl)
                    .subscribeOn(AndroidSchedulers.mainThread());
        } else {
            // Download the document as it is
            return createDownloadTask(context, "raw", document, downloadFile, pl, null);
        }
    }

    /**
     * PDF renditions are always fetched without a password.
     */
    public Completable downloadPdf(Context context, Document document, File downloadFile, ProgressListener pl) {

        // Download the document as it is
        return createDownloadTask(context, "pdf", document, downloadFile, pl, null);
    }

    /**
     * Removes an existing file
     */
    private void deleteFile(File file) {
        // The result of delete() is ignored.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private void showKeyboard(Context context) {
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideKeyboard
                // does before dismissing or leaving for help.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    private void hideKeyboard(Context context, AlertDialog dialog) {
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Falls back to a new View when nothing in the dialog has focus.
                View view = dialog.getCurrentFocus();
                if (view == null) {
                    view = new View(context);
                }
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
    }

    /**
     * Only IxdarenExceptions that carry an ApiError change the dialog. They show a message in the
     * field and uncheck keep. Other failures, such as IOExceptions, leave the dialog as it was.
     */
    private void handleDecryptError(Context context, PasswordDialogBinding dialogPasswordInputBinding, Throwable e) {
        if (e instanceof IxdarenException) {
            IxdarenException ixdarenException = (IxdarenException) e;
            ApiError error = ixdarenException.getError();

            if (error != null) {
                String errorMessage;
                switch (error) {
                    case FORBIDDEN:
                        errorMessage = context.getString(R.string.WrongPassword);
                        break;
                    case TEMPORARILY_LOCKED:
                        errorMessage = context.getString(R.string.EncryptionPasswordWrongTooOften);
                        break;
                    default:
                        errorMessage = ixdarenException.getErrorMessage(context);
                        break;
                }
                dialogPasswordInputBinding.passwordInputLayout.setError(errorMessage);
                dialogPasswordInputBinding.passwordInputLayout.setErrorEnabled(true);
                dialogPasswordInputBinding.keepPasswordCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Unlike the downloads, the URL comes from getServerUrl(), and ul must not be null. The
     * content hash header is optional. onFinished is called on both status branches but not when
     * execute() throws. A non-200 reply fails with the reason phrase.
     */
    private void performUpload(String contentHash, MultipartBody requestBody, UploadListener ul, SingleEmitter<ApiResponse> emitter) throws Exception {

        Request.Builder requestBuilder = new Request.Builder()
                .url(String.format("%sdocument/upload", api.getServerUrl()));

        if (contentHash != null) {
            requestBuilder = requestBuilder.addHeader("x-content-hash", contentHash);
        }

        requestBuilder = requestBuilder.post(requestBody);

        Call call = httpClient.newCall(requestBuilder.build());

        ul.setCall(call);

        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            int statusCode = response.code();
            if (statusCode == 200 && body != null) {
                String json = body.string();
                ul.onFinished();
                emitter.onSuccess(gson.fromJson(json, ApiResponse.class));
            } else {
                ul.onFinished();
                emitter.onError(new Exception(response.message()));
            }
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    private void onForgotPassword(Context context, AlertDialog dialog, View v) {
        openForgotPasswordHelp(context, dialog);
    }

    /**
     * The keyboard is hidden before the help page opens in a Custom Tab. The dialog stays open
     * behind it.
     */
    private void openForgotPasswordHelp(Context context, AlertDialog dialog) {
        hideKeyboard(context, dialog);
        CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder();
        customTabsBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.primary_color));
        customTabsBuilder.build().launchUrl(context, Uri.parse(context.getString(R.string.ForgotEncryptionPasswordHelpUrl)));
    }

    /**
     * Lets addPasswordWatcher take a lambda instead of a full TextWatcher.
     */
    private interface TextChangeListener {
        void afterTextChanged(Editable s);
    }

    /**
     * Same CancellationException as onCancelled, so subscribers can tell a user cancel apart from
     * a failed check or download.
     */
    private static void onNegativeClick(CompletableEmitter callback, DialogInterface dialogInterface, int which) {
        callback.onError(new CancellationException());
    }

    private void onDialogShown(Context context, DialogInterface dialog) {
        showKeyboard(context);
    }

    /**
     * Toggles the expanded section and clears any shown error.
     */
    private static void clearPasswordError(PasswordDialogBinding dialogPasswordInputBinding, View v) {
        dialogPasswordInputBinding.passwordInputLayout.setErrorEnabled(false);
        dialogPasswordInputBinding.setExpanded(!dialogPasswordInputBinding.getExpanded());
    }

    private static void onCancelled(CompletableEmitter callback, DialogInterface dialogInterface) {
        callback.onError(new CancellationException());
    }

    /**
     * Used only on the biometric path; it disables the visibility toggle while the field is empty.
     */
    private static void togglePasswordVisibility(PasswordDialogBinding binding, Editable editable) {
        binding.passwordInputLayout.setPasswordVisibilityToggleEnabled(editable.length() > 0);
    }

    /**
     * Forwards only afterTextChanged. Each call adds another watcher, so on the biometric path the
     * field has two.
     */
    private void addPasswordWatcher(EditText editText, final TextChangeListener listener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                listener.afterTextChanged(editable);
            }
        });
    }
}
