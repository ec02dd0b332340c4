/*
 * Checks the messages with the tutor for the test phone. The rows come newest first, each marked
 * seen or not by whether its id is in "arr_vistos". A tapped row passes its fields to
 * SingleMenuItemActivityMessages, which adds the id to "arr_vistos", so the list shows the row as
 * seen on resume. A pull to refresh also reads the array again.
 */
package com.sylavik.eoim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends EscolaTest {

    @Test
    public void thePhonesMessagesSeenOrNot() {
        MenuInici menu = menu(TEL).get();
        menu.findViewById(R.id.btn_missatgetutor).performClick();
        ActivityController<AndroidXMLParsingActivityMessages> controller = segueix(menu, AndroidXMLParsingActivityMessages.class);
        AndroidXMLParsingActivityMessages llista = controller.get();
        RecyclerView rows = llista.findViewById(R.id.list);
        // ids reads the com_PK text of each row after idle().
        assertEquals(List.of("624200", "624010"), ids(rows));
        // A new id is not seen; an old one is
        View nou = row(rows, 0);
        assertEquals("0", text(nou, R.id.vist));
        assertEquals(R.drawable.ico_sobre, drawable(nou.findViewById(R.id.imatge_sobre)));
        // An unseen row gets ico_sobre and the customshape3 background.
        assertEquals(R.drawable.customshape3, shadowOf(nou.getBackground()).getCreatedFromResId());
        assertEquals("1", text(row(rows, 1), R.id.vist));
        // Message rows hide ico_miss.
        assertEquals(View.GONE, nou.findViewById(R.id.ico_miss).getVisibility());

        llista.findViewById(R.id.nou_missatge).performClick();
        // The new-message button opens the push page with the phone and the language "ca".
        assertEquals("https://www.school-portal.example/app_eoim/push.php?tel=" + TEL + "&lan=ca", web(llista));

        row(rows, 0).performClick();
        Intent in = shadowOf(llista).peekNextStartedActivity();
        assertEquals("624200", in.getStringExtra("id"));
        assertEquals("14/12/2026", in.getStringExtra("data"));
        assertEquals("L'Arnau no vindrà demà: té visita al metge.", in.getStringExtra("desc"));
        assertEquals("", in.getStringExtra("img"));
        assertEquals("1", in.getStringExtra("llegit"));
        assertEquals("0", in.getStringExtra("vist"));
        assertEquals("Tutora de 3r", in.getStringExtra("remitent"));
        assertEquals("0", in.getStringExtra("demanaresposta"));
        assertEquals("D'acord, gràcies per avisar.", in.getStringExtra("resposta"));
        SingleMenuItemActivityMessages detall = segueix(llista, SingleMenuItemActivityMessages.class).get();
        assertEquals("L'Arnau no vindrà demà: té visita al metge.", text(detall, R.id.desc));
        assertEquals("D'acord, gràcies per avisar.", text(detall, R.id.resposta));
        assertEquals(View.GONE, detall.findViewById(R.id.txt_imatgeadjunta).getVisibility());

        controller.pause().resume();
        // The detail stored "624200" in "arr_vistos", and the rows shown after the resume take it
        // as seen.
        assertEquals("1", text(row(rows, 0), R.id.vist));
    }

    @Test
    public void aPullReloads() {
        MenuInici menu = menu(TEL).get();
        menu.findViewById(R.id.btn_tutor).performClick();
        AndroidXMLParsingActivityMessages llista = segueix(menu, AndroidXMLParsingActivityMessages.class).get();
        RecyclerView rows = llista.findViewById(R.id.list);
        assertEquals("0", text(row(rows, 0), R.id.vist));
        // An id stored directly counts as seen once the pull reloads, without the message being
        // opened.
        desa("arr_vistos", "[\"624200\"]");
        pull(llista);
        assertEquals("1", text(row(rows, 0), R.id.vist));
    }
}
