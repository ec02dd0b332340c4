package com.sylavik.eoim;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import org.json.JSONException;

/**
 * Detail of a message with the tutor. Opening it marks it seen in "arr_vistos", which the lists
 * read back.
 */
public class SingleMenuItemActivityMessages extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_list_item);

        Intent in = getIntent();
        ((TextView) findViewById(R.id.data)).setText(in.getStringExtra("data"));
        ((TextView) findViewById(R.id.remitent)).setText(in.getStringExtra("remitent"));
        // The list has already turned the newlines into <br>
        ((TextView) findViewById(R.id.desc)).setText(HtmlCompat.fromHtml(in.getStringExtra("desc"), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) findViewById(R.id.resposta)).setText(in.getStringExtra("resposta"));
        mostraAdjunt(this, in.getStringExtra("img"));

        // Marquem com a vist
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            String arr_vistos = JsonArrayUtils.afegirValor(prefs.getString("arr_vistos", ""), in.getStringExtra("id"));
            prefs.edit().putString("arr_vistos", arr_vistos).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the attachment link when img is set; a tap opens it in WebViewDialogActivity.
     */
    static void mostraAdjunt(final Activity activity, final String img) {
        if (img == null || img.isEmpty()) {
            return;
        }
        TextView adjunt = activity.findViewById(R.id.txt_imatgeadjunta);
        adjunt.setVisibility(View.VISIBLE);
        adjunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebViewDialogActivity.class);
                intent.putExtra("URL", img);
                activity.startActivity(intent);
            }
        });
    }
}
