/*
 * Test helper: starts the proxy stand-in (ports 80 and 8080) and a small site on this machine,
 * starts the MIDlet in the headless emulator, and works it as a user would: by the commands on the
 * screen shown, list selections and keys.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Phone {
    /**
     * The test site listens on port 18080 of this machine.
     */
    static final String SITE = "http://127.0.0.1:18080";
    /** path -> page of the test site; /ua answers the User-Agent and Cookie headers it got */
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    /** the query of every request the proxy stand-in was sent for a page */
    static final Vector<String> proxyRequests = new Vector<>();
    static WebViewer viewer;
    static Display display;
    /**
     * Set once, so the servers start only on the first call to start, although every test calls
     * it.
     */
    private static boolean servers;

    static WebViewer start(boolean fresh) throws Exception {
        if (!servers) {
            servers = true;
            // Ports 80 and 8080 each run the proxy. Its /Web/ handler is swapped for one that
            // first records the decoded query and then hands the exchange to ProxyServer.handle.
            for (int port : new int[] {80, 8080}) {
                HttpServer proxy = ProxyServer.start(port);
                proxy.removeContext("/Web/");
                proxy.createContext("/Web/", ex -> {
                    // Queries starting with image= are left out, so proxyRequests counts pages
                    // only.
                    if (!ex.getRequestURI().getRawQuery().startsWith("image=")) {
                        proxyRequests.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
                    }
                    ProxyServer.handle(ex);
                });
            }
            HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            site.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // The 3-second wait keeps a load running long enough for tests to press Стоп or
                // pause the MIDlet.
                if (path.equals("/slow")) {
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e) {}
                }
                byte[] body;
                if (path.equals("/img.png")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // A 20 by 10 PNG, all black, made anew for each request.
                    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
                    body = png.toByteArray();
                }
                else {
                    // /ua echoes the User-Agent and Cookie headers, which show as null when
                    // absent. /echo shows the query as the server decodes it. Other paths come
                    // from pages, and an unknown path gets a page titled none.
                    String html = path.equals("/ua")
                            ? "<title>UA</title><p>UA " + ex.getRequestHeaders().getFirst("User-Agent")
                              + "</p><p>Cookie " + ex.getRequestHeaders().getFirst("Cookie") + "</p>"
                            : path.equals("/echo") ? "<title>Echo</title><p>" + ex.getRequestURI().getQuery() + "</p>"
                            : pages.getOrDefault(path, "<title>none</title>");
                    body = html.getBytes(StandardCharsets.UTF_8);
                    // Every HTML answer sets the cookie visit=yes, so /ua shows whether the viewer
                    // sends cookies back.
                    ex.getResponseHeaders().add("Set-Cookie", "visit=yes; Path=/");
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                }
                // The length is known, so the body is sent with a fixed length, and closing the
                // stream ends the exchange.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
            site.start();
        }
        if (fresh) {
            // Deleting the emulator's folder in the user's home drops the record stores left by
            // earlier starts. With fresh false they are kept, which lets tests check what survives
            // a restart.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The file-based record store keeps data on disk between starts. The system class loader
        // lets the tests cast to WebViewer and reach its fields.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "WebViewer", "--propertiesjad", "stubs/WebViewer.jad"});
        viewer = (WebViewer)MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(viewer);
        // Waits for the first screen to be set before the tests look at it.
        settle();
        return viewer;
    }

    static void delete(File f) {
        // Children are deleted first, because a directory must be empty before it can be deleted.
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not public, so it is reached through reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>)m.invoke(d);
    }

    static boolean has(String label) throws Exception {
        return has(current(), label);
    }

    static boolean has(Displayable d, String label) throws Exception {
        for (Object c : commands(d)) {
            if (((Command)c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** chooses the command of that label on the screen shown */
    static void press(String label) throws Exception {
        // Fires the first command whose label matches. If none matches, the test fails with the
        // screen's title.
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command)c).getLabel().equals(label)) {
                fire((Command)c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static void fire(Command c, Displayable d) throws Exception {
        // Calls the screen's CommandListener straight from the test thread, then waits for the
        // screen changes it asked for.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener)m.invoke(d)).commandAction(c, d);
        settle();
    }

    /** waits until the screen changes asked for so far are made */
    static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the countdown on the display thread after pending repaints are served.
        // The wait gives up after 5 seconds without failing.
        display.callSerially(done::countDown);
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** dismisses the Alert shown, back to the browser */
    static void dismissAlert() throws Exception {
        if (!(current() instanceof javax.microedition.lcdui.Alert)) {
            throw new AssertionError("no alert shown");
        }
        // Shows the browser directly rather than waiting for the alert's timeout.
        display.setCurrent(viewer.browser);
        settle();
    }

    /** selects row i of the List shown */
    static void select(int i) throws Exception {
        List list = (List)current();
        list.setSelectedIndex(i, true);
        // Fires the list's select command, as pressing select on the row does.
        fire(List.SELECT_COMMAND, list);
    }

    static void key(int gameAction) {
        BrowserCanvas b = viewer.browser;
        // Turns the game action into this device's key code and calls keyPressed on the test
        // thread.
        b.keyPressed(b.getKeyCode(gameAction));
    }

    /** opens an address as a user does: Адрес, type it, OK; waits for the page */
    static String open(String url) throws Exception {
        press("Адрес");
        ((javax.microedition.lcdui.TextBox)current()).setString(url);
        press("OK");
        return waitPage();
    }

    static String waitPage() throws Exception {
        // Loaded: no load runs and Стоп is gone again.
        for (int i = 0; i < 200 && (viewer.browser.percent >= 0 || has(viewer.browser, "Стоп")); i++) {
            Thread.sleep(50);
        }
        return text();
    }

    /** the texts of the page shown, a line each */
    static String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : viewer.browser.cells) {
            Cell c = (Cell)o;
            // A control's cell shows its model text in brackets, so a text input holding old gives
            // [old]. A text cell shows its text, an image cell <image>, and any other cell an
            // empty line.
            sb.append(c.model != null ? "[" + c.model.getText() + "]" : c.text != null ? c.text : c.image != null ? "<image>" : "")
              .append('\n');
        }
        return sb.toString();
    }
}
