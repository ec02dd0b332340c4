/*
 * Shows the messages for this user, loaded as XML from the server, in a swipe-to-refresh
 * RecyclerView, and opens a detail screen for the tapped message. Loads start from onCreate,
 * onResume and a swipe, each only after isOnline passes; when offline, an alert is shown instead.
 * The loadmore task reads the stored phone and user key from default preferences and parses each
 * comunicat element into a map. It marks a message seen by checking a fixed id threshold and the
 * id list stored as JSON under arr_vistos. onPostExecute rebuilds the adapter through
 * actualitzaLlistat, clears the launcher badge count and stops the refresh spinner.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivityMessages extends AppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener, MyRecyclerViewAdapterMessages.ItemClickListener {

    // All static variables
    static final String KEY_ITEM = "comunicat"; // parent node
    /**
     * These names serve both as XML tag names and as map keys. The exceptions are KEY_VIST and
     * KEY_URLTXT, whose values are set by the code rather than read from the XML.
     */
    static final String KEY_PK = "id";
    static final String KEY_DATA = "data";
    static final String KEY_DESC = "desc";
    static final String KEY_URLTXT = "txt_imatgeadjunta";
    static final String KEY_URLIMG = "img";
    static final String KEY_LLEGIT = "llegit";
    static final String KEY_VIST = "vist";
    static final String KEY_REMITENT = "remitent";
    static final String KEY_RESPOSTA = "resposta";
    static final String KEY_DEMANARESPOSTA = "demanaresposta";
    /**
     * Shared by onCreate, the refresh listener and onPostExecute, which turn the spinner on and
     * off.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Replaced by actualitzaLlistat after every finished load. onItemClick reads from it.
     */
    MyRecyclerViewAdapterMessages adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main3);

        //Recuperar els preferents del telèfon
        Context c = getApplicationContext();
        SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(c);
        // Read once when the activity is created and captured by the button listener. A phone
        // number saved later is not seen until the activity is created again.
        final String telefon = prefes.getString("telefon", "");

        //Botó per afegir un missatge
        Button nou_missatge = findViewById(R.id.nou_missatge);
        nou_missatge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewDialogActivity.class);
                // Opens the push page in a web dialog. The query carries the stored phone and the
                // fixed language code ca.
                intent.putExtra("URL", "https://www.school-portal.example/app_eoim/push.php?tel=" + telefon + "&lan=" + "ca");
                startActivity(intent);
            }
        });
        refreshLayout = findViewById(R.id.swipeLayout);
        // The spinner shows only when a load starts, and is cleared in onPostExecute.
        refreshLayout.setRefreshing(isOnline());

        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityMessages.this).create();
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
            new loadmore().execute();

        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isOnline()) {
                    // A swipe turns the spinner on by itself, so it must be turned off here,
                    // because no load will run to clear it.
                    refreshLayout.setRefreshing(false);
                    AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityMessages.this).create();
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
                    new loadmore().execute();
                    //Carreguem...
                    Toast.makeText(getApplicationContext(), R.string.miss_carregant, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // adapter is always set at this point. The click listener is only attached in
        // actualitzaLlistat, together with the adapter.
        Log.i("TAG", "You clicked number " + adapter.getItem(position) + ", which is at cell position " + position);
        // getting values from selected ListItem
        String descripcio = ((TextView) view.findViewById(R.id.descripcio)).getText().toString();
        String datainici = ((TextView) view.findViewById(R.id.datainici)).getText().toString();
        String url_img = ((TextView) view.findViewById(R.id.url_img)).getText().toString();
        // com_PK holds the message id that is passed on as the id extra.
        String id = ((TextView) view.findViewById(R.id.com_PK)).getText().toString();
        String llegit = ((TextView) view.findViewById(R.id.llegit)).getText().toString();
        String vist = ((TextView) view.findViewById(R.id.vist)).getText().toString();
        String remitent = ((TextView) view.findViewById(R.id.remitent)).getText().toString();
        String demanaresposta = ((TextView) view.findViewById(R.id.demanaresposta)).getText().toString();
        String resposta = ((TextView) view.findViewById(R.id.resposta)).getText().toString();

        // Starting single contact activity
        Intent in = new Intent(getApplicationContext(), SingleMenuItemActivityMessages.class);
        in.putExtra("data", datainici);
        in.putExtra("desc", descripcio);
        in.putExtra("id", id);
        in.putExtra("img", url_img);
        in.putExtra("llegit", llegit);
        in.putExtra("vist", vist);
        in.putExtra("remitent", remitent);
        in.putExtra("demanaresposta", demanaresposta);
        in.putExtra("resposta", resposta);
        startActivity(in);

    }

    /**
     * Builds a new adapter and layout manager on every call, so the list shows only the latest
     * load, with this activity as its click listener.
     */
    public void actualitzaLlistat(ArrayList<HashMap<String, String>> menuItems) {
        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new MyRecyclerViewAdapterMessages(this, menuItems);
        adapter.setClickListener(this);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);

    }

    /**
     * Takes no arguments. Everything the query needs comes from preferences.
     */
    private class loadmore extends AsyncTask<Void, Integer, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            // Hashmap for ListView
            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

            // Creating XML Parser
            XMLParser parser = new XMLParser();
            // Cridem al mètode getDom que contindrà les dades del fitxer xml_enviats.php

            //Preferents:
            Context c = getApplicationContext();
            SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(c);
            String telefon = prefes.getString("telefon", "");
            // usu_PK has no default. When it is unset, string concatenation puts the text null
            // into the id parameter.
            String usu_PK = prefes.getString("usu_PK", null);

            // The query carries id and tel.
            String xml = parser.getXmlFromUrl(CommonUtilities.XML_ENVIATS + "?id=" + usu_PK + "&tel=" + telefon); // getting	XML
            // Fem un Log per comprovar que està accedint a la pàgina:
            Log.i("XML", CommonUtilities.XML_ENVIATS + "?id=" + usu_PK + "&tel=" + telefon);
            // Fem un canvi perquè els fitxers XML apareguin en català
            try {
                // Same re-decoding as the agenda screen: chars become ISO-8859-1 bytes, which are
                // decoded with the platform default charset.
                xml = new String(xml.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Document doc = parser.getDomElement(xml); // getting DOM element
            NodeList nl = doc.getElementsByTagName(KEY_ITEM);
            // looping through all item nodes <item>
            for (int i = 0; i < nl.getLength(); i++) {
                // creating new HashMap
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value
                map.put(KEY_DATA, parser.getValue(e, KEY_DATA));
                map.put(KEY_DESC, parser.getValue(e, KEY_DESC));
                map.put(KEY_LLEGIT, parser.getValue(e, KEY_LLEGIT));
                // Every message starts unseen. The checks below can only raise it to "1".
                map.put(KEY_VIST, "0");
                map.put(KEY_REMITENT, parser.getValue(e, KEY_REMITENT));
                map.put(KEY_PK, parser.getValue(e, KEY_PK));
                map.put(KEY_DEMANARESPOSTA, parser.getValue(e, KEY_DEMANARESPOSTA));
                map.put(KEY_RESPOSTA, parser.getValue(e, KEY_RESPOSTA));
                // The image label and URL are added only when img is non-empty. Otherwise the keys
                // stay absent.
                if (parser.getValue(e, KEY_URLIMG).length() > 0) {
                    map.put(KEY_URLTXT, "(imatge adjunta)");
                    map.put(KEY_URLIMG, parser.getValue(e, KEY_URLIMG));

                }

                // Els missatges amb id inferior a 624068 o ja desats a "arr_vistos" es marquen com a vistos
                if (parser.getValue(e, KEY_RESPOSTA) != null) {
                    // id must be a decimal integer, or Integer.parseInt throws and the load fails.
                    // With no stored list, or an empty one, only the threshold applies: id 624067 is
                    // seen and 624068 is not.
                    ArrayList<String> vistos = getArrayList("arr_vistos");
                    if ((vistos == null || vistos.isEmpty()) && parser.getValue(e, KEY_PK) != null) {
                        if (Integer.parseInt(parser.getValue(e, KEY_PK)) < 624068) {
                            map.put(KEY_VIST, "1");
                        }
                    }
                    // With a stored list, one match on id or the threshold sets "1".
                    if (vistos != null && parser.getValue(e, KEY_PK) != null) {
                        // Example: with vistos ["700001"], id 700001 matches and becomes "1",
                        // while id 700002 matches nothing and stays "0".
                        for (String elements : vistos) {
                            if (elements.equals(parser.getValue(e, KEY_PK)) || Integer.parseInt(parser.getValue(e, KEY_PK)) < 624068) {
                                map.put(KEY_VIST, "1");
                                break;
                            }
                        }
                    }
                }

                Log.i("DADES", "Demana resposta:" + parser.getValue(e, KEY_DEMANARESPOSTA) + " " + parser.getValue(e, KEY_DATA) + " " + parser.getValue(e, KEY_DESC) + " " + parser.getValue(e, KEY_URLIMG));

                // adding HashList to ArrayList
                menuItems.add(map);
            }

            return menuItems;
        }

        /**
         * Runs on the main thread after every load, whether it started from onCreate, onResume or
         * a swipe.
         */
        protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
            super.onPostExecute(menuItems);

            actualitzaLlistat(menuItems);
            // The launcher badge count is cleared after every finished load.
            ShortcutBadger.removeCount(getApplicationContext());
            refreshLayout.setRefreshing(false);

        }
    }

    // Recupera una llista desada en format JSON a les preferències
    public ArrayList<String> getArrayList(String key) {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // When the key is absent, json is null and Gson returns null. A stored array such as
        // ["12","40"] comes back as that two-item list.
        String json = prefs.getString(key, null);
        // The anonymous subclass keeps the generic element type, so Gson builds a list of String.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * A network that is still connecting counts as online. No active network gives false.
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

    /**
     * This also runs right after onCreate on first start, so a fresh launch starts a load from
     * each, and each finished load replaces the adapter. Coming back from the detail screen
     * reloads the list, so seen marks are worked out again from the current stored list.
     */
    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        //Refresh your stuff here
        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivityMessages.this).create();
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
            new loadmore().execute();
        }

    }

}
