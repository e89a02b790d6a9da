/*
 * Shows the stored details of one recorded workout session, found by an integer id, and offers
 * actions to upload it to Strava or TrainingPeaks or to email it as a PWX, FIT or zipped CSV file.
 * The id comes from newInstance's arguments or from saved state. onStart reloads the HistoryModel
 * and rebuilds every row, so each return to the fragment shows current data. Rows are inflated
 * into one vertical LinearLayout by three helpers that share mInflater and mHistoryViewParams.
 * Uploads and file generation report back through callbacks that close the shared progress dialog,
 * and a missing or expired account leads to an account screen opened for a result.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.OnlineServiceActivity;
import com.qualario.jetblackpro.activities.WorkoutGraphActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.onlineservice.HttpResponseModel;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.file.HistoryFileGenerator;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.onlineservice.upload.OnUploadFileCallback;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.qualario.jetblackpro.onlineservice.upload.TrainingPeaksUploader;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.intent.IntentUtil;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.File;
import java.util.List;

/**
 * Detail screen for a single history entry. Create it through newInstance so the id is in the
 * arguments that initModels reads.
 */
public class HistoryDetailFragment extends BaseFragment {

    /**
     * One key serves three stores: the fragment arguments, the saved instance state and the Intent
     * extra sent to WorkoutGraphActivity.
     */
    private static final String ARG_ID_HISTORY = "id_history";

    /**
     * Request code that onActivityResult matches to recognise the return from
     * OnlineServiceActivity.
     */
    private static final int REQUEST_ACCOUNT_ONLINE_SERVICE = 1;

    /**
     * Id of the shown HistoryModel. It stays 0 when neither the arguments nor the saved state
     * carry it.
     */
    private int mIdHistory;
    private LinearLayout mMainLayout;
    /**
     * Null until onStart loads it. It is replaced on every start.
     */
    private HistoryModel mHistory;
    /**
     * Set in onActivityCreated from the activity context. The three row helpers inflate with it.
     */
    private LayoutInflater mInflater;
    /**
     * Holds at most one progress dialog. showLoadingDialog dismisses any earlier one before
     * creating a new one.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Shared by the upload chooser and the no-account dialog, so opening one dismisses the other
     * if it is showing.
     */
    private AlertDialog mCommonDialog;
    /**
     * Built in loadHistoryViews: full width, wrap height and a bottom margin from resources. Data
     * rows and clickable rows use it, title rows do not.
     */
    private LinearLayout.LayoutParams mHistoryViewParams;

    /**
     * Set true when the account screen returns RESULT_OK, and reset in onResume.
     */
    private boolean isContinueUpload = false; // flag to mark that must continue the upload of the file
    /**
     * Service type that the account screen returned under the "response_online_service" extra.
     * onResume clears it.
     */
    private TypeOnlineService mTypeOnlineService;

    /**
     * Stores the id in a Bundle under ARG_ID_HISTORY before the fragment is attached. initModels
     * reads it back in onCreate.
     */
    public static HistoryDetailFragment newInstance(int idHistory){
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(ARG_ID_HISTORY, idHistory);
        fragment.setArguments(dataBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so mIdHistory is known before any view or model work starts.
        initModels(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_detail, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_upload, menu);

        // Reads mHistory, which onStart loads.
        String title = mHistory.getTitle();
        // Compares the title with the localized manual fitness test string. For such entries the
        // upload item is hidden, so none of the five export actions can be reached from this menu.
        if(AppApplication.get().getString(R.string.manual_fitness_test)
                .equals(title)){   // is manual fitness test
            MenuItem mnuUpload = menu.findItem(R.id.mnu_upload);
            mnuUpload.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the fragment and consumes the event. The upload item opens the chooser and
        // then falls through to the superclass call.
        switch (item.getItemId()){
            case android.R.id.home:
                finishFragment();
                return true;
            case R.id.mnu_upload:
                showSelectUploadDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs before onStart, so the inflater is ready when loadHistoryViews
        // builds rows.
        mInflater = LayoutInflater.from(getActivity());
        getActivity().getActionBar().setTitle(R.string.detail);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched again on each start, so changes made while the fragment was stopped are picked
        // up.
        mHistory = HistoryModel.get(mIdHistory);
        // A deleted or unknown id logs and closes the fragment. The return keeps loadHistoryViews
        // from using a null history.
        if(mHistory == null){
            Log.e("History not found");
            finishFragment();
            return;
        }

        loadHistoryViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the account screen's result is handled here. Any other request code is left to the
        // superclass.
        if(requestCode == REQUEST_ACCOUNT_ONLINE_SERVICE){
            // On success the flag is raised, and the returned service type is read only when
            // result data is present.
            if(resultCode == Activity.RESULT_OK){
                isContinueUpload = true;
                if(data != null){
                    mTypeOnlineService = (TypeOnlineService) data.getSerializableExtra("response_online_service");
                }
            }
            else{
                // Any non-OK result, including a cancelled account screen, clears the flag and
                // shows an upload error toast.
                isContinueUpload = false;
                ToastUtil.show(R.string.upload_error);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult is delivered before onResume, so this sees a freshly set flag and
        // resets both the flag and the stored service type.
        if(isContinueUpload){
            isContinueUpload = false;
            mTypeOnlineService = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so initModels can recover it when no arguments are present.
        outState.putInt(ARG_ID_HISTORY, mIdHistory);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel an uploading
        StravaUploader.getInstance().cancelUpload();
        TrainingPeaksUploader.getInstance().cancelUpload();
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        // Arguments win. Saved state is consulted only when there are no arguments at all.
        if(getArguments() != null){
            mIdHistory = getArguments().getInt(ARG_ID_HISTORY);
        }
        else if(savedInstanceState != null){
            mIdHistory = savedInstanceState.getInt(ARG_ID_HISTORY);
        }
    }

    @Override
    protected void initViews(View view) {
        // Container that loadHistoryViews clears and refills.
        mMainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
    }

    private void loadHistoryViews(){
        // Clears the rows from the previous start, so repeated onStart calls do not add duplicate
        // rows.
        mMainLayout.removeAllViews();
        String strFormat;
        // The unit preference is read once per rebuild and passed to every Units.formatOriginal
        // call below.
        final int UNIT = UserDefaults.getInstance().unit();

        // Margins are in pixels: getDimension converts the dimen resource, and the cast to int
        // truncates the fraction.
        mHistoryViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginBottom = (int) getResources().getDimension(R.dimen.history_detail_row_margin_bottom);
        mHistoryViewParams.setMargins(0, 0, 0, marginBottom);

        // title
        loadHistoryTitleView(mHistory.getTitle());

        // date
        String strDate = DateUtil.getTimeHHMMa(mHistory.getDate());
        // The date row is always added. The rows after it appear only when their value is
        // positive, so a zero field such as 0 calories produces no row.
        loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_date), strDate);

        // session time
        if(mHistory.getTime() > 0.0f){
            // The cast to long drops the fractional part before formatting. For example, 125.9
            // becomes 125.
            String strTime = DateUtil.IRC_timeFormatedStringWithTimeInterval((long) mHistory.getTime());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_exerise_time), strTime);
        }

        // distance
        float distance = mHistory.getDistance();
        if(distance > 0.0f){
            // Distance uses the same UNIT as the speed rows, but passes 0 as the last argument
            // where the speed rows pass 3.
            strFormat = Units.formatOriginal(distance, UNIT, 0);
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_distance), strFormat);
        }

        // trainer
        if(mHistory.getHistoryTrainer() != null){
            // Shows the trainer's name only when a trainer record is linked to the history.
            strFormat = mHistory.getHistoryTrainer().getName();
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_trainer), strFormat);
        }

        // calories
        if(mHistory.getCalories() > 0.0){
            // %.0f rounds. For example, 245.6 calories becomes "246 Cal". String.format uses the
            // default locale.
            strFormat = String.format("%.0f Cal", mHistory.getCalories());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_calories), strFormat);
        }

        // ave hr
        if(mHistory.getHearRateAve() > 0){
            // The int cast truncates rather than rounds. For example, an average of 142.9 shows as
            // "142 bpm".
            strFormat = String.format("%d bpm", (int) mHistory.getHearRateAve());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_ave_hr), strFormat);
        }

        // max hr
        if(mHistory.getHeartRateMax() > 0){
            strFormat = String.format("%d bpm", (int) mHistory.getHeartRateMax());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_max_hr), strFormat);
        }

        // ave speed
        if(mHistory.getSpeedAve() > 0.0f){
            // Average and maximum speed use the same conversion, so both follow the user's unit
            // setting.
            strFormat = Units.formatOriginal(mHistory.getSpeedAve(), UNIT, 3);
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_ave_speed), strFormat);
        }

        // max speed
        if(mHistory.getSpeedMax() > 0.0f){
            strFormat = Units.formatOriginal(mHistory.getSpeedMax(), UNIT, 3);
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_max_speed), strFormat);
        }

        // ave pedal
        if(mHistory.getCadenceAve() > 0){
            // Cadence values are truncated to whole rpm, in the same way as heart rate.
            strFormat = String.format("%d rpm", (int) mHistory.getCadenceAve());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_ave_cadence), strFormat);
        }

        // max pedal
        if(mHistory.getCadenceMax() > 0){
            strFormat = String.format("%d rpm", (int) mHistory.getCadenceMax());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_max_cadence), strFormat);
        }

        // ave power
        if(mHistory.getPowerAve() > 0.0f){
            // Power values are truncated to whole watts. For example, 231.8 shows as "231 W".
            strFormat = String.format("%d W", (int) mHistory.getPowerAve());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_ave_power), strFormat);
        }

        // max power
        if(mHistory.getPowerMax() > 0.0f){
            strFormat = String.format("%d W", (int) mHistory.getPowerMax());
            loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_max_power), strFormat);
        }

        /* FTP TEST */
        FTPModel ftpModel = mHistory.getHistoryFTP();
        // The fitness test block appears only when an FTP record is linked. It adds its own title
        // row, even if every value below is zero.
        if(ftpModel != null){
            // title
            loadHistoryTitleView(AppApplication.get().getString(R.string.history_detail_fitness_test_result));

            // 5m power
            if(ftpModel.getAve5Power() > 0.0f){
                // FTP values use %.0f, so they are rounded. For example, 310.5 W shows as "310 W"
                // or "311 W" depending on half-even formatting.
                strFormat = String.format("%.0f W", ftpModel.getAve5Power());
                loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_5m_ave_power), strFormat);
            }

            // 5m hr
            if(ftpModel.getAve5HR() > 0.0f){
                strFormat = String.format("%.0f bpm", ftpModel.getAve5HR());
                loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_5m_ave_hr), strFormat);
            }

            // 20m power
            if(ftpModel.getAvePower() > 0.0f){
                strFormat = String.format("%.0f W", ftpModel.getAvePower());
                loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_20m_ave_power), strFormat);
            }

            // 20m hr
            if(ftpModel.getAveHR() > 0.0f){
                strFormat = String.format("%.0f bpm", ftpModel.getAveHR());
                loadHistoryDataView(AppApplication.get().getString(R.string.history_detail_20m_ave_hr), strFormat);
            }
        }


        /* Zone history */
        List<ZoneModel> zones = ZoneModel.zonesForHistory(mHistory);
        // A null or empty zone list skips the whole section, title included.
        if(zones != null && zones.size() > 0){
            // Title
            loadHistoryTitleView(AppApplication.get().getString(R.string.history_detail_time_in_zones));

            // power
            loadHistoryDataClickableView(AppApplication.get().getString(R.string.history_detail_power), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument selects the zone view: 0 opens the power zones and 1 the
                    // heart rate zones.
                    selfReplaceFragment(ZoneHistoryFragment.newInstance(mIdHistory, 0), true);
                }
            });

            // hr
            loadHistoryDataClickableView(AppApplication.get().getString(R.string.history_detail_hr), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selfReplaceFragment(ZoneHistoryFragment.newInstance(mIdHistory, 1), true);
                }
            });
        }

        /* PRE */
        if(PREModel.haveMultiplePREData(PREModel.queryPREs(mHistory))){
            loadHistoryTitleView("");
            loadHistoryDataClickableView(AppApplication.get().getString(R.string.history_detail_time_in_pre), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selfReplaceFragment(PreHistoryFragment.newInstance(mIdHistory), true);
                }
            });
        }

        /* Recovery test */
        if(mHistory.getHistoryRecoveryTest() != null){
            // The recovery test row appears only when a recovery test record is linked. The empty
            // title acts as a spacer.
            loadHistoryTitleView("");
            loadHistoryDataClickableView(AppApplication.get().getString(R.string.history_detail_recovery_test), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selfReplaceFragment(RecoveryTestHistoryFragment.newInstance(mIdHistory), true);
                }
            });
        }

        /* Session Graph */
        if(!TextUtils.isEmpty(mHistory.getWorkoutFile())){
            // The graph row needs a non-empty path that names an existing regular file. A stored
            // path to a deleted file hides the row.
            File file = new File(mHistory.getWorkoutFile());
            if(file.isFile()){
                loadHistoryTitleView("");
                loadHistoryDataClickableView(AppApplication.get().getString(R.string.history_detail_session_graph), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), WorkoutGraphActivity.class);
                        // WorkoutGraphActivity receives the id under the same key that the
                        // fragment uses for its own arguments.
                        intent.putExtra(ARG_ID_HISTORY, mIdHistory);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    private void loadHistoryTitleView(String strTitle){
        // The title layout may be a bare TextView or a container holding title_txt. Both shapes
        // are handled. The view is added without mHistoryViewParams, so titles get no bottom
        // margin.
        View titleView = mInflater.inflate(R.layout.view_history_detail_title, null);
        TextView titleTxt;
        if(titleView instanceof ViewGroup){
            titleTxt = (TextView) titleView.findViewById(R.id.title_txt);
        }
        else{
            titleTxt = (TextView) titleView;
        }
        titleTxt.setText(strTitle);
        mMainLayout.addView(titleView);
    }

    private void loadHistoryDataView(String strName, String strValue){
        // Inflated with a null parent, so the layout's root params are dropped and
        // mHistoryViewParams decides width and margin when the view is added.
        ViewGroup generalView = (ViewGroup) mInflater.inflate(R.layout.view_history_detail_value, null);

        // name txt
        TextView txtName = (TextView) generalView.findViewById(R.id.name_txt);
        txtName.setText(strName);

        // value txt
        TextView txtValue = (TextView) generalView.findViewById(R.id.value_txt);
        txtValue.setText(strValue);

        mMainLayout.addView(generalView, mHistoryViewParams);
    }

    private void loadHistoryDataClickableView(String strName, View.OnClickListener listener){
        ViewGroup clickableView = (ViewGroup) mInflater.inflate(R.layout.view_history_detail_clickable, null);
        TextView txtName = (TextView) clickableView.findViewById(R.id.name_txt);
        txtName.setText(strName);
        // The whole row takes the listener, not just the label.
        clickableView.setOnClickListener(listener);

        mMainLayout.addView(clickableView, mHistoryViewParams);
    }

    /**
     * start uploading and wait for the response
     */
    private void uploadStrava(){
        showLoadingDialog(getString(R.string.uploading_strava));
        StravaUploader.getInstance().upload(mHistory, new OnUploadFileCallback() {

            @Override
            public void onErrorGenerateFile(TypeOnlineService type) {
                hideLoadingDialog();
                ToastUtil.show(R.string.error_generate_file_strava);
            }

            @Override
            public void onErrorNoAccount(TypeOnlineService type) {
                hideLoadingDialog();
                showErrorNoAccountDialog(TypeOnlineService.STRAVA, getString(R.string.error_no_account_strava));
            }

            @Override
            public void onUploadSuccess(TypeOnlineService type, HttpResponseModel<String> response) {
                hideLoadingDialog();
                if(response.hasError()){
                    ToastUtil.show(response.getError());
                }
                else{
                    // The success message is formatted with the server's response text as its
                    // argument.
                    ToastUtil.show(AppApplication.get().getString(R.string.upload_success, response.getResponse()));
                }
            }

            @Override
            public void onUploadFailed(TypeOnlineService type, HttpResponseModel<String> response) {
                hideLoadingDialog();
                if(response.hasError()){
                    if(response.isUnauthorized()){
                        showErrorNoAccountDialog(TypeOnlineService.STRAVA, AppApplication.get().getString(R.string.strava_access_token_expired));
                    }
                    else{
                        ToastUtil.show(response.getError());
                    }
                }
            }
        });
    }

    /**
     * start uploading and wait for the response
     */
    private void uploadTrainingPeak(){
        showLoadingDialog(getString(R.string.uploading_training_peaks));
        TrainingPeaksUploader.getInstance().upload(mHistory, new OnUploadFileCallback() {
            @Override
            public void onErrorGenerateFile(TypeOnlineService type) {
                hideLoadingDialog();
                ToastUtil.show(R.string.error_generate_file_training_peak);
            }

            @Override
            public void onErrorNoAccount(TypeOnlineService type) {
                hideLoadingDialog();
                showErrorNoAccountDialog(TypeOnlineService.TRAINING_PEAKS, getString(R.string.error_no_account_training_peak));
            }

            @Override
            public void onUploadSuccess(TypeOnlineService type, HttpResponseModel<String> response) {
                hideLoadingDialog();
                if(response.hasError()){
                    ToastUtil.show(response.getError());
                }
                else{
                    // On success the raw response string is shown as is, with no wrapping message.
                    ToastUtil.show(response.getResponse());
                }
            }

            @Override
            public void onUploadFailed(TypeOnlineService type, HttpResponseModel<String> response) {
                hideLoadingDialog();
                if(response.hasError()){
                    ToastUtil.show(response.getError());
                    if(response.isUnauthorized()){
                        showErrorNoAccountDialog(TypeOnlineService.TRAINING_PEAKS, AppApplication.get().getString(R.string.training_peak_access_token_expired));
                    }
                    else{
                        ToastUtil.show(response.getError());
                    }
                }
            }
        });
    }


    /**
     * email a PWX file
     */
    private void emailPWXFile(){
        showLoadingDialog(getString(R.string.creating_file));
        String sourceFilePath = mHistory.getWorkoutFile();
        HistoryFileGenerator generator = new HistoryFileGenerator();
        generator.generatePWXFile(
                generator.genStandardFileName(mHistory, "pwx"),
                sourceFilePath,
                mHistory,
                new OnGenerate() {
                    @Override
                    public void onGenerateSuccess(File outputFile) {
                        hideLoadingDialog();

                        String subject = String.format("%s PWX", mHistory.getTitle());
                        // The session date is formatted as yyyy-MM-dd HH:mm:ss and inserted into
                        // the message string.
                        String message = getString(R.string.email_training_peak_message, StringUtil.convertDateToString(mHistory.getDate(), "yyyy-MM-dd HH:mm:ss"));
                        Uri fileUri = FileProvider.getUriForFile(AppApplication.get(), AppApplication.get().getString(R.string.provider_authorities), outputFile);

                        // A false return means no email client took the intent, which is reported
                        // with a toast.
                        boolean sent = IntentUtil.sendMailWithFileInternalStorage(getActivity(), null, null, subject, message, fileUri);
                        if(sent == false){
                            ToastUtil.show(R.string.no_email_client);
                        }
                    }

                    @Override
                    public void onGenerateFailure() {
                        hideLoadingDialog();
                        ToastUtil.show(R.string.error_generate_file);
                    }
                }
        );

    }

    /**
     * email a FIT file
     */
    private void emailFITFile(){
        showLoadingDialog(getString(R.string.creating_file));
        String sourceFilePath = mHistory.getWorkoutFile();
        HistoryFileGenerator generator = new HistoryFileGenerator();
        generator.generateFITFile(
                generator.genStandardFileName(mHistory, "fit"),
                sourceFilePath,
                mHistory,
                new OnGenerate() {
                    @Override
                    public void onGenerateSuccess(File outputFile) {
                        hideLoadingDialog();

                        String subject = String.format("%s FIT", mHistory.getTitle());
                        String message = getString(R.string.email_training_peak_message, StringUtil.convertDateToString(mHistory.getDate(), "yyyy-MM-dd HH:mm:ss"));
                        Uri fileUri = FileProvider.getUriForFile(AppApplication.get(), AppApplication.get().getString(R.string.provider_authorities), outputFile);

                        boolean sent = IntentUtil.sendMailWithFileInternalStorage(getActivity(), null, null, subject, message, fileUri);
                        if(sent == false){
                            ToastUtil.show(R.string.no_email_client);
                        }
                    }

                    @Override
                    public void onGenerateFailure() {
                        hideLoadingDialog();
                        ToastUtil.show(R.string.error_generate_file);
                    }
                }
        );
    }

    /**
     * Exports through generateZIPFile with a "zip" extension. The subject says csv, and the
     * message is a fixed string with no date.
     */
    private void emailCSVFile(){
        showLoadingDialog(getString(R.string.creating_file));
        String sourceFilePath = mHistory.getWorkoutFile();
        HistoryFileGenerator generator = new HistoryFileGenerator();
        generator.generateZIPFile(
                generator.genStandardFileName(mHistory, "zip"),
                sourceFilePath,
                mHistory,
                new OnGenerate() {
                    @Override
                    public void onGenerateSuccess(File outputFile) {
                        hideLoadingDialog();

                        String subject = String.format("%s csv", mHistory.getTitle());
                        String message = getString(R.string.your_workout);
                        Uri fileUri = FileProvider.getUriForFile(AppApplication.get(), AppApplication.get().getString(R.string.provider_authorities), outputFile);

                        // The share path is the same as in the PWX and FIT exports.
                        boolean sent = IntentUtil.sendMailWithFileInternalStorage(getActivity(), null, null, subject, message, fileUri);
                        if(sent == false){
                            ToastUtil.show(R.string.no_email_client);
                        }
                    }

                    @Override
                    public void onGenerateFailure() {
                        hideLoadingDialog();
                        ToastUtil.show(R.string.error_generate_file);
                    }
                }
        );
    }

    /**
     * Dismisses any earlier dialog before replacing the reference, so a second call never leaves
     * an orphaned spinner on screen.
     */
    private void showLoadingDialog(String msg){
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
        }

        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.show();
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because several callbacks
     * call this.
     */
    private void hideLoadingDialog(){
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * The positions in R.array.upload_history must match the switch indexes: 0 Strava, 1
     * TrainingPeaks, 2 PWX, 3 FIT, 4 zipped CSV. Reordering the array without the switch triggers
     * the wrong action. Indexes outside 0 to 4 do nothing.
     */
    private void showSelectUploadDialog(){
        if(mCommonDialog != null && mCommonDialog.isShowing()){
            mCommonDialog.dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_select_action_dialog).setItems(R.array.upload_history, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: // strava
                        uploadStrava();
                        break;
                    case 1: // training peak
                        uploadTrainingPeak();
                        break;
                    case 2: // generate pwx and sends by email
                        emailPWXFile();
                        break;
                    case 3:
                        emailFITFile();
                        break;
                    case 4:
                        emailCSVFile();
                        break;
                    default:
                        break;

                }
            }
        });

        builder.setCancelable(true);
        mCommonDialog = builder.create();
        mCommonDialog.show();
    }

    /**
     * OK opens OnlineServiceActivity for a result with the service under the "type_online_service"
     * extra. The reply comes back through onActivityResult with REQUEST_ACCOUNT_ONLINE_SERVICE.
     */
    private void showErrorNoAccountDialog(final TypeOnlineService typeOnlineService, String msg){
        if(mCommonDialog != null && mCommonDialog.isShowing()){
            mCommonDialog.dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name).setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), OnlineServiceActivity.class);
                        intent.putExtra("type_online_service", typeOnlineService);
                        startActivityForResult(intent, REQUEST_ACCOUNT_ONLINE_SERVICE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog. No account screen is opened and no upload
                        // is retried.
                        mCommonDialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        mCommonDialog = builder.create();
        mCommonDialog.show();
    }

    @Override
    public void onClick(View v) {

    }
}
