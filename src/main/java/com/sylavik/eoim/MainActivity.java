package com.sylavik.eoim;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. The first time it asks for the family's phone number, which every screen reads from
 * the default SharedPreferences under "telefon"; then, and on every later start, it opens the
 * main menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.contains("telefon")) {
            obreMenu();
            return;
        }
        setContentView(R.layout.activity_main);
    }

    public void DesaTelefon(View view) {
        String tel = ((EditText) findViewById(R.id.telefon)).getText().toString().trim();
        // Amb el camp buit no es desa res
        if (tel.isEmpty()) {
            Toast.makeText(this, R.string.err_telefon, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("telefon", tel);
        editor.commit();
        obreMenu();
    }

    private void obreMenu() {
        startActivity(new Intent(this, MenuInici.class));
        finish();
    }
}
