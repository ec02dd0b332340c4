/*
 * Checks the agenda list with the test phone stored. It loads two entries and narrows them with a
 * search started either from the keyboard's Done action or from the search button. A tapped entry
 * passes its fields as extras to SingleMenuItemActivityAgenda, whose attachment link opens in
 * WebViewDialogActivity.
 */
package com.sylavik.eoim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AgendaTest extends EscolaTest {

    @Test
    public void theAgendaListsSearchesAndOpensAnEntry() {
        desa("telefon", TEL);
        AndroidXMLParsingActivityAgenda agenda = Robolectric.buildActivity(AndroidXMLParsingActivityAgenda.class, new Intent(app, AndroidXMLParsingActivityAgenda.class)).setup().get();
        ListView list = agenda.findViewById(android.R.id.list);
        // Counts are taken only after idle() has run the main thread's queued work.
        idle();
        assertEquals(2, list.getCount());

        EditText search = agenda.findViewById(R.id.txtSearch);
        // The first search starts from the keyboard action and the second from the button; each of
        // them leaves one of the two entries.
        search.setText("NADAL");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(1, list.getCount());
        search.setText("colònies");
        agenda.findViewById(R.id.btn_buscador).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals("07/01/2027", text(list.getChildAt(0), R.id.datainici));

        shadowOf(list).performItemClick(0);
        // peek leaves the intent queued, so segueix below can still take it and start the detail.
        Intent in = shadowOf(agenda).peekNextStartedActivity();
        assertEquals("07/01/2027", in.getStringExtra("data"));
        assertEquals("09/01/2027", in.getStringExtra("datafi"));
        assertEquals("Colònies de 4t", in.getStringExtra("titol"));
        assertEquals("Tres dies a la casa de colònies de Vallromanes.", in.getStringExtra("desc"));
        assertEquals("https://www.schoolportal.example/app_eoim/img/colonies.pdf", in.getStringExtra("img"));
        SingleMenuItemActivityAgenda detall = segueix(agenda, SingleMenuItemActivityAgenda.class).get();
        assertEquals("Colònies de 4t", detall.getTitle().toString());
        // The detail joins the start and end dates with " - ".
        assertEquals("07/01/2027 - 09/01/2027", text(detall, R.id.data));
        assertEquals("Tres dies a la casa de colònies de Vallromanes.", text(detall, R.id.desc));
        // The link that the list passed as "img" is the page the web view loads.
        detall.findViewById(R.id.txt_imatgeadjunta).performClick();
        assertEquals("https://www.schoolportal.example/app_eoim/img/colonies.pdf", web(detall));
    }
}
