package com.sylavik.eoim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app under Robolectric, against the school server stand-in (stubs/SchoolServer.java) that the
 * build starts. Its data is stubs/escola.xml.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EscolaTest {
    /** A phone with messages and a pending authorisation in the stand-in's data. */
    static final String TEL = "600111222";
    final Context app = RuntimeEnvironment.getApplication();
    private final SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void loadsInline() {
        // doInBackground runs within execute(): each load has reached the server when it returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void trustServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }

    /** Every load from now on fails, as with a server whose certificate isn't trusted. */
    static void serverFails() throws Exception {
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void desa(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts, as Android would, the activity that from asked for, which must be to. */
    static <T extends Activity> ActivityController<T> segueix(Activity from, Class<T> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(to, intent).setup();
    }

    /** The main menu, opened by the launcher with tel stored. */
    ActivityController<MenuInici> menu(String tel) {
        desa("telefon", tel);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return segueix(Robolectric.buildActivity(MainActivity.class).setup().get(), MenuInici.class);
    }

    /** The page that from opened in WebViewDialogActivity. */
    static String web(Activity from) {
        WebView webView = segueix(from, WebViewDialogActivity.class).get().findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drawable(ImageView view) {
        idle();
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The ids of the rows the list shows, in order. */
    static List<String> ids(RecyclerView list) {
        idle();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(text(list.getChildAt(i), R.id.com_PK));
        }
        return ids;
    }

    static View row(RecyclerView list, int position) {
        idle();
        return list.getChildAt(position);
    }

    /** A pull to refresh. */
    static void pull(Activity activity) {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }
}
