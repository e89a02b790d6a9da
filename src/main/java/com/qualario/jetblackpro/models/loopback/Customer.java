/*
 * Represents the app's user both as a REST body and as the single row of the local Customer table,
 * and checks its own fields before talking to the server. login, register, update and reset first
 * call validate with a scope and only then enqueue a CustomerService call. validate refills
 * errors, which getErrors, getFirstError and isValid read afterwards. After a successful login the
 * token is stored and saveDb replaces the local Customer and athlete rows with this user, which
 * getCurrentUser and isLoggedIn then read back. Logout and expiry empty those tables and the
 * preferences.
 */
package com.qualario.jetblackpro.models.loopback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.listeners.SubscriptionListener;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.rest.service.CustomerService;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@DatabaseTable(tableName = "Customer")
public class Customer {
    /**
     * Gender values that customerToAthlete maps to athlete sex codes 0, 1 and 2.
     */
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_OTHER = "other";

    /**
     * Field keys used both in the errors map and in the list returned by hasFullProfile.
     */
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_DOB = "dob";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_REPEAT_PASSWORD = "repeatPassword";
    public static final String FIELD_RIDER_LEVEL = "riderLevel";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_HEIGHT = "height";

    /**
     * Validation scopes. email is checked in every scope, password in login and register, both
     * names in register and update_profile, and repeatPassword only in register. Negative weight
     * or height fails in all scopes, so save needs only a well-formed email and non-negative
     * sizes.
     */
    public static final String SCOPE_LOGIN = "login";
    public static final String SCOPE_REGISTER = "register";
    public static final String SCOPE_UPDATE_PROFILE = "update_profile";
    public static final String SCOPE_FORGOT_PASSWORD = "forgot_password";
    public static final String SCOPE_SAVE = "save";

    /**
     * Primary key of the local table; createOrUpdate in saveDb matches rows by it.
     */
    @DatabaseField(id = true)
    @Expose
    private String id;
    @DatabaseField
    @Expose
    private String firstName;
    @DatabaseField
    @Expose
    private String lastName;
    @DatabaseField
    @Expose
    private String gender;
    /**
     * Birth date in epoch milliseconds. customerToAthlete turns it into a Date, and hasFullProfile
     * treats 0 as unset.
     */
    @DatabaseField
    @Expose
    private long dob;
    @DatabaseField
    @Expose
    private String email;
    @Expose
    private String password;
    private String repeatPassword;
    @DatabaseField
    @Expose
    private String riderLevelId;
    @DatabaseField
    @Expose
    private String countryId;
    @DatabaseField
    @Expose
    private boolean emailMarketing;
    @DatabaseField
    @Expose
    private int weight;
    @DatabaseField
    @Expose
    private int height;

    /**
     * Replaced by every validate call, so it reflects only the latest scope checked.
     */
    private HashMap<String, String> errors = new HashMap<String, String>();
    /**
     * Application context, used only to look up validation message strings.
     */
    private Context ctx;

    public Customer() {
        ctx = AppApplication.get();
    }

    public static CustomerService getCustomerService() {
        CustomerService sv = AppApplication.get()
                .getRestClient()
                .getCustomerService();

        return sv;
    }

    /**
     * Builds a customer from the credentials and starts login. The returned instance keeps the
     * validation result, so when nothing was sent its getErrors explains why.
     */
    public static Customer login(String email, String password, ErrorHandledCallback<AccessToken> callback) {
        Customer customer = new Customer();
        customer.setEmail(email);
        customer.setPassword(password);
        customer.login(callback);
        return customer;
    }

    /**
     * Returns false without any request when the login scope fails; for example, a five-character
     * password gets the minimum-length message. true means only that the request was queued.
     */
    public boolean login(final ErrorHandledCallback<AccessToken> cb) {
        if (validate(SCOPE_LOGIN)) {
            String email = getEmail();
            String password = getPassword();

            Certificate certificate = new Certificate(email, password);
            getCustomerService().login(certificate)
                    .enqueue(new ErrorHandledCallback<AccessToken>() {
                        @Override
                        public void onSuccess(Call<AccessToken> call, final Response<AccessToken> response) {
                            AccessToken accessuser = response.body();
                            if (accessuser != null) {
                                // The token is saved before the user, so it stays in preferences
                                // even if saveDb later fails.
                                accessuser.save(ctx);

                                // cb.onSuccess runs only after saveDb has written the user row and
                                // its athlete; if that save fails, cb gets onFailure with an
                                // IOException instead.
                                Customer user = accessuser.getUser();
                                if (user != null) {
                                    // save user to sqlite
                                    if (user.saveDb()) {
                                        cb.onSuccess(call, response);
                                    } else {
                                        cb.onFailure(call, new IOException("Save user profile error"));
                                    }
                                }
                            }
                        }

                        // Errors pass straight through, and cb's return value decides whether they
                        // count as handled.
                        @Override
                        public boolean onRemoteError(Call<AccessToken> call, Response<AccessToken> response) {
                            return cb.onRemoteError(call, response);
                        }

                        @Override
                        public boolean onLocalError(Call<AccessToken> call, Throwable e) {
                            return cb.onLocalError(call, e);
                        }
                    });
            return true;
        }
        return false;
    }


    /**
     * Reads only the local Customer table and never checks the stored token.
     */
    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Local teardown of tables and preferences with no server call, unlike logOut.
     */
    public static void expired() {
        clearAppDataWhenLogout();
        clearUserDataWhenLogout();
    }
    /**
     * Local data is cleared before the request is sent, so the device is logged out whatever the
     * server answers. callback only reports the server's result.
     */
    public static void logOut(final ErrorHandledCallback<ResponseBody> callback) {
        clearAppDataWhenLogout();
        getCustomerService().logout()
                .enqueue(new ErrorHandledCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        callback.onSuccess(call, response);
                    }

                    @Override
                    public boolean onRemoteError(Call<ResponseBody> call, Response<ResponseBody> response) {
                        return callback.onRemoteError(call, response);
                    }

                    @Override
                    public boolean onLocalError(Call<ResponseBody> call, Throwable t) {
                        return callback.onLocalError(call, t);
                    }
                });
    }

    public static void subscription(final SubscriptionListener subscriptionListener) {

    }

    /**
     * A failure on one table is printed and skips the remaining tables, but preferences are still
     * cleared. The app's first-run flag outlives them, as the bundled data stays in the database.
     */
    private static void clearAppDataWhenLogout() {
        final Connection connection = Connection.getInstance(AppApplication.get());

        try {
            TableUtils.clearTable(connection.getConnectionSource(), Customer.class);
            TableUtils.clearTable(connection.getConnectionSource(), SettingGroup.class);
            TableUtils.clearTable(connection.getConnectionSource(), Setting.class);
            TableUtils.clearTable(connection.getConnectionSource(), AthleteModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(AppApplication.get());
        boolean firstRunApp = preferenceUtil.isFirstRunApp();
        preferenceUtil.clear();
        preferenceUtil.setFirstRunApp(firstRunApp);
    }

    private static void clearUserDataWhenLogout() {
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            TableUtils.clearTable(connection.getConnectionSource(), Customer.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The provider name becomes the type field of the OAuth certificate.
     */
    public static void loginFb(final String token, final ErrorHandledCallback<Customer> callback) {
        loginOauth("facebook", token, callback);
    }

    public static void loginGoogle(final String token, final ErrorHandledCallback<Customer> callback) {
        loginOauth("google", token, callback);
    }

    /**
     * Two requests in sequence: exchange the provider token for an access token, then fetch the
     * customer by its user id. Errors from either request reach cb; those from the first come with
     * no call.
     */
    public static void loginOauth(String type, String token, final ErrorHandledCallback<Customer> cb) {
        CertificateOauth certificate = new CertificateOauth(type, token);

        final Context ctx = AppApplication.get();
        getCustomerService().loginOauth(certificate)
                .enqueue(new ErrorHandledCallback<AccessToken>() {
                    @Override
                    public void onSuccess(Call<AccessToken> call, final Response<AccessToken> response) {
                        final AccessToken accessuser = response.body();
                        accessuser.save(ctx);
                        getCustomerService().getCustomer(accessuser.getUserId())
                                .enqueue(new ErrorHandledCallback<Customer>() {
                                    @Override
                                    public void onSuccess(Call<Customer> call, Response<Customer> response) {
                                        // As in login, cb hears success only after saveDb. Here a
                                        // local save failure goes to onLocalError.
                                        Customer user = response.body();
                                        // save user to sqlite
                                        if (user.saveDb()) {
                                            cb.onSuccess(call, response);
                                        } else {
                                            cb.onLocalError(call, new IOException("Save user profile error"));
                                        }
                                    }

                                    @Override
                                    public boolean onRemoteError(Call<Customer> call, Response<Customer> response) {
                                        return cb.onRemoteError(call, response);
                                    }

                                    @Override
                                    public boolean onLocalError(Call<Customer> call, Throwable t) {
                                        return cb.onLocalError(call, t);
                                    }
                                });
                    }

                    @Override
                    public boolean onRemoteError(Call<AccessToken> call, Response<AccessToken> response) {
                        // Rewraps the token error as a Response<Customer> with the same error body
                        // and raw response, because cb is typed for Customer.
                        return cb.onRemoteError(null, Response.<Customer>error(response.errorBody(), response.raw()));
                    }

                    @Override
                    public boolean onLocalError(Call<AccessToken> call, Throwable e) {
                        return cb.onLocalError(null, e);
                    }
                });
    }

    /**
     * Checks the register scope: both names, email, a password of at least six characters and a
     * matching repeatPassword. It posts this object only if all pass and returns that validation
     * result.
     */
    public boolean register(final ErrorHandledCallback<Customer> callback) {
        boolean isValid = validate(SCOPE_REGISTER);
        if (isValid) {
            getCustomerService().register(this)
                    .enqueue(callback);
        }
        return isValid;
    }

    /**
     * Sends this object under its own id after the update_profile checks; password is not checked
     * in this scope.
     */
    public boolean update(final ErrorHandledCallback<Customer> callback) {
        boolean isValid = validate(SCOPE_UPDATE_PROFILE);
        if (isValid) {
            getCustomerService().update(this.getId(), this)
                    .enqueue(callback);
        }
        return isValid;
    }

    /**
     * No local validation; both passwords go straight to the service.
     */
    public static void updatePassword(String oldPw, String newPw, final ErrorHandledCallback<ResponseBody> callback) {
        getCustomerService().updatePassword(oldPw, newPw)
                .enqueue(callback);
    }

    /**
     * Only the email is checked in this scope, and the outcome is left in getErrors.
     */
    public void reset(final ErrorHandledCallback<ResponseBody> callback) {
        if (validate(SCOPE_FORGOT_PASSWORD)) {
            getCustomerService().forgotPassword(this.email)
                    .enqueue(callback);
        }
    }

    /**
     * Makes this customer the only stored user, and runs only if the save scope passes. Returns
     * true only when the row was created or updated and the athlete save reported no error. Any
     * SQLException yields false.
     */
    public boolean saveDb() {

        if (validate(SCOPE_SAVE)) {

            final Connection connection = Connection.getInstance(AppApplication.get());

            try {
                // Clearing both tables first keeps at most one customer row, which getCurrentUser
                // relies on. If a later step fails, the tables can stay empty and getCurrentUser
                // then returns null.
                TableUtils.clearTable(connection.getConnectionSource(), Customer.class);
                TableUtils.clearTable(connection.getConnectionSource(), AthleteModel.class);


                Dao.CreateOrUpdateStatus status = connection.getCustomerDao().createOrUpdate(this);

                if (status.isCreated() || status.isUpdated()) {

                    final String errorAthlete = customerToAthlete();
                    if (TextUtils.isEmpty(errorAthlete)) {
                        return true;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return false;

    }

    /**
     * Copies profile values onto the athlete record, with the name as first and last name joined
     * by one space. Returns AthleteModel.save()'s result, which saveDb treats as success when
     * empty or null.
     */
    private String customerToAthlete() {
        AthleteModel athleteModel = AthleteModel.findOrCreateAthlete();
        athleteModel.setName(getFirstName() + " " + getLastName());
        athleteModel.setDob(new Date(getDob()));
        athleteModel.setHeight(getHeight());
        athleteModel.setWeight(getWeight());

        // An unset gender, like an unknown value, leaves sex unchanged.
        switch (getGender() == null ? "" : getGender()) {
            case Customer.GENDER_MALE:
                athleteModel.setSex(0);
                break;
            case Customer.GENDER_FEMALE:
                athleteModel.setSex(1);
                break;
            case Customer.GENDER_OTHER:
                athleteModel.setSex(2);
                break;
        }

        return athleteModel.save();
    }

    /**
     * Returns the first Customer row, or null when the table is empty or the query throws.
     */
    public static Customer getCurrentUser() {
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            return connection.getCustomerDao().queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void getAvatar(final ErrorHandledCallback<Avatar> callback) {
        getCustomerService().getAvatar(this.id)
                .enqueue(callback);
    }

    /**
     * The flag is stored per email address, so a different account on the same device is asked
     * again.
     */
    public void askedUpdateProfile() {
        PreferenceUtil.getInstance(AppApplication.get())
                .setAskedUpdateProfile(getEmail());
    }

    public boolean isAskedUpdateProfile() {
        return PreferenceUtil.getInstance(AppApplication.get())
                .isAskedUpdateProfile(getEmail());
    }

    /**
     * Despite its name, returns the keys of the missing fields; an empty list means the profile is
     * complete. Weight and height must be above zero here, although validate accepts zero. For
     * example, a customer with only names and email set gets gender, dob, riderLevel, country,
     * weight and height in that order.
     */
    public List<String> hasFullProfile() {

        List<String> field = new ArrayList<>();

        if (TextUtils.isEmpty(this.firstName)) {
            field.add(Customer.FIELD_FIRST_NAME);
        }

        if (TextUtils.isEmpty(this.lastName)) {
            field.add(Customer.FIELD_LAST_NAME);
        }

        if (TextUtils.isEmpty(this.email)) {
            field.add(Customer.FIELD_EMAIL);
        }

        if (TextUtils.isEmpty(this.gender)) {
            field.add(Customer.FIELD_GENDER);
        }

        if (this.dob == 0) {
            field.add(Customer.FIELD_DOB);
        }

        if (TextUtils.isEmpty(this.riderLevelId)) {
            field.add(Customer.FIELD_RIDER_LEVEL);
        }

        if (TextUtils.isEmpty(this.countryId)) {
            field.add(Customer.FIELD_COUNTRY);
        }

        if (this.weight <= 0) {
            field.add(Customer.FIELD_WEIGHT);
        }

        if (this.height <= 0) {
            field.add(Customer.FIELD_HEIGHT);
        }

        return field;
    }
    /**
     * Runs every field check for the scope into a fresh map and returns true when none failed.
     * Each check adds at most one message, under its own field key.
     */
    public boolean validate(String scope) {
        errors = new HashMap<>();
        validateFirstName(scope, errors);
        validateLastName(scope, errors);
        validateGender(scope, errors);
        validateDob(scope, errors);
        validateEmail(scope, errors);
        validatePassword(scope, errors);
        validateRepeatPassword(scope, errors);
        validateRiderLevelId(scope, errors);
        validateCountryId(scope, errors);
        validateWeight(scope, errors);
        validateHeight(scope, errors);

        return errors.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    /**
     * HashMap keeps no insertion order, so the message returned is arbitrary and not necessarily
     * from the first field checked. Returns null when there are no errors.
     */
    public String getFirstError() {
        if (!errors.isEmpty()) {
            for (String error : errors.values()) {
                return error;
            }
        }
        return null;
    }

    /**
     * Reflects the last validate call without re-running it; a new instance starts out valid.
     */
    public boolean isValid() {
        return errors.isEmpty();
    }

    private String validateFirstName(String scope, HashMap<String, String> errors) {
        String error = null;
        if ((Customer.SCOPE_REGISTER.equals(scope) || Customer.SCOPE_UPDATE_PROFILE.equals(scope))
                && TextUtils.isEmpty(this.firstName)) {
            error = ctx.getString(R.string.first_name_cannot_be_empty);
            errors.put(Customer.FIELD_FIRST_NAME, error);
        }

        return error;
    }

    private String validateLastName(String scope, HashMap<String, String> errors) {
        String error = null;
        if ((Customer.SCOPE_REGISTER.equals(scope) || Customer.SCOPE_UPDATE_PROFILE.equals(scope))
                && TextUtils.isEmpty(this.lastName)) {
            error = ctx.getString(R.string.last_name_cannot_be_empty);
            errors.put(Customer.FIELD_LAST_NAME, error);
        }

        return error;
    }

    private String validateGender(String scope, HashMap<String, String> errors) {
        return null;
    }

    private String validateDob(String scope, HashMap<String, String> errors) {
        // dob is epoch milliseconds, so a birth date before 1970 is negative and still valid.
        return null;
    }

    /**
     * Checked in every scope, including save and forgot_password. Empty input gets the empty
     * message; otherwise the whole string must match Android's EMAIL_ADDRESS pattern.
     */
    private String validateEmail(String scope, HashMap<String, String> errors) {
        String error = null;
        if (TextUtils.isEmpty(this.email)) {
            error = ctx.getString(R.string.email_cannot_be_empty);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(this.email).matches()) {
            error = ctx.getString(R.string.email_is_invalid);
        }

        if (!TextUtils.isEmpty(error)) {
            errors.put(Customer.FIELD_EMAIL, error);
        }

        return error;
    }

    /**
     * An empty password gets the empty message, and one shorter than six characters gets the
     * length message. Other scopes ignore password entirely.
     */
    private String validatePassword(String scope, HashMap<String, String> errors) {
        String error = null;
        if (Customer.SCOPE_REGISTER.equals(scope) || Customer.SCOPE_LOGIN.equals(scope)) {
            if (TextUtils.isEmpty(this.password)) {
                error = ctx.getString(R.string.password_cannot_be_empty);
            } else if (this.password.length() < 6) {
                error = ctx.getString(R.string.password_minimum_length);
            }

            if (!TextUtils.isEmpty(error)) {
                errors.put(Customer.FIELD_PASSWORD, error);
            }
        }

        return error;
    }

    private String validateRepeatPassword(String scope, HashMap<String, String> errors) {
        String error = null;

        // Fails when repeatPassword is empty or differs from password, with case-sensitive
        // comparison.
        if (Customer.SCOPE_REGISTER.equals(scope) &&
                (TextUtils.isEmpty(this.repeatPassword)
                        || !this.repeatPassword.equals(this.password))) {
            error = ctx.getString(R.string.repeat_password_is_invalid);
            errors.put(Customer.FIELD_REPEAT_PASSWORD, error);
        }

        return error;
    }

    private String validateRiderLevelId(String scope, HashMap<String, String> errors) {
        return null;
    }

    private String validateCountryId(String scope, HashMap<String, String> errors) {
        return null;
    }

    /**
     * Zero passes as unset; only negative values fail.
     */
    private String validateWeight(String scope, HashMap<String, String> errors) {
        String error = null;
        if (this.weight < 0) {
            error = ctx.getString(R.string.weight_is_invalid);
            errors.put(Customer.FIELD_WEIGHT, error);
        }

        return error;
    }

    private String validateHeight(String scope, HashMap<String, String> errors) {
        String error = null;
        if (this.height < 0) {
            error = ctx.getString(R.string.height_is_invalid);
            errors.put(Customer.FIELD_HEIGHT, error);
        }

        return error;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getDob() {
        return dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRiderLevelId() {
        return riderLevelId;
    }

    public void setRiderLevelId(String riderLevelId) {
        this.riderLevelId = riderLevelId;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getRepeatPassword() {
        return repeatPassword;
    }

    public void setRepeatPassword(String repeatPassword) {
        this.repeatPassword = repeatPassword;
    }

    public boolean isEmailMarketing() {
        return emailMarketing;
    }

    public void setEmailMarketing(boolean emailMarketing) {
        this.emailMarketing = emailMarketing;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
