/*
 * Keeps user records as XML files in a users folder under the file store's files directory, one
 * file per date named by UserXmlWriter.fileNameForDate. Reading goes through writeRecords, which
 * parses a file's text into a UserList. Saving writes the whole list for a date, so addRecord
 * reads that date's file, appends the record and rewrites it. The current user is kept only in
 * memory and starts as an empty string.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import app.access.UserList;
import app.access.UserRecord;
import app.access.UserXmlParser;
import app.access.UserXmlWriter;
import app.html.FileChecks;
import app.html.StringUtils;
import app.media2.FileUtils;
import app.settings.ProjectSettingsBase;
import app.settings.TextFileIo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class UserDataStore {
    private final Context appContext;
    private String currentUser;
    private final ProjectSettingsBase store;

    public UserDataStore(Context context,
                         ProjectSettingsBase manageEntries) {
        // The application context is kept because getDataManager casts it to AppContext.
        appContext = context.getApplicationContext();
        store = manageEntries;
        currentUser = "";
    }

    private DataManager getDataManager() {
        return ((AppContext) appContext).getDataManager();
    }

    private MediaFileManager getStorage() {
        return getDataManager().getPreferencesStore();
    }

    private List getUserIds() {
        String path = getUsersPath();
        List files = FileChecks.listFiles(path);
        return files;
    }
    private String getUsersPath() {
        return FileUtils.combine(getStorage().getFilesDirPath(), "users");
    }
    private String getUserDirPath(Date forDate) {
        String fileName = UserXmlWriter.fileNameForDate(forDate);
        return FileUtils.combine(getUsersPath(), fileName);
    }

    /**
     * Reads the file and parses its records into the given list, adding to what the list already
     * holds. An IOException is logged, with an empty text when it has no message.
     */
    private void writeRecords(UserList records, String filePath) {
        StringBuilder builder = TextFileIo.readFileToBuilder(filePath);
        try {
            InputStream stream = new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));
            try {
                UserXmlParser xmlParser = new UserXmlParser();
                xmlParser.setUsers(records);
                xmlParser.parseStream(stream);
                xmlParser.finishParsing();
            } finally {
                stream.close();
            }
        } catch (IOException ex) {
            Log.e("Users", ex.getMessage() != null ? ex.getMessage() : "");
        }
    }

    /**
     * When no file exists for the date, a new list is started. Example: two calls for the same
     * date leave both records in that date's file.
     */
    public void addRecord(UserRecord record, Date forDate) {
        UserList records = loadRecords(forDate);
        if (records == null)
            records = new UserList();

        records.add(record);
        saveRecords(records, forDate);
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean hasCurrentUser() {
        return StringUtils.isNotEmpty(currentUser);
    }

    /**
     * Merges every file in the users folder into one list; a null or empty listing gives an empty
     * list.
     */
    public UserList loadAllRecords() {
        List fileNames = getUserIds();
        String path = getUsersPath();
        UserList records = new UserList();
        if (fileNames != null && !fileNames.isEmpty()) {
            for (String fileName : (List<String>) fileNames) {
                writeRecords(records, FileUtils.combine(path, fileName));
            }
        }
        return records;
    }

    /**
     * Returns null, not an empty list, when no file exists for the date.
     */
    public UserList loadRecords(Date forDate) {
        String fileName = getUserDirPath(forDate);
        if (FileChecks.exists(fileName)) {
            UserList records = new UserList();
            writeRecords(records, fileName);
            return records;
        }
        return null;
    }

    public void saveRecords(UserList records, Date forDate) {
        String fileName = getUserDirPath(forDate);
        UserXmlWriter writer = new UserXmlWriter();
        String content = writer.writeXml(records, forDate);
        String dirPath = FileChecks.getParentDirectory(fileName);
        // The folder is created before writing, for the case where the users folder does not exist
        // yet.
        FileChecks.ensureDirectory(dirPath);
        getStorage().writeFile(fileName, content);
    }

    public void setCurrentUser(String user) {
        currentUser = user;
    }
}
