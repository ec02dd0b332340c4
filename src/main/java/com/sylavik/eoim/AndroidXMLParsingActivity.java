/*
 * Shows the school notices fetched as XML, lets the user search and filter them, and opens a
 * detail screen for a tapped notice. Every load goes through the inner AsyncTask, started after a
 * connectivity check from onCreate, onResume, the search box, the filter spinner or
 * pull-to-refresh. The task fetches and parses the feed off the UI thread, marks each notice seen
 * or favourite from lists stored in SharedPreferences, and keeps only those matching the current
 * filter. It then hands the rows to actualitzaLlistat. The UI handlers and that task share
 * txt_search, int_filtre and recylerViewState, and the scroll state must be saved before a load
 * completes for actualitzaLlistat to restore it.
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
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivity extends AppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener {
    /**
     * These names serve as XML tag names when reading each notice, as keys of the row maps, and as
     * Intent extra keys for the detail screen, so renaming one affects all three; KEY_VIST and
     * KEY_FAV are computed locally and KEY_URLTXT is only a map key.
     */
    static final String KEY_ITEM = "comunicat"; // parent node
    static final String KEY_PK = "id";
    static final String KEY_DESC = "desc";
    static final String KEY_LLEGIT = "llegit";
    static final String KEY_VIST = "vist";
    static final String KEY_REMITENT = "remitent";
    static final String KEY_DEMANARESPOSTA = "demanaresposta";
    static final String KEY_RESPOSTA = "resposta";
    static final String KEY_FAV = "favorit";
    static final String KEY_DATA = "data";
    static final String KEY_URLIMG = "img";
    static final String KEY_URLTXT = "txt_imatgeadjunta";
    private String txt_search;
    EditText txtSearch;
    MyRecyclerViewAdapter adapter;
    /**
     * Index of the selected spinner entry: 1 keeps seen notices, 2 unseen ones, 3 favourites, and
     * 0 or any other value keeps all; the background task reads it when it runs, not when it is
     * started.
     */
    private Integer int_filtre = 0;
    private Spinner spinFilter;
    /**
     * Scroll position captured before a reload and restored by actualitzaLlistat once the new
     * adapter is set.
     */
    private Parcelable recylerViewState;

    SwipeRefreshLayout refreshLayout;
    /**
     * Returns null before any search and after a pull-to-refresh or a filter choice.
     */
    public String gettxtSearch() {
        return txt_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Botó enrera
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Offline, no load starts and the dialog's OK button only dismisses it; online, the first
        // load runs with an empty search.
        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.err_internet));
            alertDialog.setMessage(getString(R.string.err_activainternet));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialog.show();
        }else{
            new loadmore().execute("");
        }
        txtSearch = findViewById(R.id.txtSearch);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action runs a search; returning false for any other action leaves
                // it to the EditText's default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // Kept in the field so onResume repeats this same search later.
                    txt_search = txtSearch.getText().toString();
                    if (!isOnline()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivity.this).create();
                        alertDialog.setTitle(getString(R.string.err_internet));
                        alertDialog.setMessage(getString(R.string.err_activainternet));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alertDialog.show();
                    }else{
                        // Offline, the typed text stays in txt_search, so the next onResume
                        // retries it once a network is available.
                        new loadmore().execute(txt_search);
                    }
                    // Collapsar el teclat
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden whether or not a load was started.
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

        // Filtres de comunicats
        spinFilter=findViewById(R.id.spinFilter);
        spinFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
               // The spinner position becomes the filter value directly, so the order of the
               // spinner entries must match the values tested in doInBackground; the search is
               // cleared so the filter applies to every notice.
               int_filtre = pos;
                txt_search = null;
                EditText seltxtsearch = findViewById(R.id.txtSearch);
                seltxtsearch.setText("");
                if (!isOnline()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivity.this).create();
                    alertDialog.setTitle(getString(R.string.err_internet));
                    alertDialog.setMessage(getString(R.string.err_activainternet));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }else{
                    new loadmore().execute("");
                    Toast.makeText(getApplicationContext(), R.string.cargando, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        refreshLayout=findViewById(R.id.swipeLayout);
        // When a load was started, the spinner stays visible until it finishes in onPostExecute.
        refreshLayout.setRefreshing(isOnline());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                txt_search = null;
                EditText seltxtsearch = findViewById(R.id.txtSearch);
                seltxtsearch.setText("");
                if (!isOnline()) {
                    // No task runs offline, so nothing would reach onPostExecute to stop the
                    // spinner; it is stopped here instead.
                    refreshLayout.setRefreshing(false);
                    AlertDialog alertDialog = new AlertDialog.Builder(AndroidXMLParsingActivity.this).create();
                    alertDialog.setTitle(getString(R.string.err_internet));
                    alertDialog.setMessage(getString(R.string.err_activainternet));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }else{
                    new loadmore().execute("");
                    Toast.makeText(getApplicationContext(), R.string.miss_carregant, Toast.LENGTH_SHORT).show();
                }
                // This handler and onPostExecute both run on the UI thread, and onPostExecute is
                // posted later, so this state is always captured before the new list replaces the
                // old one.
                RecyclerView recyclerView = findViewById(R.id.rvNumbers);
                recylerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        });
    }


    /**
     * Runs the typed search like the Done key does, but also installs a fresh LinearLayoutManager
     * before saving its state, so the reloaded list gets that fresh manager's position rather than
     * the previous scroll.
     */
    public void Buscador(View view) {

        txtSearch = findViewById(R.id.txtSearch);
        txt_search = txtSearch.getText().toString();
        Log.i("txt_search: ", txt_search);

        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.err_internet));
            alertDialog.setMessage(getString(R.string.err_activainternet));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialog.show();
        }else{

            new loadmore().execute(txt_search);
        }
        // Collapsar el teclat
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        RecyclerView recyclerView = findViewById(R.id.rvNumbers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recylerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    // RecyclerView
    @Override
    public void onItemClick(View view, int position) {
        // The detail extras are read from the tapped row's TextViews, not from the adapter's map,
        // so each of these views must exist in the row layout and hold the values bound to it.
        Log.i("TAG", "You clicked number " + adapter.getItem(position) + ", which is at cell position " + position);
        RecyclerView recyclerView = findViewById(R.id.rvNumbers);
        recylerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        // Only the description is changed before being passed on; every other value goes as shown
        // in the row.
        String strDescRet = ((TextView) view.findViewById(R.id.desc)).getText().toString().replaceAll("\n","<br>");
        String strDataiIniciRet = ((TextView) view.findViewById(R.id.datainici)).getText().toString();
        String urlImgRet = ((TextView) view.findViewById(R.id.url_img)).getText().toString();
        String strIdRet = ((TextView) view.findViewById(R.id.com_PK)).getText().toString();
        String strLlegitRet = ((TextView) view.findViewById(R.id.llegit)).getText().toString();
        String strVistRet = ((TextView) view.findViewById(R.id.vist)).getText().toString();
        String strRemitentRet = ((TextView) view.findViewById(R.id.remitent)).getText().toString();
        String strDemanaRespostaRet = ((TextView) view.findViewById(R.id.demanaresposta)).getText().toString();
        String strRespostaRet = ((TextView) view.findViewById(R.id.resposta)).getText().toString();
        String strFavoritRet = ((TextView) view.findViewById(R.id.favorit)).getText().toString();

        // Inici cridada a la pàgina detall comunicat
        Intent in = new Intent(getApplicationContext(), SingleMenuItemActivity.class);

        // passem valors per la pròxima activity
        in.putExtra(KEY_DATA, strDataiIniciRet);
        in.putExtra(KEY_DESC,strDescRet);
        in.putExtra(KEY_PK,strIdRet);
        in.putExtra(KEY_URLIMG,urlImgRet);
        in.putExtra(KEY_LLEGIT,strLlegitRet);
        in.putExtra(KEY_VIST,strVistRet);
        in.putExtra(KEY_REMITENT,strRemitentRet);
        in.putExtra(KEY_DEMANARESPOSTA,strDemanaRespostaRet);
        in.putExtra(KEY_RESPOSTA,strRespostaRet);
        in.putExtra(KEY_FAV,strFavoritRet);

        startActivity(in);
    }

    /**
     * Each load builds a new adapter and layout manager instead of updating the existing ones,
     * then restores recylerViewState so the user keeps their scroll position.
     */
    public void actualitzaLlistat(ArrayList<HashMap<String, String>> lista) {
        RecyclerView recyclerView = findViewById(R.id.rvNumbers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyRecyclerViewAdapter(this, lista);
        adapter.setClickListener(this);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);

        // Recuperem la posició del RecycerView, per no haver de fer scroll
        recyclerView.getLayoutManager().onRestoreInstanceState(recylerViewState);

    }

    /**
     * Takes a single search string; doInBackground runs off the UI thread and reads int_filtre and
     * SharedPreferences there, while onPostExecute runs on the UI thread and updates the views.
     */
    private class  loadmore extends AsyncTask<String, Integer,  ArrayList<HashMap<String, String>>> {

        private String parameter;
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {

            // Every caller passes exactly one argument, either an empty string or the search text.
            parameter = params[0];
            Log.i("Text al buscador: ", parameter);

            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

            XMLParser parser = new XMLParser();

            String mTel = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mTel = prefs.getString("telefon", "");
            String xml = "";


            String urlEncodeBusca = null;
            try {
                // The search is percent-encoded as ISO-8859-1, so for example "ç" becomes "%E7";
                // an empty search encodes to an empty value.
                urlEncodeBusca = URLEncoder.encode(parameter, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The request carries the stored "telefon" preference as stored, empty when none is
            // saved, plus the encoded search text.
            xml = parser.getXmlFromUrl("https://www.school-notices.example/app_escoles/xml_notificacionsHTML.php?usu_pk=658&tel="+mTel+"&txt_search="+urlEncodeBusca); // getting XML from URL

            Log.i("XML", "https://www.school-notices.example/app_escoles/xml_notificacionsHTML.php?usu_pk=658&tel="+mTel+"&txt_search="+urlEncodeBusca);

            // Problemes amb ñ o ç
            try {
                // The text is converted back to ISO-8859-1 bytes and decoded with the platform's
                // default charset; if that conversion throws, the document is treated as empty.
                xml = new String(xml.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                xml = "";
                e.printStackTrace();
            }

            Document doc = parser.getDomElement(xml); // getting DOM element
            // Each <comunicat> element becomes one row map.
            NodeList nl = doc.getElementsByTagName(KEY_ITEM);
            // looping through all item nodes <comunicat>
            for (int i = 0; i < nl.getLength(); i++) {
                // creating new HashMap
                HashMap<String, String> map = new HashMap<String, String>();
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value
                map.put(KEY_DATA, parser.getValue(e, KEY_DATA));
                map.put(KEY_DESC, parser.getValue(e, KEY_DESC));
                map.put(KEY_LLEGIT, parser.getValue(e, KEY_LLEGIT));
                // The seen and favourite flags start at "0", and the checks below only ever raise
                // them to "1".
                map.put(KEY_VIST, "0");
                map.put(KEY_REMITENT, parser.getValue(e, KEY_REMITENT));
                map.put(KEY_PK, parser.getValue(e, KEY_PK));
                map.put(KEY_DEMANARESPOSTA, parser.getValue(e, KEY_DEMANARESPOSTA));
                map.put(KEY_RESPOSTA, parser.getValue(e, KEY_RESPOSTA));
                map.put(KEY_FAV,"0");
                
                // The image keys are added only when the element has a non-empty img value, so
                // rows without an image lack both keys.
                if (parser.getValue(e, "img").length() > 0) {
                    map.put(KEY_URLTXT,"(imatge adjunta)");
                    map.put(KEY_URLIMG,parser.getValue(e, "img"));
                }


                // When no "arr_vistos" list is stored, or it is empty, any notice whose id is below
                // 624068 counts as seen. The id must be numeric or parseInt throws.
                ArrayList <String> Arr_vistos = getArrayList("arr_vistos");
                // With an empty stored list, for example, id 100 is marked seen and id 700000
                // stays unseen.
                if(Arr_vistos == null || Arr_vistos.isEmpty()) {
                    if(parser.getValue(e, KEY_PK) != null) {
                        int intKPK = Integer.parseInt(parser.getValue(e, KEY_PK));
                        if(intKPK<624068){
                            map.put(KEY_VIST, "1");
                        }
                    }
                }

                // With entries stored, a notice is seen when its id is listed or below the threshold.
                if(Arr_vistos!=null) {
                    if(parser.getValue(e, KEY_PK) != null) {
                        for (String X : Arr_vistos) {
                            if (X.equals(parser.getValue(e, KEY_PK))) {
                                map.put(KEY_VIST, "1");
                                break;
                            }
                            int intKPK = Integer.parseInt(parser.getValue(e, KEY_PK));
                            if(intKPK<624068){
                                map.put(KEY_VIST, "1");
                                break;
                            }
                        }
                    }
                }

                // Favourites are matched by exact string comparison of the id against the stored
                // "arr_fav" list; when no list is stored, every row stays at "0".
                if(getArrayList("arr_fav")!=null) {
                    if(parser.getValue(e, KEY_PK) != null) {
                        for (String X : getArrayList("arr_fav")) {
                            Log.i("ARR_FAV", "Demana KEY_PK:" + parser.getValue(e, KEY_PK) + " X:" + X);
                            if (X.equals(parser.getValue(e, KEY_PK))) {
                                map.put(KEY_FAV, "1");
                                break;
                            }
                        }
                    }
                }
                Log.i("DADES", "Demana resposta:"+parser.getValue(e, KEY_DEMANARESPOSTA)+" "+parser.getValue(e, KEY_DATA)+" "+parser.getValue(e, KEY_DESC)+" "+parser.getValue(e, "img"));
                // The filter runs after marking, so membership depends on the flags just computed;
                // with int_filtre 2, a notice marked seen only because of the threshold is
                // dropped.
                if(int_filtre==1) {
                    if (Integer.parseInt(map.get(KEY_VIST)) == 1) {
                        menuItems.add(map);
                    }
                }else if(int_filtre==2){
                    if (Integer.parseInt(map.get(KEY_VIST)) == 0) {
                        menuItems.add(map);
                    }
                }else if(int_filtre==3){
                    if (Integer.parseInt(map.get(KEY_FAV)) == 1) {
                        menuItems.add(map);
                    }
                }else{
                    menuItems.add(map);
                }
            }

            return menuItems;
        }
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
            // Clears the current user's new-notice entry before showing the list, then resets the
            // launcher badge and stops the refresh spinner that onCreate or a pull started.
            super.onPostExecute(menuItems);

            try {
                deleteAlertasNouComunicat();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }


            actualitzaLlistat(menuItems);
            ShortcutBadger.removeCount(getApplicationContext()); //reset badge count

            refreshLayout.setRefreshing(false);
        }

    }


    /**
     * Removes the value stored under "usu_PK" from the JSON array text stored under
     * "comunicat_new_arr", using JsonArrayUtils, and clears the badge; nothing is written when
     * that value is absent, and a JSONException is rethrown as a RuntimeException.
     */
    public void deleteAlertasNouComunicat() throws JSONException {

        ShortcutBadger.removeCount(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String str_preferencies = prefs.getString("comunicat_new_arr", "");
        String str_pk = prefs.getString("usu_PK", "");
        try {
            if(JsonArrayUtils.existeixValor(str_preferencies, str_pk)) {

                String jsonArrayUpdated = JsonArrayUtils.eliminarValor(str_preferencies, str_pk);

                // Actualització del SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("comunicat_new_arr",jsonArrayUpdated);
                // commit writes synchronously, so the updated array is stored before the caller
                // goes on to rebuild the list.
                editor.commit();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Parses a JSON string array stored under the key with Gson; a missing key yields a null
     * string, for which Gson returns null, so callers must check for null as well as empty.
     */
    public ArrayList<String> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    @Override
    public void onResume() {
        // onResume also follows onCreate, so when online it starts a load as well, repeating the
        // last search if txt_search is set and otherwise loading with an empty search.
        super.onResume();
        if (!isOnline()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.err_internet));
            alertDialog.setMessage(getString(R.string.err_activainternet));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialog.show();
        }else{
            try {
                deleteAlertasNouComunicat();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if(txt_search!=null){
                new loadmore().execute(txt_search);
            }else{
                new loadmore().execute("");
            }
        }
    }

    /**
     * Counts a network that is still connecting as online, and returns false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
