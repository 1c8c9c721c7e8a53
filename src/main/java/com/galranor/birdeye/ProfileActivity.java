/*
 * Shows a two-field profile form filled from the private preferences file BirdeyeProfile when the
 * activity is created. saveProfile writes both fields back and closes the screen, while
 * cancelProfile closes it without writing anything.
 */
package com.galranor.birdeye;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ProfileActivity extends AppCompatActivity {

    private EditText editGalranorEmail;
    private EditText editGalranorPassword;
    private Button btnSave;
    private Button btnCancel;
    private SharedPreferences settings;
    private static final String PREFS_NAME = "BirdeyeProfile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        editGalranorEmail = findViewById(R.id.editGalranorEmail);
        editGalranorPassword = findViewById(R.id.editGalranorPassword);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);

        // Read the Profile settings
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing keys fall back to empty strings, so a first run shows blank fields; the email
        // field is read from and saved under the galranorUsername key.
        editGalranorEmail.setText(settings.getString("galranorUsername", ""));
        editGalranorPassword.setText(settings.getString("galranorPassword", ""));
    }

    public void saveProfile(View view) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("galranorUsername", editGalranorEmail.getText().toString());
        editor.putString("galranorPassword", editGalranorPassword.getText().toString());
        // commit writes synchronously before finish, so the stored values are in place by the time
        // the screen closes.
        editor.commit();
        finish();
    }

    public void cancelProfile(View view) {
        finish();
    }

}
