/*
 * Checks the registration form: sending a complete form to the film service, the order of the
 * field checks, the two-year birth date limit, the terms link, service errors tied to fields, the
 * country picker, and that resume focuses the salutation on the UI thread without leaving threads
 * behind. The helpers act as a user would: fill types the fields and ticks the terms box, pickDate
 * uses the date dialog the form opens, and pickCountry runs the country screen and hands its
 * result back with receiveResult. Each test opens its own form.
 */
package de.obvovex.starks.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Country;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends StarksTestCase {

    private static RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every field the user types, and the terms box ticked; birth date and country stay as they are. */
    private static void fill(RegisterActivity a, String email) {
        set(a, R.id.register_forename_id, "Anna");
        set(a, R.id.register_surname_id, "Muster");
        set(a, R.id.register_street_id, "Hauptstraße 5");
        set(a, R.id.register_postcode_id, "10115");
        set(a, R.id.register_place_id, "Berlin");
        set(a, R.id.register_email_id, email);
        set(a, R.id.register_password_id, "geheim9");
        set(a, R.id.register_confirm_password_id, "geheim9");
        // performClick toggles the box, so calling fill twice on one form would untick it.
        a.findViewById(R.id.register_checkbox_id).performClick();
    }

    /** Taps the birth date, sets the picker's date and presses the dialog's OK. */
    private static void pickDate(RegisterActivity a, Calendar c) {
        a.findViewById(R.id.register_birth_date_id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The form's own dialog subclass must be the one shown.
        assertTrue(dialog instanceof CustomDatePickerDialog);
        // The picker opens at 1980 each time, also after a date was taken.
        assertEquals(1980, shadowOf(dialog).getYear());
        dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the date callback has updated the field before the caller reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the country list from the form, taps a row and hands its result back to the form. */
    private static Country pickCountry(RegisterActivity a, int row) {
        a.findViewById(R.id.register_land_id).performClick();
        // receiveResult needs the same intent that started the country screen, so it is kept here.
        Intent pick = shadowOf(a).getNextStartedActivity();
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        // A tap on a row must finish the country screen with RESULT_OK and the chosen country.
        shadowOf((ListView) select.findViewById(R.id.select_country_list)).performItemClick(row);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent data = shadowOf(select).getResultIntent();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        // The chosen country comes back as a Serializable extra named Country.
        return (Country) data.getSerializableExtra("Country");
    }

    @Test
    public void registerSendsTheFormAndShowsTheServiceMessage() throws Exception {
        RegisterActivity a = open();
        // Without a chosen country, the form shows Deutschland.
        assertEquals("Deutschland", text(a, R.id.register_land_id));
        // nanoTime makes the address new on each run, so the service does not refuse it as already
        // registered.
        String email = "reg" + System.nanoTime() + "@example.com";
        a.findViewById(R.id.register_mrs_id).performClick();
        fill(a, email);
        Calendar birth = Calendar.getInstance();
        birth.set(1990, Calendar.JUNE, 15);
        pickDate(a, birth);
        assertEquals("15.06.1990", text(a, R.id.register_birth_date_id));
        // Row 28 gives code AT, and the field shows its German name.
        assertEquals("AT", pickCountry(a, 28).getCode());
        assertEquals("Österreich", text(a, R.id.register_land_id));

        a.findViewById(R.id.register_button).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        GeneralMessageActivity message = startNext(GeneralMessageActivity.class);
        assertTrue(text(message, R.id.general_message_text).contains(email));
        // the service took the account: it logs in with the form's password
        new HttpClientHelper(app, StarksApp.getType()).login(email, "geheim9");
    }

    /** Clicks register and expects exactly one toast with the message, and focus on the field. */
    private static void expect(RegisterActivity a, int message, int field) {
        // reset clears earlier toasts, so the count covers only this click.
        ShadowToast.reset();
        a.findViewById(R.id.register_button).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        // The field's resource name is the failure message, so a wrong focus names the field.
        assertTrue(a.getResources().getResourceEntryName(field), a.findViewById(field).isFocused());
    }

    @Test
    public void fieldChecksRunInOrderAndFocusTheFirstBadField() {
        RegisterActivity a = open();
        set(a, R.id.register_land_id, "");
        // Each step fixes the field just reported and expects the next check, fixing the order
        // forename, surname, birth date, street, place, country, email, password, terms; postcode
        // and password confirmation stay empty throughout.
        expect(a, R.string.register_first_name_validation, R.id.register_forename_id);
        set(a, R.id.register_forename_id, "Anna");
        expect(a, R.string.register_last_name_validation, R.id.register_surname_id);
        set(a, R.id.register_surname_id, "Muster");
        expect(a, R.string.register_birth_date_validation, R.id.register_birth_date_id);
        set(a, R.id.register_birth_date_id, "15.06.1990");
        expect(a, R.string.register_street_name_validation, R.id.register_street_id);
        set(a, R.id.register_street_id, "Hauptstraße 5");
        expect(a, R.string.register_city_name_validation, R.id.register_place_id);
        set(a, R.id.register_place_id, "Berlin");
        expect(a, R.string.register_country_name_validation, R.id.register_land_id);
        set(a, R.id.register_land_id, "Deutschland");
        set(a, R.id.register_email_id, "anna@example");
        expect(a, R.string.register_email_validation, R.id.register_email_id);
        set(a, R.id.register_email_id, "anna@example.com");
        expect(a, R.string.register_password_validation, R.id.register_password_id);
        set(a, R.id.register_password_id, "geheim9");
        // The terms error puts focus on the password field, not on the checkbox.
        expect(a, R.string.register_terms_validation, R.id.register_password_id);
    }

    @Test
    public void birthDateIsTakenOnlyTwoOrMoreYearsBack() {
        RegisterActivity a = open();
        Calendar c = Calendar.getInstance();
        // Today minus two years plus one day is one day short of the limit, so the field stays
        // empty.
        c.add(Calendar.YEAR, -2);
        c.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(a, c);
        assertEquals("", text(a, R.id.register_birth_date_id));
        // One day back is exactly two years, which is taken.
        c.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(a, c);
        // The expected text uses the form's dd.MM.yyyy pattern.
        String boundary = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(c.getTime());
        assertEquals(boundary, text(a, R.id.register_birth_date_id));
        // Six months later is refused again, and the field keeps the date taken before.
        c.add(Calendar.MONTH, 6);
        pickDate(a, c);
        assertEquals(boundary, text(a, R.id.register_birth_date_id));
    }

    @Test
    public void termsLinkOpensTerms() {
        RegisterActivity a = open();
        a.findViewById(R.id.terms_text_view_id).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceFieldErrorShowsItsToastAndFocusesThatField() {
        RegisterActivity a = open();
        // EMAIL from the base case is an address the service already knows, so it answers with an
        // email field error.
        fill(a, EMAIL);
        set(a, R.id.register_birth_date_id, "15.06.1990");
        a.findViewById(R.id.register_button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.register_email_id).isFocused());
        // A refused registration must start no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void countryListIsPreselectedFromTheLookupAndGivesTheTappedCountry() {
        RegisterActivity a;
        // COUNTRY is static and the app's lookup may overwrite it, so the form is reopened until
        // FR is still set after it was built.
        do {
            DebeseApp.COUNTRY = "FR";
            a = open();
        } while (!"FR".equals(DebeseApp.COUNTRY)); // the app's own geo lookup may land meanwhile
        assertEquals("Frankreich", text(a, R.id.register_land_id));

        a.findViewById(R.id.register_country_layout).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        List<Country> countries = (List<Country>) pick.getSerializableExtra("countries");
        // The intent carries all 46 countries to the picker.
        assertEquals(46, countries.size());
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.select_country_list);
        // Row 5 of the picker is China, the row picked below.
        assertEquals("China", list.getAdapter().getItem(5));
        // A cancelled pick keeps the preselected country.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("Frankreich", text(a, R.id.register_land_id));

        Country china = pickCountry(a, 5);
        assertEquals("CN", china.getCode());
        assertEquals("China", text(a, R.id.register_land_id));
    }

    @Test
    public void errorsWithoutAFieldStillShowAToast() {
        RegisterActivity a = open();
        // An error whose err_arr names no field still shows its err text as a toast.
        a.showError("{\"err\":\"Die Registrierung ist fehlgeschlagen.\",\"err_arr\":{}}");
        assertEquals("Die Registrierung ist fehlgeschlagen.", ShadowToast.getTextOfLatestToast());

        fill(a, "neu@example.com");
        set(a, R.id.register_birth_date_id, "15.06.1990");
        // Uses the other test's handler, which makes requests fail with an exception without a
        // message.
        ForgotPasswordActivityTest.failRequestsWithoutMessage();
        a.findViewById(R.id.register_button).performClick();
        waitFor(() -> a.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static long executorThreads() {
        // Counts live threads named pool-..., the names the Executors default thread factory
        // gives.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void resumeFocusesTheSalutationOnTheUiThreadAndLeavesNoThread() {
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        List<Thread> senders = new CopyOnWriteArrayList<>();
        // The delegate records which thread sends each accessibility event from the salutation
        // view.
        c.get().findViewById(R.id.register_salutation_id).setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                senders.add(Thread.currentThread());
            }
        });
        long threads = executorThreads();
        // Two pause and resume cycles must leave no more pool threads than before.
        c.pause().resume().pause().resume();
        assertEquals(threads, executorThreads());
        // Runs main-looper tasks posted up to 500 ms ahead, so delayed work from the resumes runs
        // now.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> senders.size() == 3);
        for (Thread t : senders) {
            // Under Robolectric, the test thread is the main thread, so each event must come from
            // it.
            assertSame(Thread.currentThread(), t);
        }
    }
}
