/*
 * Shows a notice in the message detail layout that SingleMenuItemActivityMessages sets up,
 * including its marking of the id in "arr_vistos", and adds three things driven by the intent
 * extras. Unless "llegit" is "1", onCreate tells the server in the background that the notice was
 * read. The star toggles the id in the "arr_fav" JSON array through JsonArrayUtils. When
 * "demanaresposta" is "1" and "resposta" is empty, a reply field appears whose text EnviaResposta
 * sends. The fields id, tel and favorit are set in onCreate, before any button handler can read
 * them.
 */
package com.sylavik.eoim;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Detail of a notice. Besides what a message shows, it tells the server that the notice was read,
 * keeps it as a favourite in "arr_fav" and sends a reply when the school asks for one.
 */
public class SingleMenuItemActivity extends SingleMenuItemActivityMessages {
    /**
     * The notice's key, both in "arr_fav" and in the server calls.
     */
    private String id;
    private String tel;
    private boolean favorit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it sets the layout that every findViewById below reads.
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
        // Empty string when no phone has been stored.
        tel = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("telefon", "");
        // Only the exact extra "1" starts the notice as a favourite; null or any other value does
        // not.
        favorit = "1".equals(getIntent().getStringExtra("favorit"));
        findViewById(R.id.fav).setVisibility(View.VISIBLE);
        mostraFavorit();

        if (!"1".equals(getIntent().getStringExtra("llegit"))) {
            new AvisaServidor().execute(CommonUtilities.LLEGIT_URL + "?id=" + id + "&tel=" + tel);
        }
        if ("1".equals(getIntent().getStringExtra("demanaresposta")) && getIntent().getStringExtra("resposta").isEmpty()) {
            findViewById(R.id.txt_resposta).setVisibility(View.VISIBLE);
            findViewById(R.id.envia_resposta).setVisibility(View.VISIBLE);
        }
    }

    public void Favorit(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String arr_fav = prefs.getString("arr_fav", "");
        try {
            // A favourite loses every copy of its id; otherwise the id is added once. For example,
            // "[\"12\"]" with id "12" and favorit true gives "[]".
            arr_fav = favorit ? JsonArrayUtils.eliminarValor(arr_fav, id) : JsonArrayUtils.afegirValor(arr_fav, id);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning before the flag flips keeps the icon, the flag and the stored array in
            // step when the stored JSON is malformed.
            return;
        }
        prefs.edit().putString("arr_fav", arr_fav).commit();
        favorit = !favorit;
        mostraFavorit();
    }

    private void mostraFavorit() {
        ((ImageButton) findViewById(R.id.fav)).setImageResource(favorit ? R.drawable.fav_ok : R.drawable.ico_miss);
    }

    public void EnviaResposta(View view) {
        String resposta = ((EditText) findViewById(R.id.txt_resposta)).getText().toString();
        // An empty reply sends nothing and leaves the field open.
        if (resposta.isEmpty()) {
            return;
        }
        try {
            // Codificada en ISO-8859-1, com el text del buscador
            new AvisaServidor().execute(CommonUtilities.RESPOSTA_URL + "?id=" + id + "&tel=" + tel + "&resposta=" + URLEncoder.encode(resposta, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        ((TextView) findViewById(R.id.resposta)).setText(resposta);
        findViewById(R.id.txt_resposta).setVisibility(View.GONE);
        view.setVisibility(View.GONE);
    }

    /**
     * Sends a GET to the server in the background; its answer is not read.
     */
    private static class AvisaServidor extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... url) {
            // The result is dropped, so a failed call (a null return) goes unnoticed.
            new ServiceHandler().makeServiceCall(url[0], 1);
            return null;
        }
    }
}
