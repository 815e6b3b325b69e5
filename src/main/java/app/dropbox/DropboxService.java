/*
 * Stores call recordings and their metadata in Dropbox and reads them back, implementing
 * RecordingAccount over a DbxClientV2 obtained from RecorderClient. Auth state lives in the
 * default SharedPreferences, and loadSession or storeSession builds the client that every remote
 * operation dereferences. Each remote operation first calls checkExpiration, then makes its
 * Dropbox calls, and only on success calls persistExpiredCredential to write back the credential
 * RecorderClient now holds. Dropbox errors are wrapped in CloudException. Metadata is kept both as
 * one combined saved.meta list in the metadata directory and as one file per recording; listFiles
 * reads the list first and falls back to the per-recording files.
 */
package app.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cloud.CloudBackup;
import cloud.RecordingAccount;
import cloud.CloudException;
import cloud.CloudUtils;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.CallDatabase;
import com.dropbox.core.android.Auth;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.HttpRequestor;

import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.dropbox.core.json.JsonReadException;

import com.dropbox.core.oauth.DbxCredential;

import org.json.JSONException;

import org.json.simple.parser.ParseException;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Dropbox-backed RecordingAccount supporting two auth paths chosen by useNewSdk(): a refreshable
 * DbxCredential stored as text under "dropbox-credential", or a plain OAuth2 token under
 * "dropbox_auth_key". Every remote call needs client to be set by loadSession, storeSession or
 * tryLink first; until then client is null.
 */
public class DropboxService implements RecordingAccount {
    private Context context;
    /**
     * Default SharedPreferences, the same store that several methods also look up locally.
     */
    private SharedPreferences prefs;
    /**
     * Stays null until a session is loaded, and remote methods call it without a null check, so
     * they must run after loadSession or storeSession has set it.
     */
    private DbxClientV2 client;
    private CallDatabase recordingStore;
    /**
     * Serializes a single RecordingEntry to its own meta file in syncFile, and decodes those files
     * in the listFiles fallback.
     */
    private RecordingSerializer metaCodec;
    /**
     * Legacy OAuth2 token, holding the last value read from the preferences or from Auth.
     */
    private String authKey;
    /**
     * Set by checkExpiration at the start of each remote operation and consumed by
     * persistExpiredCredential at its successful end.
     */
    private boolean credentialExpired = false;
    /**
     * Reads and writes the combined recording list stored as saved.meta.
     */
    private CloudBackup metaListCodec;

    public DropboxService(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        metaCodec = new RecordingSerializer(context);
        metaListCodec = new CloudBackup(context);
        recordingStore = new CallDatabase(context);
        // httpRequestor is static and shared by all instances, so only the first instance picks it
        // from the "cloud.dropbox.server" setting and later ones reuse it.
        if (RecorderClient.httpRequestor == null) {
            RecorderClient.httpRequestor = (HttpRequestor) CloudUtils.serverFromSetting(context, "cloud.dropbox.server");
        }
    }

    // Stores the refreshed credential once an expiring one was detected
    private void persistExpiredCredential() {
        // Runs only after the operation succeeded, so the credential that RecorderClient now holds
        // (possibly refreshed during the call) replaces the stored one. On any exception path this
        // is skipped and the flag stays set until the next checkExpiration resets it.
        if (useNewSdk() && credentialExpired) {
            DbxCredential credential = RecorderClient.getConfig();
            if (credential != null) {
                Log.d(
                        "DropboxService",
                        String.format(
                                "==== Update Cred ====\n" + "Expr: %s\n" + "about to expire" + ":%s",
                                new Date(credential.getExpiresAt()),
                                credential.aboutToExpire()
                        )
                );
                // The text form written here is what getCredential parses back with
                // DbxCredential.Reader.readFully.
                prefs.edit().putString("dropbox-credential", credential.toString()).apply();
            }
            // Cleared even when RecorderClient returned no credential, so a missing credential is not
            // retried until checkExpiration sees it expiring again.
            credentialExpired = false;
        }
    }

    /**
     * Serializes the whole list into memory, makes sure the metadata folder exists, then uploads
     * the bytes as saved.meta.
     */
    private void writeMetadataFile(List<RecordingEntry> recordings) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        metaListCodec.writeList(os, null, recordings);
        os.close();

        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        // Write to canonical location
        String metaPath = RecordingEntry.getMetadataDir() + "/saved.meta";
        // createFolder treats an existing folder as success, so this is harmless on every save
        // after the first.
        createFolder(String.format(RecordingEntry.getMetadataDir()));

        // OVERWRITE makes each save replace the previous saved.meta instead of conflicting with
        // it.
        FileMetadata result =
                client.files().uploadBuilder(metaPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(is);
    }

    private void checkExpiration() {
        // Reset first, so a flag left set by an earlier failed operation is not carried into this
        // one.
        credentialExpired = false;
        if (useNewSdk()) {
            // With no stored credential (not linked yet) there is nothing to check.
            DbxCredential credential = getStoredCredential();

            // The assignment inside the condition gives the flag the result of aboutToExpire only
            // when a credential exists; otherwise it stays false.
            if (credential != null && (credentialExpired = credential.aboutToExpire())) {
                Log.d(
                        "DropboxService",
                        String.format(
                                "==== Expired Cred ====\n" + "Expr: %s\n" + "about to expire" + ":%s",
                                new Date(credential.getExpiresAt()),
                                credential.aboutToExpire()
                        )
                );
            }
        }
    }

    /**
     * Removes the directory only when listing it returns no entries, so a folder that still holds
     * other recordings is kept.
     */
    private void deleteEmptyFolder(String dirPath) throws DbxException {
        if (client.files().listFolder(dirPath).getEntries().size() == 0) {
            client.files().delete(dirPath);
        }
    }

    // Loads the stored credential, or the legacy auth key, from the preferences.
    private String loadCredentialString() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // New-SDK path: the stored string wins; otherwise the credential from a just-finished Auth
        // flow is persisted and returned, and the result is null when neither exists.
        if (useNewSdk()) {
            String credentialString = prefs.getString("dropbox-credential", null);
            if (credentialString == null) {
                DbxCredential credential = Auth.getDbxCredential();
                if (credential == null) {
                    return null;
                }
                prefs.edit().putString("dropbox-credential", credential.toString()).apply();
                return credential.toString();
            } else {
                return credentialString;
            }
        } else {
            // Legacy path: a found key is written back with "dropbox_auth_secret" cleared, which
            // is the state isAuthenticated accepts.
            authKey = prefs.getString("dropbox_auth_key", null);
            if (authKey != null) {
                prefs.edit().putString("dropbox_auth_key", authKey).putString("dropbox_auth_secret", null).commit();
            }
            return authKey;
        }
    }

    /**
     * With obtain false only the stored credential is read; with obtain true a missing one is
     * taken from the Auth result and persisted. The legacy mode always yields null.
     */
    private DbxCredential getCredential(boolean obtain) {
        if (useNewSdk()) {
            String credentialString = prefs.getString("dropbox-credential", null);
            if (credentialString != null) {
                try {
                    return DbxCredential.Reader.readFully(credentialString);
                } catch (JsonReadException e) {
                    // An unparsable stored string throws instead of returning null, so callers
                    // such as isAuthenticated pass this exception on.
                    throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
                }
            }
            if (obtain) {
                DbxCredential credential = Auth.getDbxCredential();
                if (credential != null) {
                    prefs.edit().putString("dropbox-credential", credential.toString()).apply();
                }
                return credential;
            }
        }
        return null;
    }

    /**
     * Downloads saved.meta completely into memory, then decodes the recording list from that
     * buffer.
     */
    private List<RecordingEntry> readMetadataFile()
            throws IOException, JSONException, ParseException, DbxException {
        Log.d("DropboxService", "Reading metadata file");
        List<RecordingEntry> recordings;

        String metaPath = RecordingEntry.getMetadataDir() + "/saved.meta";

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileMetadata metadata = client.files().download(metaPath).download(os);
        os.close();

        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        // Any failure here (missing saved.meta, bad JSON, network) makes listFiles fall back to
        // reading per-recording meta files.
        recordings = metaListCodec.readList(is).getRecordings();
        return recordings;
    }

    @Override
    public void delete(RecordingEntry recording) throws CloudException {
        // Delete runs in three steps: the audio file, then its meta file, then the parent folder
        // if it is now empty. A "not found" result at any step counts as already done, so a
        // repeated delete succeeds.
        checkExpiration();
        try {
            client.files().delete(recording.getRelativePath());
        } catch (DeleteErrorException e) {
            if (e.errorValue.getPathLookupValue().isNotFound()) {
                Log.i("DropboxService", "Already deleted.");
            } else {
                throw new CloudException(e);
            }
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        }

        // The label holds the meta path that syncFile stores after uploading; an empty label means
        // there is no meta file to remove.
        if (!recording.getLabel().isEmpty()) {
            try {
                client.files().delete(recording.getLabel());
            } catch (InvalidAccessTokenException e) {
                logInvalidToken();
                throw new CloudException(e);
            } catch (DeleteErrorException e) {
                if (e.errorValue.getPathLookupValue().isNotFound()) {
                    Log.i("DropboxService", "Already deleted.");
                } else {
                    throw new CloudException(e);
                }
            } catch (DbxException e) {
                throw new CloudException(e);
            }
        } else {
            Log.e("DropboxService", "Ignore invalid cloud meta path");
        }

        try {
            // Runs after both file deletes, so the folder is empty exactly when this recording was
            // the last thing in it.
            deleteEmptyFolder(recording.getParentDir());
        } catch (DeleteErrorException e) {
            if (e.errorValue.getPathLookupValue().isNotFound()) {
                Log.i("DropboxService", "Already deleted.");
            } else {
                throw new CloudException(e);
            }
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        }

        persistExpiredCredential();
    }


    @Override
    public void download(
            RecordingEntry recording, File file, boolean updateStatus, ProgressDialog pDialog
    ) throws CloudException, FileNotFoundException {
        // The parent directories and the output stream are created before the try, so a
        // FileNotFoundException here reaches the caller unwrapped, as the signature declares.
        File dst_parent = file.getParentFile();
        if (!dst_parent.exists()) {
            dst_parent.mkdirs();
        }
        FileOutputStream outputStream = new FileOutputStream(file);

        try {
            // Download the file.
            checkExpiration();

            FileMetadata result = client.files().downloadBuilder(recording.getRelativePath()).download(outputStream);
            Log.i(
                    "AutoCallRecorderLog",
                    "The file's rev is: " + result.getRev()
            );
            // Advances the status and saves it to the local CallDatabase; openWritable and close
            // bracket the single update.
            if (updateStatus) {
                recording.advanceStatus(true);
                recordingStore.openWritable();
                recordingStore.updateCloud(recording);
                recordingStore.close();
            }
            persistExpiredCredential();
        } catch (InvalidAccessTokenException e) {
            // Unlike the other operations, a rejected token here sets the require-login flag,
            // which keeps isAvailable true while re-login is pending.
            RecordSettings.setCloudRequireLogin(context, true);
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e("DropboxService", "Failed to close downloaded file", e);
            }
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }
    }

    @Override
    public int getCloudType() {
        // Dropbox
        return 0;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void ensureInitialized() {
        // Uses the non-enabled branch of loadSession, with RecorderClient.init or initWithConfig.
        loadSession(false);
    }

    @Override
    public boolean tryLink() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (useNewSdk()) {
            // The new-SDK branch only obtains and persists the credential after the Auth flow; it
            // does not set client.
            return (getCredential(true) != null);
        } else {
            // Load the auth key from the preferences
            authKey = prefs.getString("dropbox_auth_key", null);
            // The token returned by the Auth flow replaces the value just read from the
            // preferences, so a null result here reports no link even if a key was stored.
            authKey = Auth.getOAuth2Token();
            if (authKey != null) {
                prefs.edit().putString("dropbox_auth_key", authKey)
                     .putString("dropbox_auth_secret", null).commit();
                // With the token stored, the enabled session path initializes RecorderClient and
                // sets client.
                loadSession(true);
                return true;
            }
            return false;
        }
    }

    @Override
    public void upload(RecordingEntry recording, Object activity) throws CloudException {
        try {
            checkExpiration();
            // Upload the file
            File t_file = new File(AppSettings.resolveStoragePath(recording.getFilePath()));
            FileInputStream fis = new FileInputStream(t_file);
            String path = recording.getShortPath();

            // The lowercased path Dropbox returns becomes the relative path that delete and
            // download later use.
            recording.setRelativePath(client.files().uploadBuilder(path).uploadAndFinish(fis).getPathLower());
            persistExpiredCredential();
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (FileNotFoundException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void startAuthentication() {
        // Clears the require-login flag before the flow starts; tryLink collects the result
        // afterwards through Auth.getDbxCredential or Auth.getOAuth2Token.
        RecordSettings.setCloudRequireLogin(context, false);
        if (useNewSdk()) {
            Log.d("DropboxService", "Using SL Tokens");
            // The new-SDK flow uses PKCE with the config supplied by RecorderClient.createConfig.
            Auth.startOAuth2PKCE(
                    context, "YOUR_DROPBOX_APP_KEY", RecorderClient.createConfig()
            );
        } else {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        }
    }

    @Override
    public boolean isAuthenticated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (useNewSdk()) {
            // A corrupted stored credential makes this throw IllegalStateException from
            // getCredential rather than return false.
            return (getStoredCredential() != null);
        } else {
            String secret = prefs.getString("dropbox_auth_secret", null);
            String key = prefs.getString("dropbox_auth_key", null);
            this.authKey = key;

            // Legacy rule: authenticated only when the key is non-empty and the secret is absent
            // or empty. A stored key with a non-empty secret returns false. The key is also cached
            // in authKey.
            return (key != null && key.length() > 0 && (secret == null || secret.length() == 0));
        }
    }

    @Override
    public void syncFile(RecordingEntry recording) throws CloudException {
        try {
            checkExpiration();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            metaCodec.serialize(recording, os);
            os.close();

            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
            // Upload the file
            String metaPath = recording.getMetadataPath();
            // The folder created is the shared meta directory, so getMetadataPath is expected to
            // lie inside it.
            createFolder(String.format(RecordingEntry.getMetadataDir()));
            FileMetadata result =
                    client.files().uploadBuilder(metaPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(is);
            // Done uploading
            // Mark as uploaded
            recording.setLabel(metaPath);

            // The status is advanced only while the local audio file still exists; the toggle and
            // retreat updates always run.
            if (new File(AppSettings.resolveStoragePath(recording.getFilePath())).exists()) {
                recording.advanceStatus(true);
            }
            recording.toggleStatus(true);
            recording.retreatStatus(false);
            persistExpiredCredential();
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (FileNotFoundException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    @Override
    public List<RecordingEntry> listFiles() throws CloudException {
        List<RecordingEntry> recordings = new ArrayList<>();

        checkExpiration();

        try {
            // The fast path reads every recording from the single saved.meta file.
            recordings = readMetadataFile();
            persistExpiredCredential();
        } catch (InvalidAccessTokenException e) {
            Log.e(
                    "DropboxService",
                    "DbxException",
                    e
            );
            logInvalidToken();
            throw new CloudException(e);
        } catch (Exception e) {
            Log.e(
                    "DropboxService",
                    "Ignore new serialization",
                    e
            );
            try {
                Log.d("DropboxService", "Reading metadata directory");
                // Creating the folder first means listFolder does not fail on an account where no
                // metadata has been written yet.
                createFolder(String.format(RecordingEntry.getMetadataDir()));

                ListFolderResult listing = client.files().listFolder(RecordingEntry.getMetadataDir());
                int current = 0;
                // Pages through the listing with the cursor until getHasMore is false; current
                // restarts at 0 on each page, so the progress log counts within one page.
                do {
                    List<Metadata> children = listing.getEntries();
                    int total = children.size();
                    Log.d("DropboxService", String.format("%d matches", total));
                    current = 0;
                    for (Metadata child : children) {
                        String metapath = child.getPathLower();
                        current++;
                        Log.d("DropboxService", String.format("Reading file %s (%d/%d)", metapath, current, total));

                        // The download is buffered in memory and then read back on the same
                        // thread.
                        ByteArrayOutputStream pos = new ByteArrayOutputStream();

                        FileMetadata metadata =
                                client.files().download(child.getPathLower()).download(pos);
                        // Give meta directly from the cloud
                        pos.close();
                        ByteArrayInputStream pis = new ByteArrayInputStream(pos.toByteArray());

                        HashMap<String, Object> supplementalMeta = new HashMap<>();
                        supplementalMeta.put("metapath", metapath);
                        // The file's lowercased path and the downloaded meta file's size go to
                        // deserialize as extra values alongside the file contents.
                        supplementalMeta.put("size", metadata.getSize());

                        RecordingEntry recording = metaCodec.deserialize(pis, supplementalMeta);
                        try {
                            pis.close();
                        } catch (IOException ignored) {
                            Log.e(
                                    "DropboxService",
                                    "Failed to close file input stream"
                            );
                        }
                        recordings.add(recording);
                    }

                    if (listing.getHasMore()) {
                        Log.d("DropboxService", "More matches");
                        listing = client.files().listFolderContinue(listing.getCursor());
                    } else {
                        break;
                    }
                } while (true);
                // The credential is persisted only after every page has been read and decoded.
                persistExpiredCredential();
                Log.d("DropboxService", "list() Done");
            } catch (DbxException ex) {
                Log.e(
                        "DropboxService",
                        "DbxException",
                        ex
                );
                throw new CloudException(ex);
            } catch (IOException ex) {
                Log.e(
                        "DropboxService",
                        "IOException",
                        ex
                );
                throw new CloudException(ex);
            } catch (ParseException ex) {
                Log.e("DropboxService", "ParseException", ex);
                throw new CloudException(ex);
            } catch (JSONException ex) {
                Log.e("DropboxService", "JSONException", ex);
                throw new CloudException(ex);
            }
        }
        return recordings;
    }

    @Override
    public void saveMetadata(List<RecordingEntry> recordings)
            throws CloudException {
        try {
            checkExpiration();
            // Writes the combined list first; entries are marked only after that upload has
            // succeeded.
            writeMetadataFile(recordings);
            for (RecordingEntry recording : recordings) {
                // Same status update as syncFile, except that retreatStatus is not called.
                if (new File(AppSettings.resolveStoragePath(recording.getFilePath())).exists()) {
                    recording.advanceStatus(true);
                }
                recording.toggleStatus(true);
            }
            persistExpiredCredential();
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
            throw new CloudException(e);
        } catch (DbxException e) {
            throw new CloudException(e);
        } catch (FileNotFoundException e) {
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void signOut() {
        // Clears the in-memory session, the static RecorderClient state and both stored auth
        // entries; commit writes synchronously, so an isAuthenticated call made afterwards sees
        // the removal.
        authKey = null;
        client = null;
        RecorderClient.clear();
        RecordSettings.setCloudRequireLogin(context, false);
        prefs.edit()
             .remove("dropbox_auth_key")
             .remove("dropbox-credential")
             .commit();
    }

    /**
     * A conflict means the folder already exists and is ignored, while other create errors are
     * rethrown. An invalid token is only logged here and not rethrown.
     */
    public void createFolder(String dirname) throws DbxException {
        try {
            client.files().createFolder(dirname);
        } catch (InvalidAccessTokenException e) {
            logInvalidToken();
        } catch (CreateFolderErrorException e) {
            if (e.errorValue.getPathValue().isConflict()) {
                Log.d(
                        "DropboxService",
                        "Folder already exists"
                );
            } else {
                throw e;
            }
        }
    }

    /**
     * The enable flag chooses storeConfig or initNamed over initWithConfig or init. A missing
     * credential or empty key leaves client unchanged.
     */
    public void loadSession(boolean enable) {
        if (useNewSdk()) {
            DbxCredential credential = getCredential(false);
            if (credential != null) {
                storeSession(credential, enable);
            }
        } else {
            authKey = loadCredentialString();
            if (authKey != null && authKey.length() > 0) {
                if (enable) {
                    RecorderClient.initNamed(authKey);
                } else {
                    RecorderClient.init(authKey);
                }
                try {
                    client = RecorderClient.getClient();
                } catch (IllegalStateException e) {
                    Log.i("DropboxService", "Not initialized");
                }
            }
        }
    }

    public void storeSession(DbxCredential credential, boolean enable) {
        // A null credential leaves both RecorderClient and client untouched.
        if (credential != null) {
            if (enable) {
                RecorderClient.storeConfig(credential);
            } else {
                RecorderClient.initWithConfig(credential);
            }
            client = RecorderClient.getClient();
        }
    }

    private DbxCredential getStoredCredential() {
        return getCredential(false);
    }

    @Override
    public boolean isLoginRequired() {
        return RecordSettings.isCloudRequireLogin(context);
    }

    @Override
    public boolean isAvailable() {
        // Counts as available when authenticated, or when the require-login flag is set after a
        // rejected token.
        return isAuthenticated() || isLoginRequired();
    }

    @Override
    public void onCleanup() {
    }

    private boolean useNewSdk() {
        // Every auth branch in this class depends on this setting: false selects the stored
        // DbxCredential path, true selects the legacy token path.
        return !RecordSettings.isDropboxLegacyAuth(context);
    }

    public void logInvalidToken() {
        Log.d("DropboxService", "INVALID TOKEN");
    }
}
