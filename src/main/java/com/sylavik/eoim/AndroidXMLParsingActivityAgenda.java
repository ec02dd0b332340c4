/*
 * Shows a searchable list of agenda entries fetched as XML from a server, and opens a detail
 * screen for the tapped entry. onCreate, the keyboard Done action and Buscador each check
 * connectivity with isOnline, then either show an alert or start a loadmore task with the search
 * text. The task builds its query from the fixed user key, the phone number saved in default
 * preferences and the URL-encoded search text. It parses each agenda element into a map off the
 * main thread, and onPostExecute binds the maps to the ListView through a SimpleAdapter. A row
 * click reads the bound TextViews back and passes their text as extras to
 * SingleMenuItemActivityAgenda.
 */
package com.sylavik.eoim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivityAgenda extends AppCompatActivity {
    // All static variables

    static final String KEY_ITEM = "agenda"; // parent node
    /**
     * These names are used twice: the parser reads them as XML child tag names, and the adapter
     * uses them as map keys. Renaming one changes both the parsed tag and the binding.
     */
    static final String KEY_DATA = "data";
    static final String KEY_DATAFI = "datafi";
    static final String KEY_TITOL = "titol";
    static final String KEY_DESC = "desc";
    /**
     * This one is not read from the XML. It holds a fixed label that is added only when an item
     * has an image.
     */
    static final String KEY_URLTXT = "txt_imatgeadjunta";
    static final String KEY_URLIMG = "img";
    public ListView lv;
    private String txt_search;
    EditText txtSearch;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.main2);

        // The row and search listeners below are registered whether or not the device is online,
        // so a later search can still start a load.
        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityAgenda.this).create();
            alertDialog.setTitle(getString(R.string.err_internet));
            alertDialog.setMessage(getString(R.string.err_activainternet));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            alertDialog.show();

        } else {
            //I get all the data at a time
            // doInBackground reads param[0], so an argument is always needed. The empty string
            // sends an empty txt_search.
            new loadmore().execute("");

        }

        // Get ListView object from xml
        ListView list = findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getting values from selected ListItem
                String datainici = ((TextView) view.findViewById(R.id.datainici)).getText().toString();
                String datafi = ((TextView) view.findViewById(R.id.datafi)).getText().toString();
                String titol = ((TextView) view.findViewById(R.id.titol)).getText().toString();
                String descripcio = ((TextView) view.findViewById(R.id.descripcio)).getText().toString();
                String url_img = ((TextView) view.findViewById(R.id.url_img)).getText().toString();

                // Starting single contact activity
                Intent in = new Intent(getApplicationContext(),
                        SingleMenuItemActivityAgenda.class);
                // The extra keys match the XML key names used for the map.
                in.putExtra("data", datainici);
                in.putExtra("datafi", datafi);
                in.putExtra("titol", titol);
                in.putExtra("desc", descripcio);
                in.putExtra("img", url_img);
                startActivity(in);

            }
        });

        txtSearch = findViewById(R.id.txtSearch);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled. Other actions return false and are left to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String cadena = txtSearch.getText().toString();
                    if (!isOnline()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityAgenda.this).create();
                        alertDialog.setTitle(getString(R.string.err_internet));
                        alertDialog.setMessage(getString(R.string.err_activainternet));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                        alertDialog.show();

                    } else {
                        //I get all the data at a time
                        new loadmore().execute(cadena);
                    }
                    //Amaga el teclat
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    // The keyboard is hidden whether or not a load was started.
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    public String gettxtSearch() {
        return txt_search;
    }



    /**
     * This repeats the Done-action flow. The View argument is not read, and the search text is
     * taken again from txtSearch.
     */
    public void Buscador(View view) {
        txtSearch = findViewById(R.id.txtSearch);
        String cadena = txtSearch.getText().toString();
        Log.i("txt_search", cadena);
        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityAgenda.this).create();
            alertDialog.setTitle(getString(R.string.err_internet));
            alertDialog.setMessage(getString(R.string.err_activainternet));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            alertDialog.show();

        } else {
            //I get all the data at a time
            new loadmore().execute(cadena);
        }
        //Amaga el teclat
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);


    }

    /**
     * A network that is still connecting counts as online. The method returns false when there is
     * no active network at all.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    // Definim la tasca asíncrona
    private class loadmore extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {
        /**
         * Holds the text passed to execute. An AsyncTask can run only once, so a new task is
         * created for every load.
         */
        private String parameter;

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... param) {
            this.parameter = param[0];
            Log.i("AQUIIII", this.parameter);

            // Hashmap for ListView
            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

            // Creating XML Parser
            XMLParser parser = new XMLParser();
            // Cridem al mètode getDom que contindrà les dades del xml_agenda.php
            //*******************AGENDA*******************
            Context c = getApplicationContext();
            SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(c);
            // With no saved phone the default is an empty string, so the query carries an empty
            // tel value.
            String telefon = prefes.getString("telefon", "");

                String text=null;
                try {
                    // The search text is form-encoded as ISO-8859-1, so spaces become + and à
                    // becomes %E0. Every Java platform must support this charset, so the catch is
                    // not expected to run.
                    text = URLEncoder.encode(this.parameter,"ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            // The query carries usu_pk, tel and txt_search in that order.
            String xml = parser.getXmlFromUrl(CommonUtilities.XML_AGENDA_URL + "?usu_pk="+CommonUtilities.USU_PK+"&tel=" + telefon+"&txt_search="+text); // getting	XML
            // Fem un Log per comprovar que està accedint a la pàgina:
            Log.i("CRIDA", CommonUtilities.XML_AGENDA_URL + "?usu_pk="+CommonUtilities.USU_PK+"&tel=" + telefon+text);
           // Fem un canvi perquè els fitxers XML apareguin en català
            try {
                // Each char of the response becomes one ISO-8859-1 byte, and those bytes are
                // decoded with the platform default charset (UTF-8 on Android). For example, the
                // two chars read from bytes C3 A0 come out as à.
                xml = new String(xml.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Document doc = parser.getDomElement(xml); // getting DOM element
            // This returns every agenda element anywhere in the document, in document order. With
            // none, the loop adds nothing and an empty list is bound.
            NodeList nl = doc.getElementsByTagName(KEY_ITEM);
            // looping through all item nodes <item>
            for (int i = 0; i < nl.getLength(); i++) {
                // creating new HashMap
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value
                map.put(KEY_DATA, parser.getValue(e, KEY_DATA));
                map.put(KEY_DATAFI, parser.getValue(e, KEY_DATAFI));
                map.put(KEY_TITOL, parser.getValue(e, KEY_TITOL));
                map.put(KEY_DESC, parser.getValue(e, KEY_DESC));
                // Only items with a non-empty img get the label and the image key. For the others
                // both keys are absent, and SimpleAdapter shows absent keys as empty text.
                if (parser.getValue(e, KEY_URLIMG).length() > 0) {
                    map.put(KEY_URLTXT, "(imagen adjunta)");
                    map.put(KEY_URLIMG, parser.getValue(e, KEY_URLIMG));
                }
                Log.i("DADES", parser.getValue(e, KEY_DATA) + " " + parser.getValue(e, KEY_DATAFI) + " " + parser.getValue(e, KEY_TITOL) + " " + parser.getValue(e, KEY_DESC) + " " + parser.getValue(e, KEY_URLIMG));

                // adding HashList to ArrayList
                menuItems.add(map);
            }
            return menuItems;
        }

        /**
         * This runs on the main thread. It installs a new adapter each time, so a search result
         * fully replaces the previous list.
         */
        protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
            super.onPostExecute(menuItems);

            try {
                // These ids pair by position with the key array on the next line: titol goes to
                // titol, desc to descripcio, data to datainici, datafi to datafi, img to url_img,
                // and txt_imatgeadjunta to txt_imatgeadjunta. Both arrays must keep the same
                // length and order.
                int[] to = {R.id.titol, R.id.descripcio, R.id.datainici, R.id.datafi, R.id.url_img, R.id.txt_imatgeadjunta};
                SimpleAdapter adapter = new SimpleAdapter(AndroidXMLParsingActivityAgenda.this, menuItems, R.layout.list_item2, new String[]{KEY_TITOL, KEY_DESC, KEY_DATA, KEY_DATAFI, KEY_URLIMG, KEY_URLTXT}, to);
                ListView list = findViewById(android.R.id.list);
                // Binding data
                list.setAdapter(adapter);
            }catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }
}
