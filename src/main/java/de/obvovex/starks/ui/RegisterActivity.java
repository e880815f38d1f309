/*
 * Drives a registration form: it collects personal, address and login details, checks them locally
 * and sends them to a server in the background. onCreate binds the views, builds the action bar,
 * wires listeners, loads a bundled country list and restyles cursors. The country field opens a
 * picker activity, and the chosen country comes back through onActivityResult. Pressing register
 * runs the field checks in order and then the terms check, builds a RegisterModel and passes it to
 * HttpClientHelper on a background task. A server error is parsed as JSON to focus the offending
 * field, and a success message opens a separate message screen.
 */
package de.obvovex.starks.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.obvovex.BaseActivity;
import de.obvovex.DebeseApp;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Country;
import de.obvovex.model.RegisterModel;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.utils.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the view references and the form state (chosen salutation, chosen country, picker
 * calendar) that the listeners update and register() reads.
 */
public class RegisterActivity extends BaseActivity {

    private ActionBar actionBar;
    private TextView backButton;
    private RelativeLayout registerCountryLayout;
    private ScrollView scrollView;
    /**
     * Filled once by loadCountries and passed whole to the country picker activity.
     */
    private List<Country> countries = new ArrayList<>();
    private TextView termsText;

    private SegmentedGroup segmentedControl;

    private EditText forenameText;
    private EditText surnameText;
    private EditText birthDateText;
    private EditText streetText;
    private EditText postCodeText;
    private EditText placeText;
    private EditText landText;
    private EditText passwordText;
    private EditText confirmPasswordText;
    private EditText emailText;

    private CheckBox checkBox;

    private ImageView registerButton;
    private TextView loginText;

    private final int SALUTATION_CODE = 7;
    private static final int COUNTRY_CODE = 10;
    private static final String SALUTATION_EXTRAS =  "SALUTATION";
    private static final String MESSAGE_SUCCESS_EXTRAS =  "MESSAGE_SUCCESS";
    private static final String COUNTRY = "Country";

    /**
     * Stays null until the picker returns a country; getModel then falls back to the app's default
     * country code.
     */
    private Country country;
    /**
     * Shared between didPressedCalendarButton, which resets it, and the date listener, which
     * stores the accepted date in it before formatting.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Holds the localized salutation string; getSalutation compares it against the "Mrs" resource
     * to choose the code that is sent.
     */
    private String salutationText;

    private RadioButton radioButtonMr;
    private RadioButton radioButtonMrs;
    private TextView salutationTextView;
    private TextView confirmPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Must run first: every later step in onCreate reads the view fields it assigns, and
        // setListeners also needs backButton from setupActionBar.
        loadResources();
        setupActionBar();
        setListeners();
        setTermText();
        loadCountries();
        setEditTextCursors();
    }

    /**
     * set Text with terms and underline for part of it
     */
    private void setTermText() {
        // The two resources hold the underline's start and end character offsets as numeric text,
        // so the underlined span can be set per language without code changes.
        String termsString = getResources().getString(R.string.register_activity_terms);
        SpannableString content = new SpannableString(termsString);
        String startString = getResources().getString(R.string.register_start_underline);
        String end = getResources().getString(R.string.register_end_underline);

        content.setSpan(new UnderlineSpan(),
                Integer.parseInt(startString),
                Integer.parseInt(end),
                0);
        termsText.setText(content);
    }

    /**
     * load resources from xml
     */
    private void loadResources() {
        registerCountryLayout = (RelativeLayout) findViewById(R.id.register_country_layout);
        forenameText = (EditText) findViewById(R.id.register_forename_id);
        surnameText = (EditText) findViewById(R.id.register_surname_id);
        birthDateText = (EditText) findViewById(R.id.register_birth_date_id);
        streetText = (EditText) findViewById(R.id.register_street_id);
        postCodeText = (EditText) findViewById(R.id.register_postcode_id);
        placeText = (EditText) findViewById(R.id.register_place_id);
        landText = (EditText) findViewById(R.id.register_land_id);
        passwordText = (EditText) findViewById(R.id.register_password_id);
        confirmPasswordText = (EditText) findViewById(R.id.register_confirm_password_id);
        checkBox = (CheckBox) findViewById(R.id.register_checkbox_id);
        emailText = (EditText) findViewById(R.id.register_email_id);
        registerButton = (ImageView) findViewById(R.id.register_button);
        loginText = (TextView) findViewById(R.id.register_login_text_id);
        termsText = (TextView) findViewById(R.id.terms_text_view_id);
        segmentedControl = (SegmentedGroup) findViewById(R.id.segmented_control);
        radioButtonMr = (RadioButton) findViewById(R.id.register_mr_id);
        radioButtonMrs = (RadioButton) findViewById(R.id.register_mrs_id);
        salutationTextView = (TextView) findViewById(R.id.register_salutation_id);
        confirmPasswordTextView = (TextView) findViewById(R.id.register_confirm_password_text_id);
        scrollView = (ScrollView) findViewById(R.id.register_scroll_view);
    }

    /**
     * setup actionbar
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        // The custom action bar layout is inflated without a parent and attached by setCustomView.
        final View v = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.action_bar_layout_register, null);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, params);
        // Posted so it runs after the custom view is attached to its Toolbar; getParent is only
        // the Toolbar then, and zero insets let the view span the full width.
        v.post(new Runnable() {
            @Override
            public void run() {
                final Toolbar parent =(Toolbar) v.getParent();
                if(parent != null) {
                    parent.setContentInsetsAbsolute(0, 0);
                }
            }
        });
        // The back button lives inside the custom action bar view, so it can only be looked up
        // after setCustomView.
        backButton = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_left_button);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Waits 500 ms after resume and then announces the salutation label as focused, so
        // accessibility services start reading the form at its top.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Posted to the label itself, so this runs on the UI thread and no thread is left
                // behind.
                salutationTextView = (TextView) findViewById(R.id.register_salutation_id);
                salutationTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        salutationTextView.postDelayed(task, 500);

    }

    /**
     * set view listeners for the RegisterActivity
     */
    private void setListeners() {
        forenameText.clearFocus();
        salutationTextView.requestFocus();
        // Selects "Mr" and sets salutationText to match it; the change listener is attached only
        // afterwards, so this default does not rely on a callback.
        radioButtonMr.toggle();
        salutationText = getResources().getString(R.string.register_salutation_mr);


        // Keeps salutationText in step with the segmented control; ids other than the two radio
        // buttons leave it unchanged.
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                switch (checkedId) {
                    case R.id.register_mr_id:
                        salutationText = getResources().getString(R.string.register_salutation_mr);
                        break;
                    case R.id.register_mrs_id:
                        salutationText = getResources().getString(R.string.register_salutation_mrs);
                        break;
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the login screen and finishes this activity, so back navigation does
                // not come back to the form.
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressedCalendarButton();
            }
        });

        registerCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectCountryActivity();
            }
        });



        // Uses the label beside the confirm field as a hint: it shows its text only while the
        // field is empty and is blanked as soon as something is typed.
        confirmPasswordText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(s.toString().length() == 0) {
                    confirmPasswordTextView.setText(getText(R.string.register_activity_confirm_password));
                } else {
                    confirmPasswordTextView.setText("");
                }

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressedRegisterButton();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressedLoginText();
            }
        });

        // Single-line mode makes the keyboard offer a Next action instead of a newline, which the
        // listener below relies on.
        forenameText.setSingleLine(true);
        forenameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // "Next" moves focus by hand along forename to surname and, in the listeners
                // below, street to postcode to place; any other action returns false and keeps the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    surnameText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        postCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    placeText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        placeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // The country field accepts no typing, so "Next" from place opens the country
                    // picker through its click listener instead of moving focus.
                    landText.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        streetText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    postCodeText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // With no input type the country field never raises a keyboard; tapping it opens the
        // picker.
        landText.setInputType(InputType.TYPE_NULL);
        landText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelectCountryActivity();
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTermsActivity();
            }
        });

    }

    /**
     * start Terms Activity
     */
    private void startTermsActivity() {
        Intent i = new Intent(this, TermsActivity.class);
        startActivity(i);
    }


    private void didPressedRegisterButton() {

        // Field checks run before the terms box, so the terms toast appears only once every field
        // has passed.
        if(fieldsValid()) {
            if(checkBox.isChecked()) {
                register();
            } else {
                Utils.showToast(getResources().getString(R.string.register_terms_validation), this);
            }
        }

    }

    /**
     * check the registration and login fields
     *
     * @return true or false depending on success
     */
    private boolean fieldsValid() {
        // Short-circuits at the first failed check, so only one toast and one focus change happen
        // per press; the order is name, birth date, street, city, country, email, then password.
        return registerValid() &&
               loginValid();

    }

    private boolean registerValid() {
        return (nameValid() && birthValid() && streetValid() && cityValid() && countryValid());
    }

    /**
     * Forename is checked before surname; each failure scrolls to the top, where these fields sit,
     * and focuses the empty one.
     */
    private boolean nameValid() {
        boolean nameValid = false;
        if(forenameText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_first_name_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            forenameText.requestFocus();
        } else if(surnameText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_last_name_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            surnameText.requestFocus();
        }else {
            nameValid = true;
        }
        return nameValid;
    }

    private boolean streetNumberValid(){
        String containNumbers = ".*\\d+.*";
        boolean valid=true;

        if (streetText.getText().toString().matches(containNumbers)) {
            Utils.showToast(getResources().getString(R.string.register_street_number_validation), this);
            valid=false;
        }
        return valid;
    }

    private boolean streetValid() {
        boolean streetValid = true;
        if (streetText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_street_name_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            streetText.requestFocus();
            streetValid = false;
        } else {
            streetValid = true;
        }
        return streetValid;
    }

    /**
     * Only emptiness is checked; the text can only come from the date picker in dd.MM.yyyy form.
     */
    private boolean birthValid() {

        boolean birthValid = true;
        if (birthDateText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_birth_date_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            birthDateText.requestFocus();
            birthValid = false;
        } else {
            birthValid = true;
        }
        return birthValid;
    }

    private boolean cityValid() {

        boolean cityValid = true;
        if (placeText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_city_name_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            placeText.requestFocus();
            cityValid = false;
        } else {
            cityValid = true;
        }
        return cityValid;
    }

    /**
     * The country field is filled from the picker or preset by loadCountries when the default code
     * is found in the list.
     */
    private boolean countryValid() {

        boolean validCountry = true;
        if (landText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_country_name_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            landText.requestFocus();
            validCountry = false;
        } else {
            validCountry = true;
        }
        return validCountry;
    }

    private boolean loginValid() {

        return isEmailValid() && isPasswordValid();

    }

    private boolean isEmailValid() {
        String emailValidation = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        boolean emailValid = true;
        if (!emailText.getText().toString().matches(emailValidation)) {
            Utils.showToast(getResources().getString(R.string.register_email_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            emailText.requestFocus();
            emailValid = false;
        } else {
            emailValid = true;
        }
        return emailValid;
    }

    private boolean isPasswordValid() {

        boolean passwordValid = true;
        // Only emptiness is checked here; email and password sit at the bottom of the form, so
        // failures scroll down.
        if (passwordText.getText().toString().isEmpty()) {
            Utils.showToast(getResources().getString(R.string.register_password_validation), this);
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            passwordText.requestFocus();
            passwordValid = false;
        } else {
            passwordValid = true;
        }
        return passwordValid;
    }

    private void didPressedLoginText() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private RegisterModel getModel() {
        RegisterModel model = new RegisterModel();
        // Reads every value straight from the views; this runs on the UI thread in register()
        // before the background task starts.
        model.setSalutation(getSalutation());
        model.setForename(forenameText.getText().toString());
        model.setSurname(surnameText.getText().toString());
        model.setBirthDate(birthDateText.getText().toString());
        model.setStreet(getStreet());
        // The street number is always sent empty, and the street field's whole text goes into
        // street.
        model.setStreetNumber("");
        model.setPostCode(postCodeText.getText().toString());
        model.setPlace(placeText.getText().toString());
        model.setTerms(checkBox.isChecked());

        // Mirrors loadCountries: with no pick, the code sent is the same default whose name was
        // preset in the country field.
        if(country != null) {
            model.setLand(country.getCode());
        } else {
            model.setLand(DebeseApp.COUNTRY);
        }
        model.setEmail(emailText.getText().toString());
        model.setPassword(passwordText.getText().toString());
        model.setConfirmPassword(confirmPasswordText.getText().toString());
        return model;

    }

    private String getSalutation() {
        // Sends "0" when the Mrs string is selected and "1" for anything else, including the Mr
        // default.
        return (salutationText.equals(getResources().getString(R.string.register_salutation_mrs)) ? "0" : "1");
    }

    private String getStreet() {
        return streetText.getText().toString();
    }

    private void register() {
        // The helper is final and shared with the task's callbacks: doInBackground calls register,
        // and onPostExecute reads the success message it stored.
        final HttpClientHelper helper = new HttpClientHelper(this, StarksApp.getType());
        final RegisterModel model = getModel();
        // The model is read from the views here on the UI thread; doInBackground always returns
        // null, so onPostExecute checks the helper's success message instead of the result.
        PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    helper.register(model);
                } catch (final Exception e) {
                    // Failures are logged and then shown on the UI thread, because showError
                    // touches views; a missing exception message becomes the generic connection
                    // error text.
                    Crashlytics.logException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(e.getMessage() != null ? e.getMessage() : getString(R.string.connection_error));
                        }
                    });
                }
                return null;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // An empty message means nothing succeeded; clearing it after display keeps the
                // same message from being shown again by a later run with the same helper.
                if(!helper.getSuccessfullMessage().isEmpty()){
                    showPopupMessageSuccess(helper.getSuccessfullMessage());
                    helper.setSuccessfullMessage("");
                }

            }
        }) {
        });
    }

    private void showPopupMessageSuccess(String successfullRegisterMessage) {
        Intent intent = new Intent(RegisterActivity.this, GeneralMessageActivity.class);
        // The message travels to GeneralMessageActivity under the MESSAGE_SUCCESS key.
        intent.putExtra(MESSAGE_SUCCESS_EXTRAS, successfullRegisterMessage);
        startActivity(intent);
    }


    private void didPressedCalendarButton() {
        // Resets the shared calendar to a fixed start on every tap, so the picker always opens
        // there rather than at the previously chosen date.
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        openDialog();
    }

    /**
     * Open CustomDatePickerDialog
     *
     */
    private void openDialog() {
        CustomDatePickerDialog.OnDateSetListener dateSetListener = new CustomDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                int yearCal = cal.get(Calendar.YEAR);
                int monthCal = cal.get(Calendar.MONTH);
                int dayCal = cal.get(Calendar.DAY_OF_MONTH);

                // Accepts only a date at least two years before today: when the current year is
                // Y+2 a pick in year Y passes only if today's month is later, or the month is
                // equal and today's day is the same or later; any later year is ignored silently.
                if (yearCal >  year + 2 || (yearCal == year + 2 && monthCal > monthOfYear ||
                        (yearCal == year + 2 && monthCal == monthOfYear && dayCal >= dayOfMonth) ) )
                {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String myFormat = "dd.MM.yyyy";
                    // Locale.ENGLISH fixes the digits and pattern regardless of device locale,
                    // e.g. day 5, month index 2, year Y becomes "05.03.Y".
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                    birthDateText.setText(dateFormatter.format(calendar.getTime()));

                }
            }

        };
        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(RegisterActivity.this, dateSetListener, calendar
                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at the current moment; the two-year rule above is only enforced when a
        // date is set.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case COUNTRY_CODE:
                if (resultCode == RESULT_OK) {
                    // Only results for COUNTRY_CODE with RESULT_OK are used; a null country leaves
                    // the previous choice and text in place.
                    country = (Country) data.getSerializableExtra(COUNTRY);
                    if(country != null) {
                        landText.setText(country.getName());
                    }
                }
                break;
        }

    }

    /**
     * Start SelectCountryActivity for choosing a country from the list
     *
     */
    private void startSelectCountryActivity() {
        Intent intent = new Intent(this, SelectCountryActivity.class);
        // The list is passed whole as a Serializable extra; the picker returns its choice under
        // the "Country" key.
        intent.putExtra("countries", (Serializable) countries);

        startActivityForResult(intent, COUNTRY_CODE);
    }

    /**
     * Load country JSON data file
     *
     */
    public String loadJSONFromFile() {
        String json = null;
        try {

            InputStream is = getResources().openRawResource(R.raw.countries);

            // Reads the whole raw resource in one buffer sized by available() and decodes it as
            // UTF-8; an IOException returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Load countries from Array and set auto country
     *
     */
    public void loadCountries() {
        try {
            // Expects a JSON array of objects with "name", "code" and "dial_code"; a missing key
            // throws JSONException, which stops the loop and is only logged.
            JSONArray jsonArray = new JSONArray(loadJSONFromFile());

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Country country = new Country();
                country.setName(jsonObject.getString("name"));
                country.setCode(jsonObject.getString("code"));
                country.setDialCode(jsonObject.getString("dial_code"));
                countries.add(country);
                // Presets the country field with the name of the entry whose code equals the app
                // default, so the form starts with that country shown.
                if(country.getCode().equals(DebeseApp.COUNTRY)) {
                    landText.setText(country.getName());
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Change the default cursor
     *
     */
    public void setEditTextCursors() {
        try
        {

            // Sets the private TextView field holding the cursor drawable by reflection; if the
            // platform lacks the field, the exception is printed and the default cursors remain.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(surnameText, R.drawable.edit_text_cursor);
            f.set(forenameText, R.drawable.edit_text_cursor);
            f.set(streetText, R.drawable.edit_text_cursor);
            f.set(postCodeText, R.drawable.edit_text_cursor);
            f.set(placeText, R.drawable.edit_text_cursor);
            f.set(landText, R.drawable.edit_text_cursor);
            f.set(passwordText, R.drawable.edit_text_cursor);
            f.set(confirmPasswordText, R.drawable.edit_text_cursor);
            f.set(emailText, R.drawable.edit_text_cursor);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Show Error from doInBackground method
     */
    public void showError(String serverMessage) {
        try {
            // Expects a body like {"err": message, "err_arr": text holding a JSON object keyed by
            // field}; when err_arr is missing, optString gives "", which fails to parse and lands
            // in the catch below.
            JSONObject jsonObject = new JSONObject(serverMessage);
            String err_arr = jsonObject.optString("err_arr");

            JSONObject jsonErrObject = new JSONObject(err_arr);
            String err = jsonObject.optString("err");
            Iterator<String> errorKeys = jsonErrObject.keys();

            // Only the first key of err_arr selects which field gets focus; an empty object names
            // no field, so only its message is shown.
            if (!errorKeys.hasNext()) {
                Utils.showToast(err, this);
                return;
            }
            // Maps server keys to views: "name" to forename, "dob" to birth date, "city" to place,
            // "pw" to password, and the others to their like-named fields; a key outside this list
            // only produces no toast.
            String key = errorKeys.next();

            if (key.equals("name")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                forenameText.requestFocus();
            } else if (key.equals("surname")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                surnameText.requestFocus();
            } else if (key.equals("dob")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                birthDateText.requestFocus();
            } else if (key.equals("street")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                streetText.requestFocus();
            } else if (key.equals("city")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                placeText.requestFocus();
            } else if (key.equals("email")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                emailText.requestFocus();
            } else if (key.equals("pw")) {
                Utils.showToast(err, this);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                passwordText.requestFocus();
            }

        } catch (JSONException e) {
            // A message that is not JSON, such as a network error text, ends here and is shown
            // as it is.
            Crashlytics.logException(e);
            Utils.showToast(serverMessage, this);
        }
    }

}
