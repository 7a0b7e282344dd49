/*
 * Collects the details for signing up with an email address and passes them to the inherited
 * seven-argument signup method. Name, surname, email and the two password fields are plain text
 * fields. Gender and birthday are never typed: focusing or tapping their fields opens a picker
 * dialog, and the result is kept in selectedGender or selectedBirthday. Each pick then moves focus
 * to the next field, so choosing a gender opens the birthday picker, and choosing a birthday moves
 * on to the email field.
 */
package com.tellazo.shoppoints.ui.profile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.BirthdayPickerDialog;
import com.tellazo.shoppoints.alerts.GenderPickerDialog;
import com.tellazo.shoppoints.model.User;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EmailRegistrationActivity extends AuthorizationActivity {
    
    /**
     * Shared by every instance and set up once, when the class loads. The pattern "d MMMM yyyy"
     * prints the day number, the full month name and the four-digit year.
     */
    private static final SimpleDateFormat birthdayDateFormatter = new SimpleDateFormat("d MMMM yyyy", new Locale("ru_RU"));
    static {
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale("ru_RU"));
        symbols.setMonths(SPApplication.getInstance().getResources().getStringArray(R.array.months));
        birthdayDateFormatter.setDateFormatSymbols(symbols);
    }
    
    private EditText nameField;
    private EditText surnameField;
    
    private EditText genderField;
    /**
     * Starts as UNKNOWN in onCreate and is passed to the gender dialog as its current choice.
     */
    private User.Sex selectedGender;
    
    private EditText birthdayField;
    /**
     * Stays null until a birthday is picked; signup turns null into Long.MIN_VALUE.
     */
    private GregorianCalendar selectedBirthday = null;
    
    private EditText emailField;
    private EditText passwordField;
    private EditText passwordRepeatField;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_with_email_activity);
        
        nameField = (EditText) findViewById(R.id.nameField);
        surnameField = (EditText) findViewById(R.id.surnameField);
        
        genderField = (EditText) findViewById(R.id.genderField);
        birthdayField = (EditText) findViewById(R.id.birthdayField);
        
        emailField = (EditText) findViewById(R.id.emailField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        passwordRepeatField = (EditText) findViewById(R.id.passwordRepeatField);
        // Sets the default typeface, because password fields can fall back to a different font.
        // The transformation method still masks the typed characters.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordRepeatField.setTypeface(Typeface.DEFAULT);
        passwordRepeatField.setTransformationMethod(new PasswordTransformationMethod());
        passwordRepeatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, Done or a hardware Enter key-down on the last field hides the keyboard.
                // Returning false leaves the event unconsumed, so the default editor action still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        // A tap on an unfocused EditText only moves focus to it and does not fire a click. The
        // focus listener covers that first tap, and the click listener covers later taps while the
        // field already has focus.
        genderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    pickGender();
                }
            }
        });
        genderField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGender();
            }
        });
        
        birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    pickBirthday();
                }
            }
        });
        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBirthday();
            }
        });
        
        // Set before the user can open any dialog, so the gender picker never gets a null
        // selection.
        selectedGender = User.Sex.UNKNOWN;
    }
    
    /**
     * Opens the gender dialog with the current choice preselected. On selection it stores the
     * value, shows its title and moves focus to the birthday field, which opens the birthday
     * picker through that field's focus listener.
     */
    private void pickGender() {
        new GenderPickerDialog(EmailRegistrationActivity.this, selectedGender, new GenderPickerDialog.OnGenderSelectedListener() {
            @Override
            public void onGenderSelected(User.Sex gender) {
                selectedGender = gender;
                genderField.setText(gender.getTitle());
                birthdayField.requestFocus();
            }
        }).show();
    }
    
    /**
     * Opens the birthday dialog with the last chosen date, or null the first time. On selection it
     * stores the calendar, formats it with the custom month names and moves focus to the email
     * field.
     */
    private void pickBirthday() {
        new BirthdayPickerDialog(EmailRegistrationActivity.this, selectedBirthday, new BirthdayPickerDialog.OnBirthdaySelectedListener() {
            @Override
            public void onBirthdaySelected(GregorianCalendar birthday) {
                selectedBirthday = birthday;
                birthdayField.setText(birthdayDateFormatter.format(birthday.getTime()));
                emailField.requestFocus();
            }
        }).show();
    }
    
    /**
     * Long.MIN_VALUE stands for "no birthday chosen". Otherwise the value is epoch milliseconds
     * from the picked calendar. The strings are passed exactly as entered, and this method does no
     * checks of its own.
     */
    public void signup(View v) {
        long birthday = selectedBirthday == null ? Long.MIN_VALUE : selectedBirthday.getTimeInMillis();
        signup(emailField.getText().toString(), passwordField.getText().toString(), passwordRepeatField.getText().toString(),
                nameField.getText().toString(), surnameField.getText().toString(),
                selectedGender, birthday);
    }
}
