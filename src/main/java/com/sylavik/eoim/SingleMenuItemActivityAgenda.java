package com.sylavik.eoim;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

/**
 * Detail of an agenda entry: its title in the action bar, its dates, its text and its attachment.
 */
public class SingleMenuItemActivityAgenda extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_list_item);

        Intent in = getIntent();
        setTitle(in.getStringExtra("titol"));
        ((TextView) findViewById(R.id.data)).setText(in.getStringExtra("data") + " - " + in.getStringExtra("datafi"));
        ((TextView) findViewById(R.id.desc)).setText(HtmlCompat.fromHtml(in.getStringExtra("desc"), HtmlCompat.FROM_HTML_MODE_COMPACT));
        SingleMenuItemActivityMessages.mostraAdjunt(this, in.getStringExtra("img"));
    }
}
