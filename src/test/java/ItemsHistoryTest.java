/*
 * Page items, forms, history, cache and bookmarks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class ItemsHistoryTest {
    WebViewer viewer;

    @Before
    public void start() throws Exception {
        // Pages /p1 to /p12 form a chain: each is titled P plus its number and holds one link to
        // the next. /p12 links on to /p13, which the site answers with its default page.
        for (int i = 1; i <= 12; i++) {
            Phone.pages.put("/p" + i, "<title>P" + i + "</title><a href=\"/p" + (i + 1) + "\">Next</a>");
        }
        // The form's items come in page order, and model(i) relies on it: 0 is the text input q
        // (at most 5 characters), 1 the checkbox agree, 2 and 3 the radios of group size with s
        // checked, 4 the submit button.
        Phone.pages.put("/form", "<title>Form</title><form action=\"/echo\"><input name=\"q\" value=\"old\" maxlength=\"5\">"
                + "<label><input type=\"checkbox\" name=\"agree\"> Agree</label>"
                + "<label><input type=\"radio\" name=\"size\" value=\"s\" checked> Small</label>"
                + "<label><input type=\"radio\" name=\"size\" value=\"l\"> Large</label>"
                + "<input type=\"submit\" value=\"Send\"></form>");
        // Starts fresh, so no notes, settings, history or bookmarks carry over from another test.
        viewer = Phone.start(true);
    }

    /** moves the focus down n items and activates the focused one */
    void fire(int down) throws Exception {
        // Focus begins before the first item, so pressing DOWN n times lands on item n - 1; one
        // press reaches item 0.
        for (int i = 0; i < down; i++) {
            Phone.key(Canvas.DOWN);
        }
        Phone.key(Canvas.FIRE);
        // settle lets the display thread act on the key before waitPage looks for a load. For
        // items that start no load, waitPage's loop ends at once.
        Phone.settle();
        Phone.waitPage();
    }

    Model model(int item) throws Exception {
        ListItem li = (ListItem)viewer.browser.editors.elementAt(item);
        // The Model sits in a field of the item's class, so it is read through reflection: owner
        // for a NoteEditor, target for the other items.
        java.lang.reflect.Field f = li.getClass().getDeclaredField(li instanceof NoteEditor ? "owner" : "target");
        f.setAccessible(true);
        return (Model)f.get(li);
    }

    void title(String expected) throws Exception {
        // Waits first, because the title changes only once the load has finished.
        Phone.waitPage();
        assertEquals(expected, viewer.browser.getCurrentTitle());
    }

    @Test
    public void downAndFireFollowALink() throws Exception {
        Phone.open(Phone.SITE + "/p1");
        fire(1);
        title("P2");
    }

    @Test
    public void textFieldIsEditedWithNotesAtHand() throws Exception {
        Phone.open(Phone.SITE + "/form");
        // FIRE on the text input shows a TextBox that holds the model's current text.
        fire(1);
        TextBox box = (TextBox)Phone.current();
        assertEquals("old", box.getString());
        box.setString("typed");
        // Leaving with "Отмена" drops the typed text, and the model keeps "old".
        Phone.press("Отмена");
        assertEquals("old", model(0).getText());
        Phone.key(Canvas.FIRE);
        Phone.settle();
        box = (TextBox)Phone.current();
        box.setString("new");
        Phone.press("Заметки");
        // No note exists yet, so the notes list offers nothing to insert.
        assertFalse(Phone.has("Вставить"));
        Phone.press("Назад");

        // A note added from the text box starts with the title "Новая" and takes the box's current
        // text as its body.
        Phone.press("Добав. заметку");
        assertEquals("Новая", viewer.notesScreen.titleField.getString());
        assertEquals("new", viewer.notesScreen.bodyField.getString());
        Phone.press("ОК");
        Phone.press("Назад");
        // Saving and going back returns to the same TextBox, not to the page.
        assertEquals(box, Phone.current());
        Phone.press("Заметки");
        Phone.press("Вставить");
        assertEquals(box, Phone.current());
        // The note body "new" is joined to the box's "new", and the result is held to the input's
        // maxlength of 5, giving "newne".
        assertEquals("newne", box.getString());
        Phone.press("OK");
        assertEquals(viewer.browser, Phone.current());
        // Only "OK" writes the box's text into the model and returns to the page.
        assertEquals("newne", model(0).getText());
    }

    @Test
    public void togglesAndSubmitSendTheForm() throws Exception {
        Phone.open(Phone.SITE + "/form");
        // Two DOWN presses reach item 1, the checkbox, and FIRE checks it; each further FIRE flips
        // it.
        fire(2);
        assertTrue(model(1).isSelected());
        Phone.key(Canvas.FIRE);
        assertFalse(model(1).isSelected());
        Phone.key(Canvas.FIRE);
        // After the checkbox is checked again, two more DOWN presses move focus from item 1 to
        // item 3, the l radio. Selecting it clears s in the same group.
        fire(2);
        assertTrue(model(3).isSelected());
        assertFalse(model(2).isSelected());
        // Sets the text straight on the model, without going through the TextBox.
        model(0).setText("a b&c");
        // One DOWN reaches the submit button at item 4. The echo page shows the query as the site
        // decodes it, so the space and ampersand come back as typed. The checked box is sent as
        // agree=on, and only the selected radio of size is sent.
        fire(1);
        String page = Phone.waitPage();
        assertEquals("q=a b&c&agree=on&size=l\n", page);
    }

    @Test
    public void historyMovesBackForwardAndLists() throws Exception {
        Phone.open(Phone.SITE + "/p1");
        fire(1);
        title("P2");
        fire(1);
        title("P3");
        // On the newest page there is nothing to go forward to, so the command is not offered.
        assertFalse(Phone.has("Вперёд"));
        Phone.press("Назад");
        title("P2");
        Phone.press("Вперёд");
        title("P3");
        Phone.press("История");
        List list = (List)Phone.current();
        // The history list runs newest first and opens with the current page selected.
        assertEquals("P3 P2 P1", list.getString(0) + " " + list.getString(1) + " " + list.getString(2));
        assertEquals(0, list.getSelectedIndex());
        Phone.select(2);
        title("P1");
        Phone.press("История");
        ((List)Phone.current()).setSelectedIndex(1, true);
        // "Перейти" opens the row selected in the list, here P2.
        Phone.press("Перейти");
        title("P2");
        for (int i = 0; i < 10; i++) {
            fire(1);
        }
        title("P12");
        // Ten more links from P2 reach P12. P3 to P12 are ten pages, so with ten entries kept P1
        // and P2 are gone, and entry 0 is the oldest one left, P3.
        assertEquals(10, viewer.browser.getHistoryEntries().length);
        assertEquals("P3", viewer.browser.getHistoryEntries()[0].title);
    }

    @Test
    public void cachedPagesComeBackWithoutARequest() throws Exception {
        // Item 6 of the settings form is the text field for the number of pages kept in the cache.
        Phone.press("Настройки");
        ((TextField)((Form)Phone.current()).get(6)).setString("2");
        Phone.press("OK");
        // The second OK answers the follow-up screen that changing this number brings up, as the
        // settings test in MenuJobsTest shows.
        Phone.press("OK");
        Phone.open(Phone.SITE + "/p1");
        fire(1);
        fire(1);
        title("P3");
        // Two pages kept: the oldest, P1, is dropped.
        Phone.press("История");
        List list = (List)Phone.current();
        // An image on a row marks that row's page as cached: P2 is kept and P1 is not.
        assertNotNull(list.getImage(1));
        assertNull(list.getImage(2));
        Phone.press("Отмена");
        // Counts the page requests so far; image fetches are not counted. The cached P2 comes back
        // with no request. A reload adds one request, and so does fetching P3 after the cache is
        // cleared.
        int requests = Phone.proxyRequests.size();
        Phone.press("Назад");
        title("P2");
        assertEquals(requests, Phone.proxyRequests.size());
        Phone.press("Перезагрузить");
        title("P2");
        assertEquals(requests + 1, Phone.proxyRequests.size());
        Phone.press("Очистить кэш");
        Phone.dismissAlert();
        Phone.press("Вперёд");
        title("P3");
        assertEquals(requests + 2, Phone.proxyRequests.size());

        Phone.press("Настройки");
        ((TextField)((Form)Phone.current()).get(6)).setString("0");
        Phone.press("OK");
        // With a cache size of 0, the clear command is no longer offered.
        assertFalse(Phone.has("Очистить кэш"));
        Phone.press("Назад");
        title("P2");
        Phone.press("Вперёд");
        title("P3");
        // Without a cache, both back and forward fetch their page, which adds two requests beyond
        // the two counted before.
        assertEquals(requests + 4, Phone.proxyRequests.size());
        Phone.press("История");
        assertNull(((List)Phone.current()).getImage(0));
    }

    @Test
    public void bookmarksAreAddedListedOpenedAndKept() throws Exception {
        Phone.open(Phone.SITE + "/p1");
        fire(1);
        title("P2");
        // Bookmarks the page shown, P2.
        Phone.press("Добав. закл-ку");
        Phone.dismissAlert();
        Phone.press("История");
        ((List)Phone.current()).setSelectedIndex(1, true);
        // From the history list, the bookmark is made for the selected row, P1, not for the page
        // shown.
        Phone.press("Добав. закл-ку");
        Phone.dismissAlert();

        // A restart without wiping shows that bookmarks are stored.
        viewer = Phone.start(false);
        Phone.press("Закладки");
        List list = (List)Phone.current();
        // The list shows P1 before P2, although P2 was added first.
        assertEquals("P1 P2", list.getString(0) + " " + list.getString(1));
        Phone.select(1);
        title("P2");
        assertEquals(Phone.SITE + "/p2", viewer.browser.getCurrentUrl());
    }
}
