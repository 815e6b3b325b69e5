/*
 * Implements RecordingAccount over Google Drive. Recordings are uploaded into folders named by
 * each entry's parent name under an app folder, and the entry list is kept as metadata.json in the
 * app-data space. Drive IDs, the account name and the authenticated flag live in static fields
 * mirrored in default SharedPreferences, so all instances share them, and most getters fall back
 * to preferences when a static is null. authenticate, called by GoogleAccountSelectActivity,
 * builds the Drive client and creates the folders, and ensureInitialized restores that state for
 * later instances. The recording operations wrap failures in CloudException and mark login as
 * required on recoverable auth errors.
 */
package com.solsalia.callrecordercore.cloud.gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import cloud.CloudCallback;
import cloud.CloudException;
import cloud.CloudUtils;
import cloud.CloudBackup;
import cloud.RecordingAccount;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.CallDatabase;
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
import org.json.simple.parser.ParseException;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;

import com.google.api.client.util.IOUtils;

public class GoogleDriveCloudService implements RecordingAccount {
    private CloudBackup serializer;
    private MetadataConverter converter;
    /**
     * Replaced by createCredential, createDriveService and initDriveService; the Drive client
     * keeps whichever credential it was built with.
     */
    private static GoogleAccountCredential credential;
    /**
     * Shared Drive client used directly by every file operation; null until authenticate or
     * ensureInitialized builds it, and createDriveService can leave it null.
     */
    private static Drive service;
    /**
     * The three OAuth scopes also requested by the sign-in activity; used by createCredential and
     * createDriveService, while initDriveService asks only for drive.file.
     */
    private List<String> SCOPES;
    private static String accountName;
    /**
     * Cached Drive IDs, static so every instance sees the same ones; each is mirrored under a
     * preference key (gdrive-dirs-app, gdrive-dirs-metadata, gdrive-file-config).
     */
    private static String appDirId;
    private static String metadataDirId;
    private static String configFileId;
    private Context context;
    private CallDatabase database;
    /**
     * Per-instance monitor guarding findOrCreateFolder; two separate instances do not exclude each
     * other.
     */
    private Object lock = new Object();
    /**
     * Boxed so null can mean not yet read; isAuthenticated re-reads the preference whenever this
     * is null or false.
     */
    public static Boolean authenticated;
    /**
     * Transport of the Drive client; null means the platform's HTTP. Set only to point the SDK
     * at a Drive stand-in on this machine.
     */
    public static HttpTransport transport;

    /**
     * Each new instance reloads authenticated and accountName from preferences, overwriting the
     * statics seen by all instances.
     */
    public GoogleDriveCloudService(Context context) {
        this.context = context;
        SCOPES = new ArrayList<String>();
        SCOPES.add("https://www.googleapis.com/auth/drive.file");
        SCOPES.add("email");
        SCOPES.add("https://www.googleapis.com/auth/drive.appdata");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        authenticated = prefs.getBoolean("gdrive-authenticated", false);
        accountName = prefs.getString("gdrive-account-name", null);
        this.context = context;
        converter = new MetadataConverter(context);
        serializer = new CloudBackup(this.context, 0);
        database = new CallDatabase(context);
        // Resolved only while still null, so the first instance's setting holds for the rest of
        // the process.
        if (transport == null) {
            transport = (HttpTransport) CloudUtils.serverFromSetting(context, "cloud.gdrive.server");
        }
    }

    /**
     * Returns the cached name and loads it from preferences only when the static is null; an empty
     * stored name comes back empty, which createDriveService treats like no name.
     */
    private String getAccountName() {
        if (accountName == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            accountName = prefs.getString("gdrive-account-name", null);
        }
        return accountName;
    }

    private String getMetadataDirId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (metadataDirId == null) {
            metadataDirId = prefs.getString("gdrive-dirs-metadata", null);
        }
        return metadataDirId;
    }

    /**
     * Needs service to be built: if neither the static nor the preference has an ID, the folders
     * are created on Drive, and createAppDir sets appDirId through saveDirIds, so the new ID is
     * returned.
     */
    private String getAppDirId() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (appDirId == null) {
            appDirId = prefs.getString("gdrive-dirs-app", null);
        }
        if (appDirId == null) {
            Log.e("DriveCloudService", "GDrive application direcory is null");
            createAppDir();
        }
        return appDirId;
    }

    /**
     * Unlike the other getters it does not read the preference. A null cache triggers a search of
     * appDataFolder, and a found ID is cached and stored.
     */
    private String getConfigFileId() throws IOException {
        if (configFileId == null) {
            configFileId = findMetadataFile();
            if (configFileId != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("gdrive-file-config", configFileId);
                editor.commit();
            }
        }

        return configFileId;
    }


    /**
     * Prefers the Android account from the last Google sign-in and otherwise uses the stored
     * account name. With neither, it returns null without building a client, though the shared
     * credential has already been replaced.
     */
    private Drive createDriveService() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        Account account = null;
        credential = GoogleAccountCredential.usingOAuth2(
                this.context.getApplicationContext(), SCOPES);
        if (signInAccount != null) {
            account = signInAccount.getAccount();
        }
        if (account != null) {
            credential.setSelectedAccount(account);
        } else {
            String accountName = getAccountName();
            if (accountName != null && accountName.length() > 0) {
                credential.setSelectedAccountName(accountName);
            } else {
                return null;
            }
        }
        // Uses transport when set, otherwise AndroidHttp's compatible transport; initDriveService
        // falls back to NetHttpTransport instead.
        Drive service = new Drive.Builder(
                transport != null ? transport : AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("Call Recorder")
                .build();
        return service;
    }

    /**
     * Makes two calls: one for the file's metadata, then one through openFileStream, which buffers
     * the whole content in memory before it is copied to os. os is left open for the caller.
     */
    private com.google.api.services.drive.model.File downloadFile(String fileId, OutputStream os)
            throws IOException {
        com.google.api.services.drive.model.File metadata = service.files().get(fileId).execute();
        InputStream is = this.openFileStream(metadata);
        IOUtils.copy(is, os);

        return metadata;
    }

    /**
     * Converts each value with toString, so every value in properties must be non-null.
     */
    private HashMap<String, String> toStringMap(Map<String, Object> properties) {
        HashMap<String, String> map = new HashMap<String, String>();
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            map.put(key, properties.get(key).toString());
        }
        return map;
    }

    /**
     * Throws FileNotFoundException when no metadata.json exists or its stored folder differs from
     * the current app folder; listFiles catches both and falls back to scanning Drive.
     */
    private List<RecordingEntry> readMetadata() throws IOException, JSONException, ParseException {
        Log.d("GDriveCloudService", "Reading metadata file");
        String configFileId = getConfigFileId();
        if (configFileId == null) {
            Log.e("GDriveCloudService", "Config file not found");
            throw new FileNotFoundException("config.json");
        }
        com.google.api.services.drive.model.File metaFile = service.files().get(configFileId).execute();
        InputStream is = this.openFileStream(metaFile);
        CloudBackup.CloudList cntnts = serializer.readList(is);
        // getAppDirId can create the folders when no ID is cached; a list written for a different
        // app folder ID is treated as missing.
        if (!getAppDirId().equals(cntnts.getDir())) {
            throw new FileNotFoundException("App dir mismatch");
        }
        return cntnts.getRecordings();
    }

    /**
     * Marks the account unauthenticated, requires a new login and resets every recording's cloud
     * state in the local database; the database is closed even if the reset throws.
     */
    private void clearLocalState() {
        setAuthenticated(false);
        RecordSettings.setCloudRequireLogin(context, true);

        CallDatabase db = new CallDatabase(context);
        try {
            db.openWritable();
            db.resetCloudStates();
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
     * Updates the static and the preference together; passing null clears both, as signOut does.
     */
    private void saveConfigFileId(String metaId) {
        GoogleDriveCloudService.configFileId = metaId;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("gdrive-file-config", GoogleDriveCloudService.configFileId);
        editor.commit();
    }

    /**
     * Both IDs are written in one commit, and null values clear them, as signOut does.
     */
    private void saveDirIds(String appId, String metaId) {
        GoogleDriveCloudService.appDirId = appId;
        GoogleDriveCloudService.metadataDirId = metaId;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("gdrive-dirs-app", GoogleDriveCloudService.appDirId);
        editor.putString("gdrive-dirs-metadata", GoogleDriveCloudService.metadataDirId);
        editor.commit();
    }

    /**
     * Moves the file to Drive's trash by patching trashed=true instead of deleting it permanently.
     */
    private void trashFile(String fileId) throws IOException {
        com.google.api.services.drive.model.File metaInfo = new com.google.api.services.drive.model.File();
        metaInfo.setTrashed(true);
        service.files().update(fileId, metaInfo).execute();
    }

    /**
     * Works with two IDs. When there are properties, they are written to the file named by the
     * label; then name, description and any properties go to the file named by relativePath, whose
     * returned ID becomes the new label. A 404 from either call reaches syncFile.
     */
    private void updateFile(RecordingEntry rec) throws IOException {
        String cloudPath = rec.getRelativePath();
        Map<String, Object> properties = converter.toProperties(rec);
        String uuid = rec.getKey();
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setName(rec.getFileName());
        metadata.setDescription(uuid);
        if (!properties.isEmpty()) {
            metadata.setProperties(toStringMap(properties));
            service.files().update(rec.getLabel(), metadata).execute();
        }

        com.google.api.services.drive.model.File update = service.files().update(cloudPath, metadata).execute();
        rec.setLabel(update.getId());
    }

    /**
     * Serializes the list together with the current app folder ID into memory. It then creates
     * metadata.json in appDataFolder when none is known, or replaces the content of the existing
     * file.
     */
    private void writeMetadata(List<RecordingEntry> list) throws IOException {
        ByteArrayOutputStream sWriter = new ByteArrayOutputStream();
        serializer.writeList(sWriter, getAppDirId(), list);
        sWriter.close();

        InputStream stream = new ByteArrayInputStream(sWriter.toByteArray());
        String metaId = getConfigFileId();
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setName("metadata.json");
        // Parents are set only when creating; an update leaves the existing file where it is.
        if (metaId == null) {
            metadata.setParents(Collections.singletonList("appDataFolder"));
        }

        InputStreamContent mediaContent = new InputStreamContent(null, stream);

        if (metaId == null) {
            service.files().create(metadata, mediaContent).setFields("id").execute();
            saveConfigFileId(metadata.getId());
        } else {
            service.files().update(metaId, metadata, mediaContent).execute();
        }
    }

    /**
     * Finds or creates the root folder and its All subfolder, then caches both IDs; a repeat call
     * finds the existing folders by name and stores the same IDs.
     */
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
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled, e.g. it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Searches the drive space for a non-trashed folder with this exact name, under parentId when
     * one is given. parentId goes into the query unescaped, so it must be a Drive ID.
     */
    private String findOrCreateFolder(String name, String parentId) throws IOException {
        // Held across both the search and the create so two calls on the same instance cannot both
        // create the folder.
        synchronized (lock) {
            String query = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(name) + "'";
            if (parentId != null) {
                query += " and '" + parentId + "' in parents";
            }
            FileList folders = service.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .execute();
            // With several matches, the first one returned is used; otherwise a folder is created
            // with this name and parent.
            if (folders != null && !folders.getFiles().isEmpty()) {
                return folders.getFiles().get(0).getId();
            } else {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(name);
                fileMetadata.setDescription("Audio Recordings");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                if (parentId != null) {
                    fileMetadata.setParents(Arrays.asList(parentId));
                }

                String id = service.files()
                        .create(fileMetadata)
                        .execute().getId();

                return id;
            }
        }
    }

    private String createRootFolder(String name) throws IOException {
        return findOrCreateFolder(name, null);
    }

    /**
     * Only the first page of the child listing is checked; any listed non-trashed child keeps the
     * folder.
     */
    private void deleteFolderIfEmpty(String folderId, String cloudPath) throws IOException {
        FileList emptyFolders = service.files().list()
                .setQ("'" + folderId + "' in parents and trashed=false")
                .execute();

        // Files already in the trash do not count. A 404 on trashing means the folder is
        // already gone, which is fine.
        if (emptyFolders.getFiles().isEmpty()) {
            try {
                trashFile(folderId);
            } catch (GoogleJsonResponseException gjrx) {
                if (gjrx.getStatusCode() != 404) {
                    throw gjrx;
                }
            }
        }
    }

    public GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
    }

    GoogleAccountCredential createCredential() {
        credential = GoogleAccountCredential.usingOAuth2(
                this.context.getApplicationContext(), SCOPES);
        return credential;
    }

    /**
     * Builds the shared client only if the last sign-in already grants drive.file, with a
     * credential limited to that scope; otherwise service is left as it was. authenticate replaces
     * it right after with createDriveService.
     */
    private void initDriveService() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
        if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/drive.file"))) {
            signInAccount = GoogleSignIn.getLastSignedInAccount(this.context.getApplicationContext());
            credential = GoogleAccountCredential.usingOAuth2(
                    this.context.getApplicationContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(signInAccount.getAccount());
            service =
                    new Drive.Builder(
                            transport != null ? transport : new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                            .setApplicationName("Call Recorder")
                            .build();
        }
    }

    /**
     * Searches only the app-data space. With more than one match it logs and returns the first,
     * and with none it returns null.
     */
    private String findMetadataFile() throws IOException {
        FileList configs = service.files().list()
                .setQ("name = 'metadata.json' and trashed=false")
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name)")
                .setPageSize(10)
                .execute();
        if (configs.getFiles().size() > 1) {
            Log.e("GDriveCloudService", "more than one meta file found");
        }
        if (!configs.getFiles().isEmpty()) {
            return configs.getFiles().get(0).getId();
        }

        return null;
    }

    /**
     * Matches on mime type, base name and, when given, parent; returns the first matching ID or
     * null.
     */
    private String findAudioFile(RecordingEntry rec, String parentId) throws IOException {

        String query = "mimeType='" + escapeQueryValue(rec.getMimeType()) + "' and trashed=false and name='" + escapeQueryValue(rec.getBaseName()) + "'";
        if (parentId != null) {
            query += " and '" + parentId + "' in parents";
        }
        FileList result = service.files().list()
                .setQ(query)
                .execute();
        if (result != null && !result.getFiles().isEmpty()) {
            return result.getFiles().get(0).getId();
        }

        return null;
    }

    /**
     * Works in two phases: read the file's parents and trash the file, then trash each of those
     * folders that is now empty, except the metadata folder. A 404 in either phase is logged and
     * treated as done; when the file itself is not found, no parents were collected and phase two
     * does nothing.
     */
    @Override
    public void delete(RecordingEntry rec)
            throws CloudException {
        List<String> possiblyEmptyFolders = new ArrayList<String>();

        try {
            Log.i("GDriveCloudService", "Get file info");
            com.google.api.services.drive.model.File fileInfo = this.service.files()
                    .get(rec.getRelativePath())
                    .execute();
            List<String> parents = fileInfo.getParents();
            if (parents != null)
                for (String parent : parents) {
                    // Parents must be read before trashing because they are the folders that may
                    // be left empty.
                    if (!parent.equals(this.getMetadataDirId()))
                        possiblyEmptyFolders.add(parent);
                }
            Log.i("GDriveCloudService", String.format("Delete file %s", rec.getFilePath()));
            // getRelativePath holds the Drive file ID that upload assigns.
            this.trashFile(rec.getRelativePath());
        } catch (GoogleJsonResponseException gjrx) {
            if (gjrx.getStatusCode() != 404) {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(gjrx);
            } else {
                Log.e("DriveCloudService", String.format("Delete: Audio file not found (cloudPath='%s')", rec.getRelativePath()));
            }
        } catch (UserRecoverableAuthIOException e) {
            // An UserRecoverableAuthIOException error marks the cloud account as needing login before it is rethrown.
            // Every public operation here does the same.
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(io);
        } catch (Exception ex) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(ex);
        }

        try {
            // The metadata folder is never removed, even when it is empty.
            for (String parentId : possiblyEmptyFolders) {
                if (!parentId.equals(this.getMetadataDirId()))
                    this.deleteFolderIfEmpty(parentId, rec.getRelativePath());
            }
        } catch (GoogleJsonResponseException gjrx) {
            if (gjrx.getStatusCode() != 404) {
                Log.e("DriveCloudService", "Failed to delete audio file");
                throw new CloudException(gjrx);
            } else {
                Log.i("DriveCloudService", "Delete: Folder not found");
            }
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(io);
        } catch (Exception ex) {
            Log.e("DriveCloudService", "Failed to delete audio file");
            throw new CloudException(ex);
        }

    }

    /**
     * Creates missing parent directories and streams the Drive file, whose ID is getRelativePath,
     * into file. When updateStatus is set, it then advances the entry's status and writes it to
     * the database. The stream is closed and any dialog is dismissed whatever the outcome.
     */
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

            // If the download throws, a partial file may be left at the target path.
            this.downloadFile(rec.getRelativePath(), fos);
            if (updateStatus) {
                rec.advanceStatus(true);
                this.database.openWritable();
                this.database.updateCloud(rec);
                // close is skipped if updateCloud throws.
                this.database.close();
            }
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (IllegalArgumentException e) {
            throw new CloudException(e);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("DriveCloudService", "Failed to close downloaded file", e);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Looks up or creates a folder named by getParentName under the app folder, then looks there
     * for a file with the same mime type and base name. Without a match, it uploads the local file
     * with the entry's properties, sets both relativePath and label to the new ID and updates the
     * status flags.
     */
    @Override
    public void upload(RecordingEntry rec,
                       Object owningActivity)
            throws CloudException {

        try {
            com.google.api.services.drive.model.File metadata;
            String parent = this.findOrCreateFolder(rec.getParentName(), this.getAppDirId());
            String foundFileId = this.findAudioFile(rec, parent);

            java.io.File fileContent = new java.io.File(AppSettings.resolveStoragePath(rec.getFilePath()));
            metadata = new com.google.api.services.drive.model.File();
            metadata.setName(rec.getFileName());
            metadata.setDescription(rec.getKey());
            metadata.setMimeType(rec.getMimeType());

            ArrayList<String> parents = new ArrayList<String>();
            parents.add(parent);
            metadata.setParents(parents);

            FileContent v4Content = new FileContent(rec.getMimeType(), fileContent);

            List<String> scopes = new ArrayList<>();
            Map<String, Object> properties = converter.toProperties(rec);

            metadata.setProperties(toStringMap(properties));

            // With a match, nothing is uploaded and only relativePath is pointed at the existing
            // file; label and status are left unchanged.
            if (foundFileId != null && foundFileId.length() > 0) {
                rec.setRelativePath(foundFileId);
            } else {
                com.google.api.services.drive.model.File f = service.files().create(metadata, v4Content).execute();

                rec.setRelativePath(f.getId());
                rec.setLabel(f.getId());
                rec.toggleStatus(true);
                rec.retreatStatus(false);
            }

        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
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

    /**
     * Acts only when authenticated and no login is required. It builds the client if missing and
     * loads the three IDs from preferences. synchronized locks this instance, while the fields it
     * fills are static.
     */
    @Override
    public synchronized void ensureInitialized() {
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

            // If no client could be built or no app folder ID is stored, local state is cleared so
            // the user has to sign in again.
            if (service == null ||
                    appDirId == null) {
                this.clearLocalState();
            }
        }
    }

    /**
     * Needs context to be an Activity, since it is cast to one; the result comes back under
     * request code 0.
     */
    @Override
    public void startAuthentication() {
        Intent authActivityIntent = new Intent(this.context, GoogleAccountSelectActivity.class);
        ((Activity) this.context).startActivityForResult(authActivityIntent, 0);
    }

    /**
     * A cached true is trusted, while a false or null cache is re-read from preferences on each
     * call, so a sign-in finished by another instance is picked up.
     */
    @Override
    public boolean isAuthenticated() {
        if (authenticated == null || !authenticated) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            authenticated = prefs.getBoolean("gdrive-authenticated", false);
        }
        return authenticated;
    }

    /**
     * Updates the Drive file's name, description and properties, then sets the status flags;
     * advanceStatus runs only while the local file still exists.
     */
    @Override
    public void syncFile(final RecordingEntry rec) throws CloudException {
        try {
            // Runs on every call; existing folders are found by name and their IDs stored again.
            this.createAppDir();
            // With retries at 2 the loop runs at most twice. The first 404 leaves retries at 1,
            // clears relativePath, saves it and tries again. A second 404 finds retries at 0 and
            // throws.
            int retries = 2;
            boolean tryAgain = true;
            // A missing cloud file (404) resets the stored reference and the update is tried once more
            while (tryAgain && retries-- > 0) {
                tryAgain = false;
                try {
                    this.updateFile(rec);
                } catch (GoogleJsonResponseException gjrx) {
                    if (gjrx.getStatusCode() != 404) {
                        throw new CloudException(gjrx);
                    } else {
                        rec.setRelativePath("");
                        this.database.openWritable();
                        this.database.updateCloud(rec);
                        this.database.close();
                        if (retries < 1) {
                            throw new CloudException(gjrx);
                        }
                        tryAgain = true;
                    }
                }
            }
            java.io.File file = new java.io.File(AppSettings.resolveStoragePath(rec.getFilePath()));
            if (file.exists()) {
                rec.advanceStatus(true);
            }
            rec.toggleStatus(true);
            rec.retreatStatus(false);
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    /**
     * Prefers the list in metadata.json. Any failure other than a recoverable auth error falls
     * back to scanning Drive and rebuilding entries from each file's properties.
     */
    @Override
    public List<RecordingEntry> listFiles()
            throws CloudException {

        List<RecordingEntry> recordingEntries = new ArrayList<RecordingEntry>();

        try {
            try {
                recordingEntries = this.readMetadata();
                Log.d("GDriveCloudService", "Got list using metadata file");
            } catch (UserRecoverableAuthIOException e) {
                Log.e("GDriveCloudService", "Ignore new serialization", e);
                RecordSettings.setCloudRequireLogin(this.context, true);
                throw new CloudException(e);
            } catch (Exception ex) {
                // The fallback pages through non-trashed files in the drive space whose name
                // contains call_ and whose type is audio, 500 per page.
                Log.e("GDriveCloudService", "Ignore new serialization", ex);

                // Without a usable metadata file, list the recorded audio files on the drive directly
                Set<String> uniqueFolders = new HashSet<String>();
                String pageToken = null;

                do {
                    FileList result = service.files().list()
                            .setQ(
                                    "name contains 'call_' and " +
                                            "mimeType contains 'audio/' and " +
                                            "trashed=false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, description, " +
                                    "properties, parents)")
                            .setPageToken(pageToken)
                            .setPageSize(500)
                            .execute();

                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        Log.i("GDriveCloudService", file.getName());
                        Map<String, String> properties = file.getProperties();
                        if (properties == null) {
                            Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.getName(), file.getId()));
                            continue;
                        }

                        // The Drive properties map is changed in place to carry the file
                        // description as comment_body.
                        properties.put("comment_body", file.getDescription());
                        try {
                            HashMap<String, Object> more_params = new HashMap<String, Object>();
                            // metapath passes the Drive file ID to the converter; entries it
                            // rejects with IllegalArgumentException are logged and skipped.
                            more_params.put("metapath", file.getId());
                            recordingEntries.add(converter.fromProperties(properties, more_params));

                            for (String parentId : file.getParents()) {
                                uniqueFolders.add(parentId);
                            }
                        } catch (IllegalArgumentException ex2) {
                            Log.e("GDriveCloudService", String.format("File with missing properties: %s (id=%s)", file.getName(), file.getId()));
                        }
                    }
                    // A null next-page token ends the loop.
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

            }
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            throw new CloudException(io);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
        return recordingEntries;
    }

    /**
     * Statuses change only after the list has been written, and advanceStatus only for entries
     * whose local file exists.
     */
    @Override
    public void saveMetadata(List<RecordingEntry> entries)
            throws CloudException {
        try {
            this.writeMetadata(entries);
            for (RecordingEntry entry : entries) {
                java.io.File file = new java.io.File(AppSettings.resolveStoragePath(entry.getFilePath()));
                if (file.exists()) {
                    entry.advanceStatus(true);
                }
                entry.toggleStatus(true);
            }
        } catch (FileNotFoundException ex) {
            throw new CloudException(ex);
        } catch (UserRecoverableAuthIOException e) {
            RecordSettings.setCloudRequireLogin(this.context, true);
            throw new CloudException(e);
        } catch (IOException io) {
            throw new CloudException(io);
        } catch (Exception ex) {
            throw new CloudException(ex);
        }
    }

    /**
     * Starts the Google sign-out without waiting for its Task. It then clears the account name,
     * the authenticated flag, the require-login flag, both folder IDs and the metadata file ID, in
     * both cache and preferences.
     */
    @Override
    public void signOut() {
        GoogleSignIn.getClient(this.context.getApplicationContext(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleDriveCloudService.accountName = null;
        this.saveAccountName(null);
        this.setAuthenticated(false);
        RecordSettings.setCloudRequireLogin(context, false);
        saveDirIds(null, null);
        saveConfigFileId(null);
    }

    @Override
    public int getCloudType() {
        return 1;
    }

    /**
     * Builds the client on the caller's thread, then creates the folders on a new thread and
     * reports through callback, which may be null. A recoverable auth error clears accountName,
     * calls onAuthRequired and starts the consent intent from context, which must be an Activity.
     * Any other IOException goes to onAuthError with its message.
     */
    void authenticate(GoogleSignInAccount account, CloudCallback callback) {
        accountName = account.getEmail();
        this.initDriveService();
        // Replaces whatever initDriveService built, this time with the full SCOPES.
        GoogleDriveCloudService.service = this.createDriveService();
        this.saveAccountName("");

        final CloudCallback _callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    createAppDir();
                    setAuthenticated(true);
                    if (_callback != null) {
                        _callback.onAuthSuccess();
                    }
                } catch (UserRecoverableAuthIOException e) {
                    Log.e("DriveCloudService", "UserRecoverableAuthIOException: ", e);
                    accountName = null;
                    if (callback != null) {
                        callback.onAuthRequired();
                    }
                    ((Activity) context).startActivityForResult(e.getIntent(), 1);
                } catch (IOException io) {
                    Log.e("DriveCloudService", "IOException: ", io);
                    if (callback != null) {
                        callback.onAuthError(io.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Every call also writes cloud_require_login as false, whatever the value of auth.
     */
    public void setAuthenticated(boolean auth) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean("gdrive-authenticated", auth);
        editor.putBoolean("cloud_require_login", false);
        editor.commit();
        authenticated = auth;
    }

    /**
     * Downloads the whole content into memory and returns a stream over those bytes; only the ID
     * of metaFile is read.
     */
    protected InputStream openFileStream(com.google.api.services.drive.model.File metaFile) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        service.files()
                .get(metaFile.getId())
                .executeMediaAndDownloadTo(os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    @Override
    public boolean isSupported() {
        return true;
    }


    @Override
    public boolean tryLink() {
        // Sign-in is finished by GoogleAccountSelectActivity, so there is no link to complete
        // here: always false, whatever the authentication state.
        return false;
    }

    @Override
    public boolean isLoginRequired() {
        return (RecordSettings.isCloudRequireLogin(context));
    }

    /**
     * An account that needs login again still counts as available.
     */
    @Override
    public boolean isAvailable() {
        return isAuthenticated() || isLoginRequired();
    }
}
