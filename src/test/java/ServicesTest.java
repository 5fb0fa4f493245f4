/*
 * The proxy's service pages, and saving page images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class ServicesTest {
    WebViewer viewer;

    @Before
    public void start() throws Exception {
        StringBuilder tall = new StringBuilder("<title>Tall</title><form><input name=\"email\"></form>");
        for (int i = 0; i < 30; i++) {
            tall.append("<p>Line ").append(i).append("</p>");
        }
        Phone.pages.put("/tall", tall.toString());
        viewer = Phone.start(true);
        viewer.browser.clientId = "client" + System.nanoTime();
    }

    String service(String label) throws Exception {
        Phone.press("Настройки");
        Phone.press(label);
        return Phone.waitPage();
    }

    @Test
    public void cookiesAreListedForThisClient() throws Exception {
        assertEquals("No cookies are kept for this ID.\n", service("Cookies").replace('\n', ' ').trim() + "\n");
        Phone.open(Phone.SITE + "/ua");
        assertEquals("127.0.0.1 visit=yes\n", service("Cookies"));
    }

    @Test
    public void autofillSavesAPairAndFillsEmptyInputs() throws Exception {
        service("Автозапол. форм");
        ((Cell)viewer.browser.cells.elementAt(1)).model.setText("email");
        ((Cell)viewer.browser.cells.elementAt(3)).model.setText("me@example.org");
        for (int i = 0; i < 3; i++) {
            Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        Phone.key(javax.microedition.lcdui.Canvas.FIRE);
        assertTrue(Phone.waitPage().endsWith("[Save]\nemail=me@example.org\n"));
        assertTrue(Phone.open(Phone.SITE + "/tall").startsWith("[me@example.org]\n"));
    }

    @Test
    public void registrationIdIsSentOnceEntered() throws Exception {
        Phone.press("Регистрация");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("ID: ([0-9a-f]{16}) ")
                .matcher(Phone.waitPage().replace('\n', ' '));
        assertTrue(m.find());
        String id = m.group(1);
        Phone.press("Монитор");
        Phone.press("Ввести свой ID");
        ((TextBox)Phone.current()).setString(id);
        Phone.press("Присвоить");
        Phone.press("Отмена");
        Phone.open(Phone.SITE + "/ua");
        assertTrue(Phone.proxyRequests.lastElement().contains("&id=" + id + "&"));
    }

    @Test
    public void certificatesListTheTrustedAuthorities() throws Exception {
        assertTrue(service("Удостоверения").startsWith("CN="));
    }

    @Test
    public void wholePageIsSavedAsBmpInColourAndBlackAndWhite() throws Exception {
        Phone.open(Phone.SITE + "/tall");
        for (String label : new String[] {"Полное изоб-ие", "OCR изоб-ие"}) {
            Phone.press(label);
            String message = ((Alert)Phone.current()).getString();
            File file = new File(System.getProperty("user.home") + "/.microemulator/filesystem/"
                    + message.substring(message.indexOf("file:///") + 8));
            java.awt.image.BufferedImage img;
            try (InputStream in = new FileInputStream(file)) {
                img = ImageIO.read(in);
            }
            assertEquals(viewer.browser.getWidth(), img.getWidth());
            assertTrue(img.getHeight() > 2 * viewer.browser.getHeight());
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    colours.add(img.getRGB(x, y) & 0xFFFFFF);
                }
            }
            assertEquals(label, label.startsWith("OCR"), colours.size() <= 2);
            Phone.dismissAlert();
        }
    }
}
