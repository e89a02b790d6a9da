/*
 * Base for fragments that list sessions, offering a per-session options menu and the three actions
 * behind it. Edit opens CreateCustomSessionActivity for the session's id. Email builds a zip
 * through SessionFileGenerator while a spinner is shown, then passes a FileProvider URI to a mail
 * intent. Delete asks for confirmation, deletes the model and, on success, removes it from
 * mSessionAdapter. A single ProgressDialog held in mLoadingDialog is shown and dismissed around
 * file generation.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.adapters.SessionAdapter;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.onlineservice.file.SessionFileGenerator;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.intent.IntentUtil;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

public class SessionListBaseFragment extends BaseFragment {
    /**
     * A subclass must assign this before a delete is confirmed, because the positive button
     * removes the session from it.
     */
    protected SessionAdapter mSessionAdapter;
    /**
     * Holds the spinner currently on screen, or null when none is showing.
     */
    protected ProgressDialog mLoadingDialog;

    /**
     * Empty here, so any view or model setup belongs in subclass overrides.
     */
    @Override
    protected void initViews(View view) {

    }

    @Override
    protected void initModels(Bundle savedInstanceState) {

    }

    /**
     * A null session shows nothing; the dialog title is the session title and the items come from
     * the custom_session_opt array.
     */
    protected void showCustomSessionDialogOptions(final SessionModel customSession) {
        if (null != customSession) {
            String title = customSession.getTitle();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(title).setItems(R.array.custom_session_opt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positions follow the array order: 0 edits, 1 emails, 2 deletes. Any
                            // other position does nothing, so the array entries and these cases
                            // must stay aligned.
                            switch (which) {
                                case 0:
                                    editSession(customSession);
                                    break;
                                case 1:
                                    emailSession(customSession);
                                    break;
                                case 2:
                                    deleteSession(customSession);
                                    break;
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    protected void editSession(SessionModel customSession) {
        CreateCustomSessionActivity.editSession(getActivity(), customSession.getId());
    }

    protected void emailSession(final SessionModel customSession) {
        // The spinner appears before generation starts, and the success and failure callbacks both
        // hide it.
        showLoadingDialog(getString(R.string.creating_file));
        new SessionFileGenerator().generateZipFile(customSession, new OnGenerate() {
            @Override
            public void onGenerateSuccess(File file) {
                hideLoadingDialog();
                // Subject and body are formatted from string resources with the title and short
                // description; defaultString turns a null description into an empty string.
                String subject = AppApplication.get().getString(R.string.email_session_title,
                        customSession.getTitle());
                String bodyText = AppApplication.get().getString(R.string.email_session_content,
                        StringUtils.defaultString(customSession.getShortDescriptionTrans()));
                // getUriForFile throws IllegalArgumentException unless the authority matches a
                // provider declared in the manifest and the file lies inside that provider's
                // configured paths.
                Uri uri = FileProvider.getUriForFile(
                        AppApplication.get(),
                        AppApplication.get().getString(R.string.provider_authorities),
                        file
                );
                // When the mail helper returns false, the user sees a no-email-client toast
                // instead.
                if (!IntentUtil.sendMailWithFileInternalStorage(
                        getActivity(),
                        null,
                        null,
                        subject,
                        bodyText,
                        uri)) {
                    ToastUtil.show(R.string.no_email_client);
                }
            }

            @Override
            public void onGenerateFailure() {
                hideLoadingDialog();
                ToastUtil.show(R.string.error_generate_file);
            }
        });
    }

    protected void deleteSession(final SessionModel customSession) {
        new AlertDialog.Builder(getActivity())
                .setTitle(customSession.getTitle())
                .setMessage(R.string.confirm_delete_session)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter changes only when delete() reports success, so a failed
                        // delete keeps the row and shows the failure message.
                        if (customSession.delete()) {
                            ToastUtil.show(AppApplication.get()
                                            .getString(R.string.delete_session_success,
                                                    customSession.getTitle())

                            );
                            mSessionAdapter.remove(customSession);
                        } else {
                            ToastUtil.show(AppApplication.get()
                                            .getString(R.string.delete_session_failed,
                                                    customSession.getTitle())

                            );
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // The negative button adds nothing beyond closing the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    protected void showLoadingDialog(String message) {
        // Dismissing any existing spinner first keeps at most one on screen when this is called
        // twice without a hide between.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(message);
        mLoadingDialog.show();
    }

    protected void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Clearing the field turns a repeated hide into a no-op and lets the next show start
            // fresh.
            mLoadingDialog = null;
        }
    }
}
