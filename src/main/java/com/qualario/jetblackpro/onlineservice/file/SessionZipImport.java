/*
 * Imports a session archive in the layout SessionZipGenerator writes. importFile unpacks it into
 * an "unzipped" folder under Key.FOLDER_TEMP_PATH, reads the JSON entry and hands the text to
 * importFromJson. importFromJson parses a session with its sets, resolves the session type, saves
 * the session and then each set linked to it. Errors come back as a message string and success as
 * null.
 */
package com.qualario.jetblackpro.onlineservice.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.TypeModel;
import com.qualario.jetblackpro.utils.sdcard.Decompress;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class SessionZipImport implements SessionFileImport.ImportCustomSession {

    /**
     * @param fileCustomSession the compressed custom session file
     * @return the error message, or null on success
     */
    @Override
    public String importFile(File fileCustomSession) {
        File folderCacheDecompress;
        File unzippedFile = new File(Key.FOLDER_TEMP_PATH, "unzipped");
        if (!unzippedFile.exists()) {
            String unzipedFolder = "unzipped";
            FileManager.createNewFolder(Key.FOLDER_TEMP_PATH, unzipedFolder);
        }
        // The folder is checked again after the creation attempt, so a failed creation ends the
        // import with a message.
        folderCacheDecompress = new File(Key.FOLDER_TEMP_PATH, "unzipped");
        if (!folderCacheDecompress.exists()) {
            return "There is a problem with memory";
        }
        // Expected entry: the archive's base name plus ".json"; for example "Tempo.jpk" gives
        // "unzipped/Tempo.json". An archive renamed after export no longer matches the entry
        // inside, and the import reports that it cannot decompress.
        String fileNameUnZip = String.format("%s/%s.%s", folderCacheDecompress.getAbsolutePath(), FilenameUtils.removeExtension(fileCustomSession.getName()), "json");
        File fileJsonUnZip = new File(fileNameUnZip);
        // Removes a leftover from an earlier import, so the existence check after unzipping
        // reflects this archive only.
        if (fileJsonUnZip.exists()) {
            fileJsonUnZip.delete();
        }
        Decompress decompress = new Decompress(fileCustomSession.getAbsolutePath(), folderCacheDecompress.getAbsolutePath() + "/");
        decompress.unzip();
        fileJsonUnZip = new File(fileNameUnZip);
        if (fileJsonUnZip.exists()) {
            String content = FileManager.read(fileJsonUnZip.getAbsolutePath());
            return importFromJson(content);
        } else {
            return "Cannot decompress file custom session";
        }
    }

    /**
     * Can also be called with JSON text directly. Only JsonSyntaxException becomes a message; null
     * content, or a document without a session, returns null just like success.
     */
    public String importFromJson(String content) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            SessionAndSets sessionAndSets = gson.fromJson(content, SessionAndSets.class);
            if (sessionAndSets != null && sessionAndSets.session != null) {
                SessionModel sessionModel = sessionAndSets.session;
                TypeModel typeModel = sessionModel.getSessionType();
                if (typeModel != null) {
                    // Replaces the parsed type with what TypeModel.findTypeForSessionType returns
                    // for its type value.
                    typeModel = TypeModel.findTypeForSessionType(typeModel.getType());
                    sessionModel.setSessionType(typeModel);
                }
                if (sessionModel.getCreatedBy() == null) {
                    sessionModel.setCreatedBy("qualario");
                }
                sessionModel.save();
                // Sets are saved only when the session got an id of 0 or more. Each set is
                // attached to the saved session before its own save.
                if (sessionModel.getId() >= 0) {
                    for (SessionSetModel setModel : sessionAndSets.sets) {
                        if (setModel != null) {
                            setModel.setSessionModel(sessionModel);
                            setModel.updateFromSetValueIfExist();
                            setModel.updateFromRestValueIfExist();
                            setModel.save();
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return "Cannot decompress file custom session";
        }

        return null;
    }
}
