/*
 * The menu jobs of the splash form: start, notes, colour scheme, settings, monitor and ID,
 * bookmarks, exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest {
    WebViewer viewer;

    @Before
    public void start() throws Exception {
        // Starts fresh, so each test begins with no stored notes, settings, ID or bookmarks.
        viewer = Phone.start(true);
    }

    @Test
    public void startShowsSplashFormWithMenu() throws Exception {
        assertEquals("SmartViewer", Phone.current().getTitle());
        // Each label is its own assertion message, so a failure names the missing command.
        for (String label : new String[] {"Адрес", "Монитор", "Заметки", "Доп. настройки", "Закладки",
                "Настройки", "Рук-во пол-ля", "Регистрация", "О них", "Выход"}) {
            assertTrue(label, Phone.has(label));
        }
    }

    @Test
    public void notesAreWrittenEditedViewedDeletedAndKept() throws Exception {
        Phone.press("Заметки");
        for (String title : new String[] {"Покупки", "Дела"}) {
            // Two notes are saved with the same body, so only their titles tell them apart.
            Phone.press("Новая Заметка");
            viewer.notesScreen.titleField.setString(title);
            viewer.notesScreen.bodyField.setString("хлеб");
            Phone.press("ОК");
        }
        Phone.press("Назад");
        assertEquals("SmartViewer", Phone.current().getTitle());

        // Restarting with fresh set to false reopens the same record stores, so the steps that
        // follow read the notes back from storage.
        viewer = Phone.start(false);
        Phone.press("Заметки");
        // Row 0 opens the first note for viewing, and item 0 of that form shows its body.
        Phone.select(0);
        assertEquals("хлеб", ((StringItem)((Form)Phone.current()).get(0)).getText());
        Phone.press("<=");
        // Back in the list with row 0 still chosen, the delete removes "Покупки". The edit then
        // opens "Дела", which is now the note at row 0.
        Phone.press("Удалить Заметку");
        Phone.press("Испр. Заметку");
        // The new body holds a letter outside the Russian alphabet, and it has to survive both the
        // store and a restart.
        viewer.notesScreen.bodyField.setString("їжа, молоко");
        Phone.press("ОК");
        Phone.press("Назад");
        // The note left after the delete is the one edited, in the store as on the screen.
        viewer = Phone.start(false);
        Phone.press("Заметки");
        assertEquals(1, ((List)Phone.current()).size());
        // splitNote(0) gives the stored note back as its title and its body.
        assertEquals("Дела", viewer.notesScreen.splitNote(0)[0]);
        assertEquals("їжа, молоко", viewer.notesScreen.splitNote(0)[1]);
    }

    @Test
    public void colourSchemeEditsAreAppliedAndPresetsStayIntact() throws Exception {
        Phone.press("Доп. настройки");
        // Row 0 opens the list of scheme elements to edit, and row 5 of that list is the element
        // that schemeColors[5] holds.
        Phone.select(0);
        Phone.select(5); // Фон
        viewer.extraSettingsScreen.redGauge.setValue(255);
        viewer.extraSettingsScreen.greenGauge.setValue(0);
        viewer.extraSettingsScreen.blueGauge.setValue(0);
        // "Ок" applies the three gauges as one colour: red 255, green 0 and blue 0 become
        // 0xFF0000.
        Phone.press("Ок");
        Phone.press("Назад");
        Phone.press("Назад");
        // The change reaches both schemeColors and the next paint. With no page loaded, pixel (5,
        // 5) shows element 5.
        assertEquals(0xFF0000, viewer.schemeColors[5]);
        Image screen = Image.createImage(viewer.browser.getWidth(), viewer.browser.getHeight());
        viewer.browser.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

        // Стандарт, then element 0 edited, then Стандарт again: the preset's own colour comes back.
        Phone.press("Доп. настройки");
        // Row 1 leads to the presets, and row 4 applies one of them.
        Phone.select(1);
        Phone.select(4);
        Phone.select(0);
        Phone.select(0);
        // Element 0 of the applied preset gets red 10, which changes only schemeColors.
        viewer.extraSettingsScreen.redGauge.setValue(10);
        Phone.press("Ок");
        Phone.press("Назад");
        Phone.select(1);
        Phone.select(4);
        Phone.press("Назад");
        // Applying the preset again brings back its blue for element 0.
        assertEquals(0x0000FF, viewer.schemeColors[0]);
    }

    @Test
    public void settingsAreConfirmedSavedAndKept() throws Exception {
        Phone.press("Настройки");
        Form form = (Form)Phone.current();
        ((ChoiceGroup)form.get(0)).setSelectedIndex(0, false);
        String pages = ((TextField)form.get(6)).getString();
        ((TextField)form.get(6)).setString("5");
        Phone.press("OK");
        assertEquals("Осторожно", Phone.current().getTitle());
        Phone.press("Отмена");
        // Cancelling there returns to the form with the earlier value back in item 6.
        assertEquals(pages, ((TextField)form.get(6)).getString());
        ((TextField)form.get(6)).setString("3");
        Phone.press("OK");
        // The first OK leaves the form and the second confirms the follow-up screen.
        Phone.press("OK");
        Phone.press("Настройки");
        Phone.press("Порты");
        ((ChoiceGroup)((Form)Phone.current()).get(0)).setSelectedIndex(1, true);
        Phone.press("OK");
        assertEquals("http://127.0.0.1:8080/Web/", viewer.browser.proxyUrl);

        // After a restart every change is still there: the option is off, item 1 is still on, the
        // page count is 3 and the proxy address is kept.
        viewer = Phone.start(false);
        Phone.press("Настройки");
        form = (Form)Phone.current();
        assertFalse(((ChoiceGroup)form.get(0)).isSelected(0));
        assertTrue(((ChoiceGroup)form.get(1)).isSelected(0));
        assertEquals("3", ((TextField)form.get(6)).getString());
        assertEquals("http://127.0.0.1:8080/Web/", viewer.browser.proxyUrl);
    }

    @Test
    public void monitorShowsStateAndKeepsEnteredId() throws Exception {
        Phone.press("Монитор");
        Form monitor = (Form)Phone.current();
        // The monitor has four items: item 1 is a Gauge, and item 3 is the client ID, empty until
        // one is given.
        assertEquals(4, monitor.size());
        assertTrue(monitor.get(1) instanceof Gauge);
        assertEquals("", ((StringItem)monitor.get(3)).getText());
        Phone.press("Ввести свой ID");
        ((TextBox)Phone.current()).setString(" abc123 ");
        Phone.press("Присвоить");
        // The entered ID is kept without its outer spaces, and the monitor is shown again.
        assertEquals("abc123", ((StringItem)monitor.get(3)).getText());
        assertEquals(monitor, Phone.current());

        viewer = Phone.start(false);
        // A restart keeps the ID as browser.clientId.
        assertEquals("abc123", viewer.browser.clientId);
    }

    @Test
    public void bookmarksListOpensEmptyAndReturns() throws Exception {
        Phone.press("Закладки");
        // A fresh start has no bookmarks.
        assertEquals(0, ((List)Phone.current()).size());
        Phone.press("Назад");
        assertEquals("SmartViewer", Phone.current().getTitle());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.press("Выход");
        // Once the MIDlet has ended, the emulator no longer holds a context for it.
        assertNull(MIDletBridge.getMIDletContext(viewer));
    }
}
