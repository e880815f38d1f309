package de.obvovex.starks.ui;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The birth date picker of the register screen.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

    /**
     * month is zero-based, as in DatePickerDialog and Calendar.
     */
    public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }
}
