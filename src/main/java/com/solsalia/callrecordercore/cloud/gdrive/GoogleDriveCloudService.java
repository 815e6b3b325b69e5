package com.solsalia.callrecordercore.cloud.gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import b5.b_2;

import cloud.AuthCallback;
import cloud.CloudException;
import cloud.MetadataSerializer;
import cloud.RecordingAccount;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.BoostVolumeHelper;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingsManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import metadata.MetadataConverter;

import org.json.JSONException;

import s4.g_2;
import s4.z_2;

import y4.n_2;

/**
 * Google Drive implementation of RecordingAccount. Folder ids, the config file id, the account
 * name and the service are static, so they are shared by every instance and persist in default
 * SharedPreferences.
 */
public class GoogleDriveCloudService implements RecordingAccount {
    private MetadataSerializer serializer;
    private MetadataConverter converter;
    private static n4.a_2 credential;
    private static a5.a_2 service;
    private List<String> SCOPES;
    private static String accountName;
    private static String appDirId;
    private static String metadataDirId;
    private static String configFileId;
    private Context context;
    private RecordingsManager database;
    private Object lock = new Object();
    public static Boolean authenticated;

    public GoogleDriveCloudService(Context context) {
        this.context = context;
        SCOPES = new ArrayList<String>();
        SCOPES.add("https://www.googleapis.com/auth/drive.file");
        SCOPES.add("email");
        SCOPES.add("https://www.googleapis.com/auth/drive.appdata");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Every construction reloads the shared static authenticated flag and account name from
        // preferences, overwriting any value already held in memory.
        authenticated = prefs.getBoolean("gdrive-authenticated", false);
        accountName = prefs.getString("gdrive-account-name", null);
        this.context = context;
        converter = new MetadataConverter(context);
        serializer = new MetadataSerializer(this.context, 0);
        database = new RecordingsManager(context);
    }

    private String getAccountName() {
        if (accountName == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            accountName = prefs.getString("gdrive-account-name", null);
        }
        return accountName;
    }

    /**
     * Returns null if the metadata folder has never been created or saved; callers compare against
     * it, so a null here means no parent is skipped.
     */
    private String getMetadataDirId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (metadataDirId == null) {
            metadataDirId = prefs.getString("gdrive-dirs-metadata", null);
        }
        return metadataDirId;
    }

    private String getAppDirId() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (appDirId == null) {
            appDirId = prefs.getString("gdrive-dirs-app", null);
        }
        // A missing app directory id is recovered by finding or creating the folder on Drive,
        // which also stores both folder ids.
        if (appDirId == null) {
            Log.e("DriveCloudService", "GDrive application direcory is null");
            createAppDir();
        }
        return appDirId;
    }

    private String getConfigFileId() throws IOException {
        if (configFileId == null) {
            // The id is looked up on Drive only when not cached, and it is persisted only when a
            // file was found, so a miss is repeated on every call.
            configFileId = findMetadataFile();
            if (configFileId != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("gdrive-file-config", configFileId);
                editor.commit();
            }
        }

        return configFileId;
    }


    private a5.a_2 createDriveService() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        Account account = null;
        // The credential is rebuilt on each call. The signed-in account is preferred, with the
        // stored account name as a fallback; null is returned when neither is available.
        credential = n4.a_2.e(
                this.context.getApplicationContext(), SCOPES);
        if (signInAccount != null) {
            account = signInAccount.getAccount();
        }
        if (account != null) {
            credential.c(account);
        } else {
            String accountName = getAccountName();
            if (accountName != null && accountName.length() > 0) {
                credential.d(accountName);
            } else {
                return null;
            }
        }
        a5.a_2 service = new a5.a_2.a_3(
                k4.a_2.a(), x4.a_2.j(), credential)
                .i("Call Recorder")
                .h();
        return service;
    }

    private b5.a_2 downloadFile(String fileId, OutputStream os)
            throws IOException {
        // Fetching the metadata and then the content takes two requests; the content is fully
        // buffered in memory by openFileStream before it is copied to os.
        b5.a_2 metadata = service.m().c(fileId).i();
        InputStream is = this.openFileStream(metadata);
        n_2.b(is, os);

        return metadata;
    }

    private HashMap<String, String> toStringMap(Map<String, Object> properties) {
        HashMap<String, String> map = new HashMap<String, String>();
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            // A null property value would throw a NullPointerException here, because every value
            // is converted with toString.
            map.put(key, properties.get(key).toString());
        }
        return map;
    }

    private List<RecordingEntry> readMetadata() throws IOException, JSONException {
        Log.d("GDriveCloudService", "Reading metadata file");
        String configFileId = getConfigFileId();
        if (configFileId == null) {
            Log.e("GDriveCloudService", "Config file not found");
            throw new FileNotFoundException("config.json");
        }
        b5.a_2 metaFile = service.m().c(configFileId).i();
        InputStream is = this.openFileStream(metaFile);
        MetadataSerializer.Contents cntnts = serializer.read(is);
        // The metadata file is rejected if it was written for a different app folder, for example
        // after that folder was recreated. The caller then falls back to a full listing.
        if (!getAppDirId().equals(cntnts.getAppDirId())) {
            throw new FileNotFoundException("App dir mismatch");
        }
        return cntnts.getEntries();
    }

    /**
     * Drops the cloud session: marks the service as unauthenticated, requests a new login and
     * clears the cloud columns in the local recordings database.
     */
    private void clearLocalState() {
        setAuthenticated(false);
        BoostVolumeHelper.setCloudLoginRequired(context, true);

        RecordingsManager db = new RecordingsManager(context);
        try {
            db.open();
            db.clearCloudData();
        } finally {
            db.close();
        }
    }

    private void saveAccountName(String accountName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putString("gdrive-account-name", accountName);
        editor.commit();
    }

    /**
     * A null id clears both the cache and the stored preference; signOut relies on this.
     */
    private void saveConfigFileId(String metaId) {
        GoogleDriveCloudService.configFileId = metaId;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("gdrive-file-config", GoogleDriveCloudService.configFileId);
        editor.commit();
    }

    private void saveDirIds(String appId, String metaId) {
        GoogleDriveCloudService.appDirId = appId;
        GoogleDriveCloudService.metadataDirId = metaId;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("gdrive-dirs-app", GoogleDriveCloudService.appDirId);
        editor.putString("gdrive-dirs-metadata", GoogleDriveCloudService.metadataDirId);
        editor.commit();
    }

    private void trashFile(String fileId) throws IOException {
        b5.a_2 metaInfo = new b5.a_2();
        // Moves the file to the Drive trash rather than deleting it permanently.
        metaInfo.y(true);
        service.m().e(fileId, metaInfo).i();
    }

    private void updateFile(RecordingEntry rec) throws IOException {
        String cloudPath = rec.getRelativePath();
        Map<String, Object> properties = converter.toProperties(rec);
        String uuid = rec.getKey();
        b5.a_2 metadata = new b5.a_2();
        metadata.u(rec.getFileName());
        metadata.s(uuid);
        // Properties are written to the entry's label id before the main update, which targets the
        // relative path. When the two ids are the same, the same file is updated twice.
        if (!properties.isEmpty()) {
            metadata.x(toStringMap(properties));
            service.m().e(rec.getLabel(), metadata).i();
        }

        b5.a_2 update = service.m().e(cloudPath, metadata).i();
        // The label is refreshed from the update response, so it follows whatever file id Drive
        // returns.
        rec.setLabel(update.n());
    }

    private void writeMetadata(List<RecordingEntry> list) throws IOException {
        ByteArrayOutputStream sWriter = new ByteArrayOutputStream();
        serializer.write(sWriter, getAppDirId(), list);
        sWriter.close();

        InputStream stream = new ByteArrayInputStream(sWriter.toByteArray());
        String metaId = getConfigFileId();
        b5.a_2 metadata = new b5.a_2();
        metadata.u("metadata.json");
        // A new metadata file is placed in appDataFolder; an existing one is updated in place by
        // id.
        if (metaId == null) {
            metadata.w(Collections.singletonList("appDataFolder"));
        }

        z_2 mediaContent = new z_2(null, stream);

        if (metaId == null) {
            service.m().b(metadata, mediaContent).D("id").i();
            // The id is read from the request metadata object rather than the response, so it only
            // holds a value if the create call fills it in.
            saveConfigFileId(metadata.n());
        } else {
            service.m().f(metaId, metadata, mediaContent).i();
        }
    }

    private void createAppDir() throws IOException {
        String appDirId = createRootFolder("Auto Call Recorder");
        String metaDirId = findOrCreateFolder("All", appDirId);
        saveDirIds(appDirId, metaDirId);
    }

    // Escapes a value for use inside a single-quoted Drive query literal
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped before quotes. Reversing the order would double the backslash
        // added for each quote; for example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String findOrCreateFolder(String name, String parentId) throws IOException {
        // Serialized per instance so that two calls on the same object do not both miss the folder
        // and create duplicates. Separate instances are not covered.
        synchronized (lock) {
            String query = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(name) + "'";
            if (parentId != null) {
                // parentId is inserted without escaping, so it must be a Drive id rather than user
                // text.
                query += " and '" + parentId + "' in parents";
            }
            b_2 folders = service.m().d()
                    .G(query)
                    .H("drive")
                    .i();
            if (folders != null && !folders.m().isEmpty()) {
                // When several folders share the name, the first one returned is used.
                return folders.m().get(0).n();
            } else {
                b5.a_2 fileMetadata = new b5.a_2();
                fileMetadata.u(name);
                fileMetadata.s("Audio Recordings");
                fileMetadata.t("application/vnd.google-apps.folder");
                if (parentId != null) {
                    fileMetadata.w(Arrays.asList(parentId));
                }

                String id = service.m()
                        .a(fileMetadata)
                        .i().n();

                return id;
            }
        }
    }

    private String createRootFolder(String name) throws IOException {
        return findOrCreateFolder(name, null);
    }

    private void deleteFolderIfEmpty(String folderId, String cloudPath) throws IOException {
        b_2 emptyFolders = service.m().d()
                .G("'" + folderId + "' in parents")
                .i();

        // This checks whether the listing object itself is empty, not only its files list, and
        // parents are not filtered by trashed status. A 404 on trashing means the folder is
        // already gone, which is fine.
        if (emptyFolders.isEmpty()) {
            try {
                trashFile(folderId);
            } catch (o4.b_2 gjrx) {
                if (gjrx.b() != 404) {
                    throw gjrx;
                }
            }
        }
    }

    public GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
    }

    n4.a_2 createCredential() {
        credential = n4.a_2.e(
                this.context.getApplicationContext(), SCOPES);
        return credential;
    }

    private void initDriveService() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
        // The Drive service is rebuilt only when the drive.file scope has been granted; otherwise
        // the existing static service is kept.
        if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/drive.file"))) {
            signInAccount = GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
            credential = n4.a_2.e(
                    this.context.getApplicationContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.c(signInAccount.getAccount());
            service =
                    new a5.a_2.a_3(
                            new u4.e_2(), x4.a_2.j(), credential)
                            .i("Call Recorder")
                            .h();
        }
    }

    /**
     * Searches appDataFolder for metadata.json and takes the first match; duplicates are logged
     * but not cleaned up.
     */
    private String findMetadataFile() throws IOException {
        b_2 configs = service.m().d()
                .G("name = 'metadata.json' and trashed=false")
                .H("appDataFolder")
                .D("nextPageToken, files(id, name)")
                .E(10)
                .i();
        if (configs.m().size() > 1) {
            Log.e("GDriveCloudService", "more than one meta file found");
        }
        if (!configs.m().isEmpty()) {
            return configs.m().get(0).n();
        }

        return null;
    }

    private String findAudioFile(RecordingEntry rec, String parentId) throws IOException {

        // Matching uses the base name and MIME type within the given parent; the first match wins.
        String query = "mimeType='" + escapeQueryValue(rec.getMimeType()) + "' and trashed=false and name='" + escapeQueryValue(rec.getBaseName()) + "'";
        if (parentId != null) {
            query += " and '" + parentId + "' in parents";
        }
        b_2 result = service.m().d()
                .G(query)
                .i();
        if (result != null && !result.m().isEmpty()) {
            return result.m().get(0).n();
        }

        return null;
    }

    @Override
    public void delete(RecordingEntry rec)
            throws CloudException {
        // Parent folders are collected before trashing so that any now-empty ones can be trashed
        // afterwards. The metadata folder is never removed.
        List<String> possiblyEmptyFolders = new ArrayList<String>();

        try {
            Log.i("GDriveCloudService", "Get file info");
            b5.a_2 fileInfo = this.service.m()
                    .c(rec.getRelativePath())
                    .i();
            List<String> parents = fileInfo.p();
            if (parents != null)
                for (String parent : parents) {
                    if (!parent.equals(this.getMetadataDirId()))
                        possiblyEmptyFolders.add(parent);
                }
            Log.i("GDriveCloudService", String.format("Delete file %s", rec.getFilePath()));
            this.trashFile(rec.getRelativePath());
        } catch (o4.b_2 gjrx) {
            if (gjrx.b() != 404) {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(gjrx);
            } else {
                Log.e("DriveCloudService", String.format("Delete: Audio file not found (cloudPath='%s')", rec.getRelativePath()));
            }
        } catch (n4.d_2 e) {
            // An n4.d_2 error marks the cloud account as needing login before it is rethrown.
            // Every public operation here does the same.
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(io);
        } catch (Exception ex) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(ex);
        }

        try {
            for (String parentId : possiblyEmptyFolders) {
                if (!parentId.equals(this.getMetadataDirId()))
                    this.deleteFolderIfEmpty(parentId, rec.getRelativePath());
            }
        } catch (o4.b_2 gjrx) {
            if (gjrx.b() != 404) {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(gjrx);
            } else {
                Log.i("DriveCloudService", "Delete: Folder not found");
            }
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(io);
        } catch (Exception ex) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(ex);
        }

    }

    @Override
    public void download(RecordingEntry rec, File file, boolean updateStatus, ProgressDialog dialog)
            throws CloudException,
            FileNotFoundException {
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {

            // If the download throws, fos is never closed in this method, and a partial file may
            // be left at the target path.
            this.downloadFile(rec.getRelativePath(), fos);
            if (updateStatus) {
                rec.advanceStatus(true);
                this.database.open();
                this.database.updateRecording(rec);
                // close is skipped if updateRecording throws.
                this.database.close();
            }
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (IllegalArgumentException e) {
            throw new CloudException(e);
        } finally {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void upload(RecordingEntry rec,
                       Object owningActivity)
            throws CloudException {

        try {
            b5.a_2 metadata;
            String parent = this.findOrCreateFolder(rec.getParentName(), this.getAppDirId());
            String foundFileId = this.findAudioFile(rec, parent);

            java.io.File fileContent = new java.io.File(AppSettings.resolveFilePath(rec.getFilePath()));
            metadata = new b5.a_2();
            metadata.u(rec.getFileName());
            metadata.s(rec.getKey());
            metadata.t(rec.getMimeType());

            ArrayList<String> parents = new ArrayList<String>();
            parents.add(parent);
            metadata.w(parents);

            g_2 v4Content = new g_2(rec.getMimeType(), fileContent);

            List<String> scopes = new ArrayList<>();
            Map<String, Object> properties = converter.toProperties(rec);

            metadata.x(toStringMap(properties));

            // If a file with the same name already exists in the target folder, it is reused and
            // no upload happens; its contents and properties are not refreshed and the status is
            // left unchanged.
            if (foundFileId != null && foundFileId.length() > 0) {
                rec.setRelativePath(foundFileId);
            } else {
                // After a new upload, both the relative path and the label point to the new Drive
                // file id.
                b5.a_2 f = service.m().b(metadata, v4Content).i();

                rec.setRelativePath(f.n());
                rec.setLabel(f.n());
                rec.toggleStatus(true);
                rec.retreatStatus(false);
            }

        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            Log.e("GDriveCloudService", "UserRecoverableAuthIOException: ", e);
            throw new CloudException(e);
        } catch (IOException io) {
            Log.e("GDriveCloudService", "IOException: ", io);
            throw new CloudException(io);
        } catch (Exception ex) {
            Log.e("GDriveCloudService", "Unepected Exception: ", ex);
            throw new CloudException(ex);
        }
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public synchronized void ensureInitialized() {
        // Initialization only happens for an authenticated account that does not need a new login.
        // Missing folder ids are read from preferences, and a missing service or app folder clears
        // the local cloud state.
        if (this.isAuthenticated() && !this.isLoginRequired()) {
            if (service == null) {
                service = this.createDriveService();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if (appDirId == null) {
                appDirId = prefs.getString("gdrive-dirs-app", null);
            }
            if (metadataDirId == null) {
                metadataDirId = prefs.getString("gdrive-dirs-metadata", null);
            }
            if (configFileId == null) {
                configFileId = prefs.getString("gdrive-file-config", null);
            }

            if (service == null ||
                    appDirId == null) {
                this.clearLocalState();
            }
        }
    }

    @Override
    public void startAuthentication() {
        Intent authActivityIntent = new Intent(this.context, GoogleAccountSelectActivity.class);
        ((Activity) this.context).startActivityForResult(authActivityIntent, 0);
    }

    @Override
    public boolean isAuthenticated() {
        // A false value is re-read from preferences every time, so another instance that sets the
        // flag to true is picked up. A true value stays cached.
        if (authenticated == null || !authenticated) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            authenticated = prefs.getBoolean("gdrive-authenticated", false);
        }
        return authenticated;
    }

    @Override
    public void syncFile(final RecordingEntry rec) throws CloudException {
        try {
            // createAppDir runs on every sync; it finds the existing folders and re-saves their
            // ids, or creates them if missing.
            this.createAppDir();
            int retries = 2;
            boolean tryAgain = true;
            // A missing cloud file (404) resets the stored reference and the update is tried once more
            while (tryAgain && retries-- > 0) {
                tryAgain = false;
                try {
                    this.updateFile(rec);
                } catch (o4.b_2 gjrx) {
                    if (gjrx.b() != 404) {
                        throw new CloudException(gjrx);
                    } else {
                        rec.setRelativePath("");
                        this.database.open();
                        this.database.updateRecording(rec);
                        this.database.close();
                        if (retries < 1) {
                            throw new CloudException(gjrx);
                        }
                        tryAgain = true;
                    }
                }
            }
            java.io.File file = new java.io.File(rec.getFilePath());
            if (file.exists()) {
                rec.advanceStatus(true);
            }
            rec.toggleStatus(true);
            rec.retreatStatus(false);
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    @Override
    public List<RecordingEntry> listFiles()
            throws CloudException {

        List<RecordingEntry> recordingEntries = new ArrayList<RecordingEntry>();

        try {
            try {
                recordingEntries = this.readMetadata();
                Log.d("GDriveCloudService", "Got list using metadata file");
            } catch (n4.d_2 e) {
                Log.e("GDriveCloudService", "Ignore new serialization", e);
                BoostVolumeHelper.setCloudLoginRequired(this.context, true);
                throw new CloudException(e);
            } catch (Exception ex) {
                Log.e("GDriveCloudService", "Ignore new serialization", ex);

                // Without a usable metadata file, list the recorded audio files on the drive directly
                Set<String> uniqueFolders = new HashSet<String>();
                String pageToken = null;

                do {
                    b_2 result = service.m().d()
                            .G(
                                    "name contains 'call_' and " +
                                            "mimeType contains 'audio/' and " +
                                            "trashed=false")
                            .H("drive")
                            .D("nextPageToken, files(id, name, description, " +
                                    "properties, parents)")
                            .F(pageToken)
                            .E(500)
                            .i();

                    for (b5.a_2 file : result.m()) {
                        Log.i("GDriveCloudService", file.o());
                        Map<String, String> properties = file.q();
                        // Files without app properties were not uploaded by this service, so they
                        // are skipped.
                        if (properties == null) {
                            Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.o(), file.n()));
                            continue;
                        }

                        // The Drive description is passed to the converter as comment_body, and
                        // the Drive file id as metapath.
                        properties.put("comment_body", file.m());
                        try {
                            HashMap<String, Object> more_params = new HashMap<String, Object>();
                            more_params.put("metapath", file.n());
                            recordingEntries.add(converter.fromProperties(properties, more_params));

                            // uniqueFolders is collected but not read afterwards.
                            for (String parentId : file.p()) {
                                uniqueFolders.add(parentId);
                            }
                        } catch (IllegalArgumentException ex2) {
                            Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.o(), file.n()));
                        }
                    }
                    pageToken = result.n();
                } while (pageToken != null);

            }
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            throw new CloudException(io);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
        return recordingEntries;
    }

    @Override
    public void saveMetadata(List<RecordingEntry> entries)
            throws CloudException {
        try {
            // The metadata file is written before the entry statuses change, so a failed write
            // leaves them untouched.
            this.writeMetadata(entries);
            for (RecordingEntry entry : entries) {
                java.io.File file = new java.io.File(entry.getFilePath());
                if (file.exists()) {
                    entry.advanceStatus(true);
                }
                entry.toggleStatus(true);
            }
        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (n4.d_2 e) {
            BoostVolumeHelper.setCloudLoginRequired(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            throw new CloudException(io);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
    }

    @Override
    public void signOut() {
        // Signing out clears the account, the auth flag, the folder ids and the config id. The
        // login-required flag is reset so that isAvailable becomes false.
        GoogleSignIn.getClient(this.context.getApplicationContext(), GoogleSignInOptions.q).u();
        GoogleDriveCloudService.accountName = null;
        this.saveAccountName(null);
        this.setAuthenticated(false);
        BoostVolumeHelper.setCloudLoginRequired(context, false);
        saveDirIds(null, null);
        saveConfigFileId(null);
    }

    @Override
    public int getCloudType() {
        return 1;
    }

    void authenticate(GoogleSignInAccount account, AuthCallback callback) {
        // The account name is kept in memory only, and the stored name is overwritten with an
        // empty string. createDriveService therefore depends on the signed-in account.
        accountName = account.e();
        this.initDriveService();
        GoogleDriveCloudService.service = this.createDriveService();
        this.saveAccountName("");

        final AuthCallback _callback = callback;
        // Drive network calls cannot run on the main thread, so folder setup happens on a new
        // thread and the callback is invoked from there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    createAppDir();
                    setAuthenticated(true);
                    if (_callback != null) {
                        _callback.onAuthSuccess();
                    }
                } catch (n4.d_2 e) {
                    Log.e("DriveCloudService", "UserRecoverableAuthIOException: ", e);
                    accountName = null;
                    callback.onAuthRequired();
                    ((Activity) context).startActivityForResult(e.c(), 1);
                } catch (IOException io) {
                    Log.e("DriveCloudService", "IOException: ", io);
                    if (callback != null) {
                        callback.onAuthError(io.getMessage());
                    }
                }
            }
        }).start();
    }

    public void setAuthenticated(boolean auth) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean("gdrive-authenticated", auth);
        // Every change to authentication also clears the login-required flag, including when auth
        // is false.
        editor.putBoolean("cloud_require_login", false);
        editor.commit();
        authenticated = auth;
    }

    /**
     * Downloads the whole file into memory, so very large files cost memory equal to their size.
     */
    protected InputStream openFileStream(b5.a_2 metaFile) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        service.m()
                .c(metaFile.n())
                .l(os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    @Override
    public boolean isSupported() {
        return true;
    }


    @Override
    public boolean isEnabled() {
        // Always false, whatever the authentication state.
        return false;
    }

    @Override
    public boolean isLoginRequired() {
        return (BoostVolumeHelper.isCloudLoginRequired(context));
    }

    @Override
    public boolean isAvailable() {
        // A service that is waiting for a new login still counts as available.
        return isAuthenticated() || isLoginRequired();
    }
}
