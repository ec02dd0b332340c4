/*
 * Drives the notices screen through Robolectric against a fixed set of three notices (ids 624101,
 * 624102 and 624050). Each test opens the list from the start menu, either through llista or by
 * hand, then checks the rows, the search box, the filter spinner, the detail screen and the stored
 * preferences. The list and the detail it opens share state through the preferences arr_vistos and
 * arr_fav, which the filter reads back after a pause and resume. Read marks and replies come back
 * in the rows per phone number. The last two tests cut the network or make the server fail at
 * chosen points around the list's creation.
 */
package com.sylavik.eoim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NoticesTest extends EscolaTest {

    /**
     * Opens the notices list as a user does, by tapping the notices icon on the menu for phone
     * tel. It returns the controller of the activity that tap started, so tests can pause and
     * resume it.
     */
    ActivityController<AndroidXMLParsingActivity> llista(String tel) {
        MenuInici menu = menu(tel).get();
        menu.findViewById(R.id.img_comunicats).performClick();
        return segueix(menu, AndroidXMLParsingActivity.class);
    }

    @Test
    public void theListShowsTheServersNoticesAndSearches() {
        ActivityController<AndroidXMLParsingActivity> controller = llista(TEL);
        AndroidXMLParsingActivity llista = controller.get();
        RecyclerView rows = llista.findViewById(R.id.rvNumbers);
        // Rows keep the order of the feed, so row index 1 is notice 624102, whose date, sender and
        // attached-image label are checked next.
        assertEquals(List.of("624101", "624102", "624050"), ids(rows));
        View row = row(rows, 1);
        assertEquals("16/12/2026", text(row, R.id.datainici));
        assertEquals("Tutora de 3r", text(row, R.id.remitent));
        assertEquals(app.getString(R.string.imatge_adjunta), text(row, R.id.txt_imatgeadjunta));

        EditText search = llista.findViewById(R.id.txtSearch);
        search.setText("REUNIÓ");
        // The keyboard's Done action searches just as the search button does below; "REUNIÓ" in
        // capitals still finds 624101, so matching ignores case, accented letters included.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("624101"), ids(rows));
        // The lower-case "ciència", with its accent, matches 624102 alone.
        search.setText("ciència");
        llista.findViewById(R.id.btn_buscador).performClick();
        assertEquals(List.of("624102"), ids(rows));

        // A pull empties the search and brings every notice back
        pull(llista);
        assertEquals(List.of("624101", "624102", "624050"), ids(rows));
        // The pull empties the text box itself, not only the results.
        assertEquals("", search.getText().toString());

        // A filter drops the search, also for the reload on returning
        search.setText("REUNIÓ");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((Spinner) llista.findViewById(R.id.spinFilter)).setSelection(2);
        // Filter position 2 keeps the unseen 624101 and 624102 rather than the searched 624101
        // alone, so picking a filter discards the earlier search.
        assertEquals(List.of("624101", "624102"), ids(rows));
        controller.pause().resume();
        assertEquals(List.of("624101", "624102"), ids(rows));
    }

    /**
     * Spinner positions, as the assertions show them: 0 all, 1 seen, 2 unseen, 3 favourites.
     */
    @Test
    public void theFilterKeepsSeenUnseenOrFavouriteNotices() {
        ActivityController<AndroidXMLParsingActivity> controller = llista("600000001");
        AndroidXMLParsingActivity llista = controller.get();
        RecyclerView rows = llista.findViewById(R.id.rvNumbers);
        Spinner filtre = llista.findViewById(R.id.spinFilter);
        // Nothing opened yet: only the old ids count as seen
        filtre.setSelection(1);
        assertEquals(List.of("624050"), ids(rows));
        filtre.setSelection(2);
        assertEquals(List.of("624101", "624102"), ids(rows));

        // Opening 624102 counts it as seen, and tapping the star on its detail makes it a
        // favourite.
        row(rows, 1).performClick();
        SingleMenuItemActivity detall = segueix(llista, SingleMenuItemActivity.class).get();
        detall.findViewById(R.id.fav).performClick();
        controller.pause().resume();
        // After returning, the unseen filter drops to 624101, seen gains 624102 ahead of 624050,
        // favourites hold 624102 alone, and position 0 shows all three again.
        assertEquals(List.of("624101"), ids(rows));
        filtre.setSelection(1);
        assertEquals(List.of("624102", "624050"), ids(rows));
        filtre.setSelection(3);
        assertEquals(List.of("624102"), ids(rows));
        filtre.setSelection(0);
        assertEquals(List.of("624101", "624102", "624050"), ids(rows));

        // A stored list with no entries leaves the old ids seen
        desa("arr_vistos", "[]");
        filtre.setSelection(1);
        // Only 624050 is left, because 624102, opened earlier, is no longer counted as seen once
        // its entry is gone from arr_vistos.
        assertEquals(List.of("624050"), ids(rows));
    }

    @Test
    public void theDetailMarksFavouritesAndTalksToTheServer() {
        String tel = "600000002";
        ActivityController<AndroidXMLParsingActivity> controller = llista(tel);
        RecyclerView rows = controller.get().findViewById(R.id.rvNumbers);
        row(rows, 1).performClick();
        // peekNextStartedActivity reads the intent from the row tap without removing it from the
        // queue of started activities.
        Intent in = shadowOf(controller.get()).peekNextStartedActivity();
        // The row hands every field of notice 624102 to the detail as string extras; flags are "0"
        // or "1", and an empty reply is "" rather than absent.
        assertEquals("624102", in.getStringExtra("id"));
        assertEquals("16/12/2026", in.getStringExtra("data"));
        assertTrue(in.getStringExtra("desc").startsWith("Sortida al Museu de la Ciència"));
        assertEquals("https://www.schoolportal.example/app_eoim/img/sortida.jpg", in.getStringExtra("img"));
        assertEquals("0", in.getStringExtra("llegit"));
        assertEquals("0", in.getStringExtra("vist"));
        assertEquals("Tutora de 3r", in.getStringExtra("remitent"));
        assertEquals("1", in.getStringExtra("demanaresposta"));
        assertEquals("", in.getStringExtra("resposta"));
        assertEquals("0", in.getStringExtra("favorit"));

        SingleMenuItemActivity detall = segueix(controller.get(), SingleMenuItemActivity.class).get();
        assertEquals("Tutora de 3r", text(detall, R.id.remitent));
        assertTrue(text(detall, R.id.desc).startsWith("Sortida al Museu"));
        // Opening the detail is enough to record the id as seen, stored as a JSON array of string
        // ids.
        assertEquals("[\"624102\"]", prefs().getString("arr_vistos", null));
        ImageView fav = detall.findViewById(R.id.fav);
        assertEquals(R.drawable.ico_miss, drawable(fav));
        // Each tap toggles both the icon and arr_fav: first fav_ok with ["624102"], then ico_miss
        // with "[]", an empty array rather than a removed key.
        fav.performClick();
        assertEquals(R.drawable.fav_ok, drawable(fav));
        assertEquals("[\"624102\"]", prefs().getString("arr_fav", null));
        fav.performClick();
        assertEquals(R.drawable.ico_miss, drawable(fav));
        assertEquals("[]", prefs().getString("arr_fav", null));

        // An empty reply is not sent; a typed one is, accents and all
        View envia = detall.findViewById(R.id.envia_resposta);
        // With the reply box empty the send button stays visible; once a reply is typed, sending
        // hides it.
        envia.performClick();
        assertEquals(View.VISIBLE, envia.getVisibility());
        ((EditText) detall.findViewById(R.id.txt_resposta)).setText("Sí, hi anirà. Gràcies!");
        envia.performClick();
        assertEquals(View.GONE, envia.getVisibility());

        // The attached-image label leads to the same img URL that the intent carried.
        detall.findViewById(R.id.txt_imatgeadjunta).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/img/sortida.jpg", web(detall));

        // After returning, row 624102 shows read and seen as "1" and the reply exactly as typed.
        controller.pause().resume();
        View row = row(rows, 1);
        assertEquals("1", text(row, R.id.llegit));
        assertEquals("1", text(row, R.id.vist));
        assertEquals("Sí, hi anirà. Gràcies!", text(row, R.id.resposta));
        // Another phone has read and answered nothing
        controller = llista("600000003");
        // For phone 600000003 the same notice is unread and has no reply, so the read state and
        // replies are kept per phone.
        row = row(controller.get().findViewById(R.id.rvNumbers), 1);
        assertEquals("0", text(row, R.id.llegit));
        assertEquals("", text(row, R.id.resposta));
    }

    @Test
    public void openedAsTheNetworkDropsAPullShowsTheDialog() {
        // offline() falls between the menu tap and the creation of the list activity; the pull
        // that follows ends in a showing alert dialog.
        MenuInici menu = menu(TEL).get();
        menu.findViewById(R.id.img_comunicats).performClick();
        offline();
        AndroidXMLParsingActivity llista = segueix(menu, AndroidXMLParsingActivity.class).get();
        pull(llista);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aFailedLoadShowsAnEmptyList() throws Exception {
        MenuInici menu = menu(TEL).get();
        // The failure is set before the tap, so the list's first load fails and leaves no rows,
        // with the adapter reporting zero items.
        serverFails();
        menu.findViewById(R.id.img_comunicats).performClick();
        RecyclerView rows = segueix(menu, AndroidXMLParsingActivity.class).get().findViewById(R.id.rvNumbers);
        assertEquals(List.of(), ids(rows));
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}
