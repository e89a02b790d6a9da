/*
 * Runs the account and settings screens against a BackendServer started for each test.
 * RestClient.BASE_URL is pointed at that server, and the tests check both the screens and what the
 * server stored, read through server.find on its collections. signUp() registers one rider and
 * waits for Customer to report a login, and most tests start with it. finishProfileWith() drives
 * the extra-profile screen to pick an owned product, and settingsTab() opens the home screen on
 * its settings tab, whose shown child fragment child() returns. Small helpers type into EditTexts
 * under a view root and read their errors back.
 */
package com.qualario.jetblackpro.settings;

import static com.qualario.jetblackpro.TestSupport.waitFor;
import static com.qualario.jetblackpro.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.ExtraProfileActivity;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.HostOneFragmentActivity;
import com.qualario.jetblackpro.activities.RegisterSerialActivity;
import com.qualario.jetblackpro.activities.SignUpActivity;
import com.qualario.jetblackpro.activities.TourActivity;
import com.qualario.jetblackpro.activities.fragments.product.OwnProductFragment;
import com.qualario.jetblackpro.activities.fragments.serial.SerialRegisterFragment;
import com.qualario.jetblackpro.activities.fragments.settings.ChangePasswordFragment;
import com.qualario.jetblackpro.activities.fragments.settings.SettingsFragment;
import com.qualario.jetblackpro.models.RiderCoefficientModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.WheelSizeModel;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.Product;
import com.qualario.jetblackpro.rest.RestClient;
import com.qualario.jetblackpro.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Settings tab and account jobs against the backend stand-in: sign-up and profile edit, own
 * product, password, wheel size and difficulty, serial registration and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new BackendServer();
        server.start();
        // BASE_URL is static, so it must be set before any screen makes a call. One test replaces
        // it with its own server.
        RestClient.BASE_URL = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void signUpThenEditTheProfile() {
        Intent home = signUp();
        // Sign-up ends on the home screen in a new, cleared task, so going back does not return to
        // the form.
        assertEquals(HomeTabActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // No gender is chosen in the form, yet "male" is expected.
        assertEquals("male", Customer.getCurrentUser().getGender());

        // The edit_state extra opens the same form filled with the signed-in user's data.
        SignUpActivity edit = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class)
                .putExtra("edit_state", true)).setup().get();
        assertEquals("ann@example.com", ((EditText) edit.findViewById(R.id.email_edt)).getText().toString());
        type(root(edit), R.id.last_name_edt, "Rider");
        edit.findViewById(R.id.save_btn).performClick();
        // Saving must update both the local user and the server's Customers record.
        waitFor(edit::isFinishing);
        assertEquals("Rider", Customer.getCurrentUser().getLastName());
        assertEquals("Rider", server.find("Customers").get(0).get("lastName").getAsString());
    }

    @Test
    public void invalidEmailOrEmptyRequiredFieldIsRefusedBeforeAnyCall() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Three problems are entered at once: an incomplete email, an empty first name and
        // passwords that differ. Each field gets its own error, while the first password field
        // gets none.
        type(root(activity), R.id.email_edt, "ann@");
        type(root(activity), R.id.password_edt, "secret1");
        type(root(activity), R.id.repeat_password_edt, "secret2");
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(app.getString(R.string.email_is_invalid), error(root(activity), R.id.email_edt));
        assertEquals(app.getString(R.string.first_name_cannot_be_empty), error(root(activity), R.id.first_name_edt));
        assertEquals(app.getString(R.string.repeat_password_is_invalid), error(root(activity), R.id.repeat_password_edt));
        assertNull(error(root(activity), R.id.password_edt));

        signUp();
        SignUpActivity edit = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class)
                .putExtra("edit_state", true)).setup().get();
        // Clearing the first name on the edit form is refused locally, so the server still holds
        // one customer with the old first name.
        type(root(edit), R.id.first_name_edt, "");
        edit.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.first_name_cannot_be_empty), error(root(edit), R.id.first_name_edt));
        assertFalse(edit.isFinishing());
        assertEquals("Ann", server.find("Customers").get(0).get("firstName").getAsString());
        assertEquals(1, server.find("Customers").size());
    }

    @Test
    public void birthDateBefore1970IsShownAndSaved() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // onDateSet is called directly. Calendar months are zero-based, so Calendar.MAY is shown
        // as 05 in the month/day/year text.
        activity.onDateSet(null, 1965, Calendar.MAY, 1);
        assertEquals("05/01/1965", ((TextView) activity.findViewById(R.id.dob_text)).getText().toString());
        signUp(activity);
        // A birth date before 1970 is a negative epoch time, so the stored dob is below zero.
        assertTrue(server.find("Customers").get(0).get("dob").getAsLong() < 0);
    }

    @Test
    public void ownProductIsAddedChangedAndRemoved() {
        signUp();
        ExtraProfileActivity profile = Robolectric.buildActivity(ExtraProfileActivity.class).setup().get();
        profile.findViewById(R.id.serial_info_btn).performClick();
        idle();
        // The serial info button shows a dialog fragment tagged serial_info.
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("serial_info"));
        // The first save creates a CustomerProducts record that links the user to product id 1.
        // Picking another product updates that record in place, keeping its id and changing the
        // product to 4, and picking the none entry deletes it.
        finishProfileWith("S1 Sport");
        List<JsonObject> owned = server.find("CustomerProducts");
        assertEquals(1, owned.size());
        assertEquals("1", owned.get(0).get("productId").getAsString());
        assertEquals(Customer.getCurrentUser().getId(), owned.get(0).get("customerId").getAsString());

        finishProfileWith("WhisperDrive");
        assertEquals(owned.get(0).get("id"), server.find("CustomerProducts").get(0).get("id"));
        assertEquals("4", server.find("CustomerProducts").get(0).get("productId").getAsString());

        finishProfileWith(app.getString(R.string.none));
        assertTrue(server.find("CustomerProducts").isEmpty());
    }

    @Test
    public void savedProductSelectsTheTrainerOfItsSku() {
        // Preloaded trainers are loaded first, and the trainer then selected must be the one whose
        // SKU matches the saved product.
        TestSupport.preload();
        signUp();
        finishProfileWith("WhisperDrive");
        assertEquals("WHISPERDRIVE", TrainerModel.getSelectedTrainer().getSku());
    }

    @Test
    public void passwordIsChanged() {
        signUp();
        Fragment container = settingsTab();
        child(container).getView().findViewById(R.id.change_password_layout).performClick();
        ChangePasswordFragment fragment = (ChangePasswordFragment) child(container);
        // A three-letter new password is refused locally with the minimum-length error.
        type(fragment.getView(), R.id.new_password_edt, "abc");
        fragment.getView().findViewById(R.id.change_password_btn).performClick();
        assertEquals(app.getString(R.string.password_minimum_length), error(fragment.getView(), R.id.new_password_edt));

        // A wrong current password brings the server's message as a toast and leaves the stored
        // password unchanged.
        type(fragment.getView(), R.id.old_password_edt, "wrong1");
        type(fragment.getView(), R.id.new_password_edt, "better7");
        type(fragment.getView(), R.id.repeat_password_edt, "better7");
        fragment.getView().findViewById(R.id.change_password_btn).performClick();
        waitFor(() -> "Invalid current password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", server.find("Customers").get(0).get("password").getAsString());

        // With the right old password the change is stored, and the tab goes back to the settings
        // list.
        type(fragment.getView(), R.id.old_password_edt, "secret1");
        fragment.getView().findViewById(R.id.change_password_btn).performClick();
        waitFor(() -> child(container) instanceof SettingsFragment);
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("better7", server.find("Customers").get(0).get("password").getAsString());
    }

    @Test
    public void wheelSizeAndDifficultyAreChosenAndKept() {
        Fragment container = settingsTab();
        child(container).getView().findViewById(R.id.wheel_size_layout).performClick();
        // Row 2 of the wheel size list is 26 inch, and picking it stores it immediately.
        clickItem(child(container), 2);
        assertEquals("26 inch", WheelSizeModel.getWheelSizeSelected(app).getName());

        container = settingsTab();
        // Difficulty row 2 is 80 %. After going back, both the settings text and the stored
        // RiderCoefficientModel must show it.
        child(container).getView().findViewById(R.id.app_difficultly_value_text).performClick();
        clickItem(child(container), 2);
        container.getActivity().onBackPressed();
        idle();
        assertEquals("80 %", ((TextView) child(container).getView().findViewById(R.id.app_difficultly_value_text)).getText().toString());
        assertEquals(RiderCoefficientModel.RC80.getValue(), RiderCoefficientModel.getSelected(app).getValue(), 0f);

        // A new settings tab reopens the wheel list with row 2 marked and row 0 not, so the choice
        // survives a new activity.
        container = settingsTab();
        child(container).getView().findViewById(R.id.wheel_size_layout).performClick();
        ListView list = child(container).getView().findViewById(R.id.list_view);
        assertTrue(((WheelSizeModel) list.getAdapter().getItem(2)).isSelected());
        assertFalse(((WheelSizeModel) list.getAdapter().getItem(0)).isSelected());
    }

    @Test
    public void serialRegistrationIsRefused() {
        signUp();
        RegisterSerialActivity activity = Robolectric.buildActivity(RegisterSerialActivity.class).setup().get();
        activity.findViewById(R.id.serial_info_btn).performClick();
        idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The info dialog's own OK button must dismiss it.
        info.findViewById(R.id.serial_dialog_ok_btn).performClick();
        assertFalse(info.isShowing());

        // The shared backend refuses the serial. The field shows the failure error, a toast
        // appears, no success dialog is added and the activity stays open.
        type(root(activity), R.id.serial_edt, "JB123456");
        activity.findViewById(R.id.register_serial_btn).performClick();
        waitFor(() -> error(root(activity), R.id.serial_edt) != null);
        assertEquals(app.getString(R.string.serial_register_failed), error(root(activity), R.id.serial_edt));
        idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SerialRegisterFragment.TAG_SUCCESS_DIALOG));
        assertFalse(activity.isFinishing());
    }

    /**
     * A backend of the test's own that accepts the serial: the success dialog's OK leaves the
     * registration page of the settings tab.
     */
    @Test
    public void acceptedSerialShowsTheDialogAndGoesBack() throws Exception {
        // This server answers the one call with 204, BASE_URL points at it under /api/, and the
        // finally block shuts it down even if an assertion fails.
        MockWebServer accepting = new MockWebServer();
        accepting.enqueue(new MockResponse().setResponseCode(204));
        accepting.start();
        RestClient.BASE_URL = accepting.url("/api/").toString();
        try {
            Fragment container = settingsTab();
            child(container).getView().findViewById(R.id.serial_register_layout).performClick();
            type(child(container).getView(), R.id.serial_edt, "JB123456");
            child(container).getView().findViewById(R.id.register_serial_btn).performClick();
            FragmentActivity activity = container.getActivity();
            // The success dialog appears only after the response arrives, and the request body
            // must be serial=JB123456.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SerialRegisterFragment.TAG_SUCCESS_DIALOG) != null);
            assertEquals("serial=JB123456", accepting.takeRequest().getBody().readUtf8());
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SerialRegisterFragment.TAG_SUCCESS_DIALOG);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(child(container) instanceof SettingsFragment);
        } finally {
            accepting.shutdown();
        }
    }

    @Test
    public void logOutOpensTheSignedOutLauncher() {
        signUp();
        Fragment container = settingsTab();
        // Log out clears the login at once and starts the tour screen in a new cleared task. The
        // access token leaves the server later, so the test polls for that.
        child(container).getView().findViewById(R.id.log_out_layout).performClick();
        assertFalse(Customer.isLoggedIn());
        Intent launcher = shadowOf(container.getActivity()).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags());
        waitFor(() -> server.find("AccessTokens").isEmpty());
    }

    @Test
    public void webPageIsHostedInOneFragmentActivity() {
        // HostOneFragmentActivity builds the fragment named in the extra, and the WebView must
        // load the URL passed alongside it.
        Intent intent = new Intent(app, HostOneFragmentActivity.class)
                .putExtra(HostOneFragmentActivity.EXTRA_FRAGMENT_NAME, "WebBaseFragment")
                .putExtra(HostOneFragmentActivity.EXTRA_WEB_URL, "http://127.0.0.1/help.html");
        HostOneFragmentActivity activity = Robolectric.buildActivity(HostOneFragmentActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("http://127.0.0.1/help.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Registers Ann through the sign-up form (password "secret1"), waits until she is signed in and
     * returns the screen started then.
     */
    private Intent signUp() {
        // This overload uses a fresh form. The other one lets a test set fields such as the birth
        // date first.
        return signUp(Robolectric.buildActivity(SignUpActivity.class).setup().get());
    }

    private Intent signUp(SignUpActivity activity) {
        type(root(activity), R.id.first_name_edt, "Ann");
        type(root(activity), R.id.last_name_edt, "Lee");
        type(root(activity), R.id.email_edt, "ann@example.com");
        type(root(activity), R.id.password_edt, "secret1");
        type(root(activity), R.id.repeat_password_edt, "secret1");
        activity.findViewById(R.id.save_btn).performClick();
        // Sign-up runs asynchronously, and waiting on Customer::isLoggedIn makes sure the next
        // screen has been started before it is read.
        waitFor(Customer::isLoggedIn);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Completes the profile with the named product chosen, once the owned one has loaded.
     */
    private void finishProfileWith(String productName) {
        ExtraProfileActivity activity = Robolectric.buildActivity(ExtraProfileActivity.class).setup().get();
        OwnProductFragment fragment = (OwnProductFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_own_product);
        boolean owns = !server.find("CustomerProducts").isEmpty();
        Spinner spinner = activity.findViewById(R.id.product_spinner);
        // When a product is already owned, the wait also covers loading it, so the selection made
        // next comes after the owned device is known.
        waitFor(() -> spinner.getAdapter() != null && (!owns || fragment.getOwnDevice() != null));
        // Every item whose name matches is selected in turn, so with unique names exactly one row
        // ends up chosen.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (productName.equals(((Product) spinner.getAdapter().getItem(i)).getName())) {
                spinner.setSelection(i);
            }
        }
        activity.findViewById(R.id.finish_btn).performClick();
        // Finish saves asynchronously, and the home screen is started only when that completes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Fragment settingsTab() {
        // The CURRENT_TAB extra opens the home screen directly on settings.
        Intent intent = new Intent(app, HomeTabActivity.class).putExtra("CURRENT_TAB", "SETTINGS");
        HomeTabActivity activity = Robolectric.buildActivity(HomeTabActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static Fragment child(Fragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static void clickItem(Fragment fragment, int position) {
        ListView list = fragment.getView().findViewById(R.id.list_view);
        // performItemClick goes through the list's item click listener, with the position also
        // passed as the id.
        list.performItemClick(null, position, position);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String error(View root, int id) {
        // The error is returned as a String or null, so assertEquals can compare it with resource
        // strings.
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        return error != null ? error.toString() : null;
    }

    private static View root(FragmentActivity activity) {
        // android.R.id.content is the activity's content root, and every form field is looked up
        // from it.
        return activity.findViewById(android.R.id.content);
    }
}
