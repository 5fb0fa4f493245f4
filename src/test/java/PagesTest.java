/*
 * Pages through the proxy stand-in: the address box, loading, stopping, failures, the settings
 * that shape pages, the maker's pages and the monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class PagesTest {
    /**
     * The site's root; the page served there is set in start.
     */
    static final String HOME = Phone.SITE + "/";
    WebViewer viewer;

    @Before
    public void start() throws Exception {
        // The page is built to test layout. It has a paragraph long enough to wrap, a hyphenated
        // word wider than the screen, two links, an image with alt text, a noscript block and a
        // script whose text must not show.
        Phone.pages.put("/", "<html><head><title>Home</title></head><body>"
                + "<p>First paragraph of the home page, long enough to be wrapped over several lines of the screen,"
                + " with a word-wider-than-the-screen-of-this-phone-is-broken-inside.</p>"
                + "<p>Second paragraph.</p><a href=\"/ua\">Agent</a> <a href=\"/p2\">Next</a>"
                + "<img src=\"/img.png\" alt=\"Picture\"><noscript>Scripts are off</noscript>"
                + "<script>var hidden = 1;</script></body></html>");
        viewer = Phone.start(true);
    }

    /** turns setting row on or off in Настройки and confirms */
    void setting(int row, boolean on) throws Exception {
        Phone.press("Настройки");
        ((ChoiceGroup)((Form)Phone.current()).get(row)).setSelectedIndex(0, on);
        Phone.press("OK");
    }

    int pixel(int x, int y) {
        // Paints the browser into an offscreen image of its size and reads one pixel; the mask
        // drops the alpha byte.
        Image screen = Image.createImage(viewer.browser.getWidth(), viewer.browser.getHeight());
        viewer.browser.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void addressBoxOpensThePage() throws Exception {
        Phone.press("Адрес");
        TextBox box = (TextBox)Phone.current();
        assertEquals("http://", box.getString());
        Phone.press("Шаблоны");
        Phone.select(0);
        assertEquals("http://www.", box.getString());
        Phone.press("Очистить");
        assertEquals("", box.getString());
        Phone.press("Отмена");
        assertEquals("SmartViewer", Phone.current().getTitle());

        String page = Phone.open(HOME);
        assertEquals("Home", viewer.browser.getTitle());
        assertTrue(page, page.startsWith("First paragraph"));
        // The page text puts each cell on its own line, writes the image cell as <image> and
        // leaves out the script text.
        assertTrue(page, page.indexOf("\nSecond paragraph.\nAgent\nNext\n<image>\n") > 0);
        assertFalse(page, page.contains("hidden"));
        for (Object cell : viewer.browser.cells) {
            String line = ((Cell)cell).text;
            // Every text cell, the broken long word included, fits the screen width less 4 pixels
            // in the default font. Cells for images or controls have no text.
            assertTrue(line, line == null || Font.getDefaultFont().stringWidth(line) <= viewer.browser.getWidth() - 4);
        }
        Phone.press("Адрес");
        // Opened again, the address box holds the current page's address.
        assertEquals(HOME, ((TextBox)Phone.current()).getString());
        Phone.press("Отмена");

        // With row 0 off, a reload shows the image's alt text in place of the image.
        setting(0, false);
        Phone.press("Перезагрузить");
        assertTrue(Phone.waitPage().contains("\nPicture\n"));
    }

    @Test
    public void stopEndsALoadAndFailuresSayWhy() throws Exception {
        Phone.open(HOME);
        Phone.press("Адрес");
        ((TextBox)Phone.current()).setString(Phone.SITE + "/slow");
        Phone.press("OK");
        assertTrue(Phone.has("Стоп"));
        Phone.press("Стоп");
        assertFalse(Phone.has("Стоп"));
        // A stopped load sets percent to -1, and the old page stays.
        assertEquals(-1, viewer.browser.percent);
        assertEquals("Home", viewer.browser.getCurrentTitle());

        viewer.browser.load(Phone.SITE + "/slow", false);
        // Pausing the MIDlet also ends a running load.
        viewer.pauseApp();
        assertEquals(-1, viewer.browser.percent);

        // Nothing listens on port 1, so the load fails and the reason is shown as the page.
        // Newlines are replaced because the message wraps over several cells.
        String failure = Phone.open("http://127.0.0.1:1/").replace('\n', ' ');
        assertTrue(failure, failure.startsWith("Cannot load http://127.0.0.1:1/"));
        assertFalse(Phone.has("Стоп"));
    }

    @Test
    public void settingsShapeThePages() throws Exception {
        // With row 5 off, the noscript content is shown.
        setting(5, false);
        String page = Phone.open(HOME);
        assertTrue(page.contains("\nScripts are off\n"));
        page = Phone.open(Phone.SITE + "/ua").replace('\n', ' ');
        // The site sets visit=yes on every page, so the cookie sent back here comes from the home
        // page loaded just before.
        assertTrue(page, page.contains("Cookie visit=yes"));
        assertTrue(page, page.contains("UA Mozilla/4.0 (compatible; MSIE 6.0;"));

        // With rows 1 and 2 off, the request carries the viewer's own agent string and no cookie,
        // so the site reads a null header.
        setting(2, false);
        setting(1, false);
        setting(5, true);
        // Turning row 5 back on hides the noscript content again.
        assertFalse(Phone.open(HOME).contains("Scripts are off"));
        page = Phone.open(Phone.SITE + "/ua").replace('\n', ' ');
        assertTrue(page, page.contains("UA viewer.example/wv-4.0/"));
        assertTrue(page, page.contains("Cookie null"));

        int mediumHeight = ((Cell)viewer.browser.cells.elementAt(0)).h;
        setting(3, true);
        Phone.press("Перезагрузить");
        Phone.waitPage();
        // With row 3 on, a cell is as tall as the small proportional font plus 2, which is less
        // than the height under the default setting read above.
        int smallHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
        assertEquals(smallHeight, ((Cell)viewer.browser.cells.elementAt(0)).h);
        assertTrue(smallHeight < mediumHeight);

        Phone.press("Настройки");
        Phone.press("Порты");
        ((ChoiceGroup)((Form)Phone.current()).get(0)).setSelectedIndex(1, true);
        Phone.press("OK");
        Phone.press("OK");
        assertTrue(Phone.open(HOME).startsWith("First paragraph"));
        // connectionInfo starts with the proxy address used for the last load.
        assertTrue(viewer.browser.connectionInfo.startsWith("http://127.0.0.1:8080/Web/"));
    }

    @Test
    public void pagesArePaintedInTheSchemeColours() throws Exception {
        Phone.open(HOME);
        // Pixel (0, 2) shows the background, scheme element 5.
        assertEquals(viewer.schemeColors[5], pixel(0, 2));
        viewer.schemeColors[5] = 0x102030;
        // Surface reads schemeColors whenever a colour is set, so the change shows at the next
        // paint without a reload.
        assertEquals(0x102030, pixel(0, 2));
        // Меньше цветов on a colour display: 249 colours, each channel rounded to 6 levels.
        setting(4, true);
        // Each channel of 0x102030 becomes (c * 5 + 127) / 255 * 51. Red 16 gives 207 / 255 = 0;
        // green 32 gives 287 / 255 = 1, so 51; blue 48 gives 367 / 255 = 1, so 51. That makes
        // 0x003333.
        assertEquals(0x003333, pixel(0, 2));
        viewer.browser.setColorMode(false);
        viewer.browser.setColorCount(2);
        // With two greys, the brightness is (16 * 30 + 32 * 59 + 48 * 11) / 100 = 28, and (28 +
        // 127) / 255 = 0, so the pixel is black.
        assertEquals(0, pixel(0, 2));
    }

    @Test
    public void aboutAndGuidePagesShow() throws Exception {
        Phone.press("О них");
        assertTrue(Phone.waitPage().contains("SmartViewer 1.3"));
        Phone.press("Рук-во пол-ля");
        // The guide names the key that GAME_A maps to on this device, so the check holds on any
        // key map.
        String keyA = viewer.browser.getKeyName(viewer.browser.getKeyCode(Canvas.GAME_A));
        assertTrue(Phone.waitPage().replace('\n', ' ').contains("Клавиша A: " + keyA + "."));
    }

    @Test
    public void monitorShowsTheLastConnection() throws Exception {
        Phone.open(HOME);
        Phone.press("Монитор");
        // Item 2 of the monitor shows the port 80 proxy address and the HTTP status of the last
        // connection.
        assertEquals("http://127.0.0.1/Web/ HTTP 200", ((StringItem)((Form)Phone.current()).get(2)).getText());
    }
}
