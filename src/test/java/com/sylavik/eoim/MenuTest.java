/*
 * Checks the main menu as the launcher opens it. The tests cover saving the phone, the new-item
 * markers on the notices and authorisations icons, the addresses of the web sections, the lifetime
 * of the loading dialog, the offline dialog and the double back press. Most tests build the menu
 * through EscolaTest.menu, which stores a phone and follows the launcher's intent. Loads run
 * inside execute() unless a test swaps the executor.
 */
package com.sylavik.eoim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends EscolaTest {

    @Test
    public void launcherKeepsThePhoneThenOpensTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty field saves nothing, starts nothing and shows err_telefon.
        main.findViewById(R.id.btn_desa).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(prefs().contains("telefon"));
        assertEquals(app.getString(R.string.err_telefon), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.telefon)).setText(TEL);
        main.findViewById(R.id.btn_desa).performClick();
        assertEquals(TEL, prefs().getString("telefon", null));
        segueix(main, MenuInici.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void launcherWithAPhoneOpensTheMenuAtOnce() {
        // With "telefon" already stored, MainActivity starts MenuInici from onCreate without
        // showing its own layout.
        ActivityController<MenuInici> menu = menu(TEL);
        assertNotNull(menu.get().findViewById(R.id.img_comunicats));
    }

    @Test
    public void markersFollowTheServerAndThePushes() throws Exception {
        ActivityController<MenuInici> menu = menu(TEL);
        ImageView comunicats = menu.get().findViewById(R.id.img_comunicats);
        ImageView autoritzacions = menu.get().findViewById(R.id.img_autoritzacions);
        // TEL has a pending authorisation, so that marker starts as sec11_new. The notices marker
        // stays plain until "comunicat_new_arr" holds an id.
        assertEquals(R.drawable.sec11_new, drawable(autoritzacions));
        assertEquals(R.drawable.sec1, drawable(comunicats));

        desa("comunicat_new_arr", "[\"658\"]");
        // Leaving and coming back makes the menu read the markers again.
        menu.pause().resume();
        assertEquals(R.drawable.sec1_new, drawable(comunicats));
        // A failed load keeps what the server said last, though it has nothing now for this phone
        desa("telefon", "600999888");
        // Every load fails from here until the @After restores the socket factory.
        serverFails();
        menu.pause().resume();
        assertEquals(R.drawable.sec11_new, drawable(autoritzacions));

        // A value that is not a JSON array is not caught, so the resume throws.
        desa("comunicat_new_arr", "malformed");
        menu.pause();
        assertThrows(RuntimeException.class, menu::resume);
    }

    @Test
    public void aPhoneWithNoPendingAuthorisationsGetsThePlainMarker() {
        // A phone with nothing pending in the server's data gets the plain sec11.
        ImageView autoritzacions = menu("600999888").get().findViewById(R.id.img_autoritzacions);
        assertEquals(R.drawable.sec11, drawable(autoritzacions));
    }

    @Test
    public void webSectionsOpenTheirPages() {
        MenuInici menu = menu(TEL).get();
        // The expected s is TEL in Base64 with DEFAULT flags; every phone-bound page below takes
        // the same s.
        String s = Base64.encodeToString(TEL.getBytes(), Base64.DEFAULT);
        menu.findViewById(R.id.btn_agenda).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/agenda.php?so=a&s=" + s, web(menu));
        menu.findViewById(R.id.img_autoritzacions).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/documents_autoritzacions.php?s=" + s, web(menu));
        menu.findViewById(R.id.btn_tpv).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/payment_menu.php?s=" + s, web(menu));
        menu.findViewById(R.id.btn_web).performClick();
        // The school web button carries no phone.
        assertEquals("http://www.schoolportal.example/app_eoim/infocaps_android.php?id=10774", web(menu));
    }

    @Test
    public void withNoPhoneStoredTheLastPagesOpenToo() {
        // Built without the launcher, so "telefon" is absent and every s comes out empty.
        MenuInici menu = Robolectric.buildActivity(MenuInici.class).setup().get();
        menu.findViewById(R.id.btn_contacta).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/contacta.php?s=", web(menu));
        menu.findViewById(R.id.btn_professorat).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/acces_professorat.php?s=", web(menu));
        menu.findViewById(R.id.btn_tpv).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/payment_menu.php?s=", web(menu));
    }

    @Test
    public void theLoadingDialogGoesWithItsLoadsAndTheScreen() {
        List<Runnable> loads = new ArrayList<>();
        // Loads are kept in loads rather than run, so the test decides when each one ends.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MenuInici> menu = menu(TEL);
        // Back on the menu before the first load ends
        menu.pause().resume();
        // Runs a copy, so any load queued while these run does not change the list being iterated.
        new ArrayList<>(loads).forEach(Runnable::run);
        idle();
        // Every dialog shown, including the one from the resume before the loads ended, must be
        // closed once its loads are done.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        menu.pause().resume();
        // Destroying the screen must close the last dialog as well.
        menu.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineTheNoticesAndMessagesShowTheDialog() {
        MenuInici menu = menu(TEL).get();
        // With no active network, the notices and messages buttons show err_internet instead of
        // opening their screens.
        offline();
        menu.findViewById(R.id.img_comunicats).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.err_internet), shadowOf(dialog).getTitle());
        dialog.dismiss();
        menu.findViewById(R.id.btn_missatgetutor).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // The tutor's button checks nothing
        menu.findViewById(R.id.btn_tutor).performClick();
        segueix(menu, AndroidXMLParsingActivityMessages.class);
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesToTheHomeScreen() {
        MenuInici menu = menu(TEL).get();
        menu.onBackPressed();
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // Three seconds later the earlier press no longer counts, so this press starts nothing and
        // only the next one sends the home intent.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        menu.onBackPressed();
        assertNull(shadowOf(menu).getNextStartedActivity());
        menu.onBackPressed();
        Intent home = shadowOf(menu).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The menu is sent behind the home screen, not finished.
        assertFalse(menu.isFinishing());
    }
}
