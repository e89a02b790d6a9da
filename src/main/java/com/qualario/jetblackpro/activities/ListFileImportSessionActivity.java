/*
 * Lists session files ending in ".jpk" found anywhere under external storage and imports the one
 * the user taps. Each time the screen starts, a background task walks the tree and fills the
 * adapter, with a progress bar shown while it runs; the task is cancelled when the screen stops.
 * Tapping a row makes it the only checked row and hands its file to SessionFileImport. Success
 * closes the screen, and errors are shown as toasts.
 */
package com.qualario.jetblackpro.activities;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.adapters.ImportFileAdapter;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.FileSessionModel;
import com.qualario.jetblackpro.onlineservice.file.OnImportSession;
import com.qualario.jetblackpro.onlineservice.file.SessionFileImport;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;
import com.qualario.jetblackpro.widgets.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListFileImportSessionActivity extends BaseActionBarActivity {

    private ImportFileAdapter mAdapter;
    private BrowseFileTask mBrowseFileTask;
    private CircularProgressBar mCircularProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_file_import_session);
        // initModels must run first because initViews binds mAdapter to the list, and mAdapter
        // would still be null otherwise.
        initModels();
        initViews();
    }

    @Override
    protected void initViews() {
        ListView fileListView = (ListView) findViewById(R.id.list_file_session);
        fileListView.setAdapter(mAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is unchecked before the tapped one is checked, so at most one row ever
                // shows as checked.
                int count = mAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    FileSessionModel fileSessionModel = mAdapter.getItem(i);
                    fileSessionModel.setChecked(false);
                }
                FileSessionModel fileSessionModel = mAdapter.getItem(position);
                fileSessionModel.setChecked(true);
                mAdapter.notifyDataSetChanged();
                // The import starts as soon as the row is tapped.
                importSession(fileSessionModel.getFile());
            }
        });
        // The empty view is shown whenever the adapter is empty, including during a scan after
        // onPreExecute has cleared it.
        fileListView.setEmptyView(findViewById(R.id.empty_view));
        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    protected void initModels() {
        mAdapter = new ImportFileAdapter(this, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The scan is repeated on every start, so files added while the screen was hidden appear
        // when it returns.
        startBrowseFileTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A scan still running is cancelled here, and a fresh one begins on the next onStart.
        stopBrowseFileTask();
    }

    private void startBrowseFileTask() {
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        mBrowseFileTask = new BrowseFileTask();
        mBrowseFileTask.execute(directory);
    }

    private void stopBrowseFileTask() {
        if (mBrowseFileTask != null && !mBrowseFileTask.isCancelled()) {
            mBrowseFileTask.cancel(true);
        }
    }

    /**
     * Walks the directory tree depth-first and recursively, adding every file whose name ends in
     * ".jpk" except those directly inside Key.FOLDER_TEMP_PATH. The suffix check is
     * case-sensitive, so "a.JPK" is skipped. Files in subfolders of the temp folder are still
     * included, because only the immediate parent path is compared.
     */
    private void getFile(File dir, List<FileSessionModel> fileSessionModels) {
        File listFile[] = dir.listFiles();
        // listFiles returns null for a directory that cannot be read, and such a directory is
        // skipped without error.
        if (listFile != null && listFile.length > 0) {
            for (File f : listFile) {
                if (f.isDirectory()) {
                    getFile(f, fileSessionModels);
                } else {
                    File parentFile = f.getParentFile();
                    // The check is an exact match on absolute path strings.
                    boolean isPathTemp = parentFile != null && Key.FOLDER_TEMP_PATH.equals(parentFile.getAbsolutePath());
                    if (!isPathTemp && f.getName().endsWith(".jpk")) {
                        FileSessionModel fileSessionModel = new FileSessionModel(f);
                        fileSessionModels.add(fileSessionModel);
                    }
                }
            }
        }
    }

    private void importSession(File file) {
        new SessionFileImport().importZipFile(file, new OnImportSession() {
            @Override
            public void onImportSuccess() {
                importSuccess();
            }

            @Override
            public void onImportError(String error) {
                importError(error);
            }
        });
    }

    private void importSuccess() {
        ToastUtil.show("Import Session success");
        finish();
    }

    private void importError(String err) {
        ToastUtil.show(err);
    }

    private class BrowseFileTask extends AsyncTask<File, Void, List<FileSessionModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old list is cleared before each scan so that restarting does not duplicate
            // entries.
            mAdapter.clear();
            mCircularProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FileSessionModel> doInBackground(File... params) {
            List<FileSessionModel> fileSessionModels = new ArrayList<>();
            // Only the first directory passed in is scanned.
            File directory = params[0];
            getFile(directory, fileSessionModels);
            return fileSessionModels;
        }

        @Override
        protected void onPostExecute(List<FileSessionModel> fileSessionModels) {
            super.onPostExecute(fileSessionModels);
            // Results are added in one batch once the whole walk has finished.
            mAdapter.addAll(fileSessionModels);
            mAdapter.notifyDataSetChanged();
            mCircularProgressBar.setVisibility(View.GONE);
        }
    }

}
