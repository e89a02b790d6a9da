/*
 * Exports one session as a compressed archive. The session and its sets are serialised to JSON in
 * a file under Key.FOLDER_TEMP_PATH, and Compress packs that file into a sibling archive, which is
 * returned. onGenerateFile picks the base name and creates both files. It writes the JSON from
 * getJsonForSession and zips only when writing and closing succeeded; otherwise it returns null.
 * The JSON layout is what SessionZipImport parses with the same Gson configuration.
 */
package com.qualario.jetblackpro.onlineservice.file;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.utils.sdcard.Compress;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class use doing generate the compress file from some {@link SessionModel} model database
 */

public class SessionZipGenerator implements SessionFileGenerator.OnGenerateFile {

    /**
     * Writes the JSON representation of the session and its sets to disk and packs it
     * into a compressed file.
     *
     * @param fileName      The base name of the generated files; the session title or the current time is used when empty.
     * @param sessionModel  The session model that is used to generate the zip file.
     * @return File that holds the zip file
     */
    @Override
    public File onGenerateFile(String fileName, SessionModel sessionModel) {
        // Stays null unless the archive file could be created; a failure while writing or closing
        // the JSON resets it to null.
        File fileCompress = null;

        // Name fallback: the session title, or with no session the current time in milliseconds.
        if (TextUtils.isEmpty(fileName)) {
            if (sessionModel != null) {
                fileName = sessionModel.getTitle();
            } else {
                fileName = String.valueOf(System.currentTimeMillis());
            }

        }
        // Example: fileName "Tempo" gives "Tempo.jpk" for the archive and, below, "Tempo.json" for
        // its only entry. The importer derives the entry name from the archive name the same way.
        String nameCompress = String.format("%s.%s", fileName, "jpk");
        File folderCacheCompress = new File(Key.FOLDER_TEMP_PATH);
        File fileCache = FileManager.forceCreateNewFile(folderCacheCompress, nameCompress);
        if (fileCache != null) {
            fileCompress = fileCache;
            String nameJson = String.format("%s.%s", fileName, "json");
            File fileJson = FileManager.forceCreateNewFile(folderCacheCompress, nameJson);
            if (fileJson != null) {
                // open json file for writing
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(fileJson));
                    String json = getJsonForSession(sessionModel);
                    // A null or empty JSON, which happens when there is no session, leaves nothing
                    // to export, so the archive is dropped.
                    if (!TextUtils.isEmpty(json)) {
                        writer.write(json);
                    } else {
                        fileCompress = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fileCompress = null;
                } finally {
                    // Closing flushes the buffered text, so a failure here may leave the JSON
                    // incomplete and the archive is dropped too.
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        fileCompress = null;
                    }
                }
                // Zips only after the writer has been closed, so the archive holds the fully
                // written JSON.
                if (fileCompress != null) {
                    Compress zipExport = new Compress(new String[]{fileJson.getAbsolutePath()}, fileCompress.getAbsolutePath());
                    zipExport.zip();
                }
            }
        }
        return fileCompress;
    }

    /**
     * Builds the export JSON and returns null when there is no session. Sets go in a fixed order:
     * warm-up, warm-down, then the regular sets found by session id. Any absent warm-up or
     * warm-down set and any null regular set are skipped.
     */
    private String getJsonForSession(SessionModel sessionModel) {
        if (sessionModel != null) {
            int id = sessionModel.getId();
            SessionAndSets sessionAndSets = new SessionAndSets();
            sessionAndSets.session = sessionModel;
            SessionSetModel warmUreSet = SessionSetModel.findWarmUpModel(id);
            if (warmUreSet != null) {
                // Called on each set before serialising; after parsing, the importer calls
                // updateFromSetValueIfExist and updateFromRestValueIfExist on each set.
                warmUreSet.updateSetValue();
                warmUreSet.updateRestValue();
                sessionAndSets.sets.add(warmUreSet);
            }

            SessionSetModel warmDownSet = SessionSetModel.findWarmDownModel(id);
            if (warmDownSet != null) {
                warmDownSet.updateSetValue();
                warmDownSet.updateRestValue();
                sessionAndSets.sets.add(warmDownSet);
            }
            for (SessionSetModel setModel : SessionSetModel.findListSessionSetModel(id)) {
                if (setModel != null) {
                    setModel.updateSetValue();
                    setModel.updateRestValue();
                    sessionAndSets.sets.add(setModel);
                }
            }

            // Only fields marked with Gson's @Expose are written; importFromJson parses with the
            // same setting.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(sessionAndSets);
        }
        return null;
    }
}
