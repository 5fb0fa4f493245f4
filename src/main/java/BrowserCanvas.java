/*
 * The browser's page view. Every page is asked for through the proxy server (proxyUrl), which
 * answers it as lines of one element each, the first character naming the kind: T title, X text,
 * L link, F form, E text input, C checkbox, R radio, S submit, I image. load reads them on a
 * thread of its own, lays them out to the screen width in cells, and shows the page; the page's
 * focusable items are kept in editors, in page order. Shown pages are kept in the history and,
 * up to cachePages of them, in the cache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Page view built around one load at a time. load and reload call open, which either shows a
 * cached page at once or starts run on a new thread. run calls fetch, which talks to the proxy
 * through request and builds the cells and editors; show then updates the history, and showPage
 * swaps the page in. The loader field ties these together: stop clears it, and a thread that finds
 * loader is no longer itself drops its result. paint and savePage both draw through paintPage.
 */
public class BrowserCanvas extends Canvas implements Runnable {
    public static boolean registrationEnabled = true;

    public String serverUrl;
    public String proxyUrl;
    /** 0: no device table */
    public int deviceType = 0;
    /** the proxy address and HTTP status of the last request, or its error */
    public String connectionInfo = "";
    public String clientId = "";
    public WebViewer viewer;
    /** the page's focusable items (ListItems), in page order */
    public Vector editors = new Vector();
    /**
     * Index into editors of the focused item; -1 means none, and showPage resets it for every new
     * page.
     */
    public int editorIndex = -1;
    /** 0 radio frame, 1 radio mark, 2 checkbox frame, 3 checkbox mark */
    public Image[] icons = new Image[4];

    boolean colorMode = true;
    int colorCount = 2;

    private Display display;
    private WebListener listener;
    private Font font = Font.getDefaultFont();
    private boolean imagesEnabled = true, javaScriptEnabled = true;
    /**
     * Sent unchanged as the cookies query value in fetch.
     */
    private byte cookies = 1;
    private String userAgent;

    private String url, title;
    /**
     * Cells of the page on screen; the items in editors refer to them by index, so both must come
     * from the same fetch.
     */
    Vector cells = new Vector();
    /**
     * pageHeight is the y below the last cell, from fetch; scrollY stays between 0 and pageHeight
     * minus the screen height.
     */
    private int pageHeight, scrollY;

    /** address -> page {title, cells, editors, height}; cacheOrder holds the oldest first */
    private Hashtable cache = new Hashtable();
    private Vector cacheOrder = new Vector();
    /**
     * Zero, the default, turns caching off: run stores nothing and trimCache empties the cache.
     */
    private int cachePages;
    private Vector history = new Vector();
    /**
     * historyIndex is the position of the page on screen in history, -1 before the first page;
     * historySize caps the history length.
     */
    private int historyIndex = -1, historySize = 10;
    private Command backCommand, historyCommand, forwardCommand, saveCommand, ocrCommand;

    /** the running load: its thread, connection, address and whether it adds a history entry */
    private Thread loader;
    private HttpConnection connection;
    private String loadUrl;
    private boolean loadAddsEntry;
    /** percent done of the running load, -1 while none runs */
    int percent = -1;

    public BrowserCanvas(Display display, WebViewer viewer) {
        this.display = display;
        this.viewer = viewer;
        // Builds each icon as an ARGB pixel array. dx and dy are doubled offsets from the centre,
        // so odd sizes centre exactly, and r is the doubled radius. For size 11, x=0 gives dx=-10
        // and the centre x=5 gives dx=0, with r=10.
        for (int i = 0; i < 4; i++) {
            // Frames are 11x11, marks 5x5: a radio is round, a checkbox square.
            int size = i % 2 == 0 ? 11 : 5;
            int[] argb = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int dx = 2 * x - size + 1, dy = 2 * y - size + 1, r = size - 1;
                    boolean on;
                    if (i == 0) {
                        // Radio frame: points whose squared distance lies within 2r of r squared,
                        // which gives a ring about one pixel wide.
                        on = Math.abs(dx * dx + dy * dy - r * r) <= 2 * r;
                    }
                    else if (i == 2) {
                        on = x == 0 || y == 0 || x == size - 1 || y == size - 1;
                    }
                    else {
                        // The checkbox mark fills the whole 5x5 square; the radio mark keeps
                        // points inside the circle, with 2 added so edge pixels count.
                        on = i == 3 || dx * dx + dy * dy <= r * r + 2;
                    }
                    // Opaque black where on and fully transparent elsewhere, since createRGBImage
                    // is told to use the alpha channel.
                    argb[y * size + x] = on ? 0xFF000000 : 0;
                }
            }
            icons[i] = Image.createRGBImage(argb, size, size, true);
        }
        // Reads the saved client id from record 1 of "clientID". The store is not created here, so
        // when it is missing the open throws and clientId stays empty.
        try {
            RecordStore rs = RecordStore.openRecordStore("clientID", false);
            clientId = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public void setListener(WebListener listener) {
        this.listener = listener;
    }

    public void setNavigationCommands(Command back, Command history, Command forward) {
        backCommand = back;
        historyCommand = history;
        forwardCommand = forward;
    }

    public void addSaveCommand(Command c) {
        saveCommand = c;
    }

    public void addOcrCommand(Command c) {
        ocrCommand = c;
    }

    public String getHomeUrl() {
        return "viewer.example/wv-4.0/";
    }

    public String getCurrentUrl() {
        return url;
    }

    public String getCurrentTitle() {
        return title;
    }

    public void setImagesEnabled(boolean on) {
        imagesEnabled = on;
    }

    public void setCookies(byte on) {
        cookies = on;
    }

    public void setJavaScriptEnabled(boolean on) {
        javaScriptEnabled = on;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColorMode(boolean color) {
        colorMode = color;
    }

    public void setColorCount(int count) {
        colorCount = count;
    }

    public void setHistorySize(int size) {
        historySize = size;
    }

    public void setCachePages(int pages) {
        cachePages = pages;
        // Lowering the limit drops the oldest pages at once.
        trimCache();
    }

    public void clearCache() {
        cache.clear();
        cacheOrder.removeAllElements();
    }

    private void trimCache() {
        // Evicts from the front of cacheOrder, the oldest stored page, until the count fits.
        while (cacheOrder.size() > cachePages) {
            cache.remove(cacheOrder.elementAt(0));
            cacheOrder.removeElementAt(0);
        }
    }

    public boolean isHttpsSupported() {
        // Detects HTTPS support by looking the class up by name, so the check also runs on devices
        // that lack that API.
        try {
            Class.forName("javax.microedition.io.HttpsConnection");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * load adds a history entry; reload below adds none and always skips the cache.
     */
    public void load(String url, boolean forceReload) {
        open(url, forceReload, true);
    }

    public void reload() {
        if (url != null) {
            open(url, true, false);
        }
    }

    /**
     * Loads url with each link as query parameter name=value, the value encoded in encoding.
     */
    public void openGuide(String url, String a, String b, GuideLink[] links, String encoding, boolean forceReload) {
        // With links (q, "x y") and (n, "1"), the address "a/b" becomes "a/b?q=x%20y&n=1". An
        // empty links array loads url unchanged.
        StringBuffer sb = new StringBuffer(url);
        for (int i = 0; i < links.length; i++) {
            sb.append(i == 0 ? '?' : '&').append(links[i].name).append('=').append(encode(links[i].value, encoding));
        }
        load(sb.toString(), forceReload);
    }

    private synchronized void open(String url, boolean forceReload, boolean addEntry) {
        // Stops any running load first, so its thread sees loader changed and discards its result.
        stop();
        // forceReload skips the lookup. A hit shows the page at once on the calling thread, with
        // no load thread and no listener calls.
        Object[] page = forceReload ? null : (Object[])cache.get(url);
        if (page != null) {
            show(url, page, addEntry);
            return;
        }
        loadUrl = url;
        loadAddsEntry = addEntry;
        percent = 0;
        // State 1 with 0 percent tells the listener a load began; request reports state 2 with
        // progress, and run reports state 64 at the end.
        notifyListener(1, 0, null);
        // loadUrl and loadAddsEntry carry the address and the history flag to the new thread,
        // which copies them as its first steps.
        loader = new Thread(this);
        loader.start();
    }

    /**
     * Ends the running load; the page on screen stays.
     */
    public synchronized void stop() {
        // Clearing loader is the stop signal: request and run compare it with their own thread and
        // give up.
        loader = null;
        percent = -1;
        if (connection != null) {
            try {
                connection.close();
            }
            catch (IOException e) {}
            connection = null;
        }
        // The repaint removes the progress bar, since percent is now -1.
        repaint();
    }

    public void run() {
        // me identifies this load; each later check compares loader with it.
        Thread me = Thread.currentThread();
        String url = loadUrl;
        boolean addEntry = loadAddsEntry;
        try {
            Object[] page = fetch(url, me);
            synchronized (this) {
                // A newer load or stop has replaced this one, so the page is dropped without being
                // shown.
                if (loader != me) {
                    return;
                }
                loader = null;
                percent = -1;
                if (cachePages > 0) {
                    // Removing and re-adding the url moves it to the end of cacheOrder, so a
                    // reloaded page counts as newest.
                    cache.put(url, page);
                    cacheOrder.removeElement(url);
                    cacheOrder.addElement(url);
                    trimCache();
                }
                show(url, page, addEntry);
            }
            notifyListener(64, 100, null);
        }
        catch (OutOfMemoryError e) {
            loader = null;
            percent = -1;
            viewer.showMemoryError();
        }
        catch (Throwable t) {
            // percent is saved before it is reset, so the listener learns how far the load got.
            int done = percent;
            synchronized (this) {
                if (loader != me) {
                    return;
                }
                loader = null;
                percent = -1;
                connectionInfo = proxyUrl + " " + t;
                Vector failure = new Vector();
                // The error text is laid out as plain text in colour 3 and shown in place of a
                // page at the failed address, with no title and no history entry.
                int height = wrap(failure, t.getMessage() != null ? t.getMessage() : t.toString(), 3, 0);
                this.url = url;
                showPage(null, failure, new Vector(), height);
            }
            notifyListener(64, done, t);
        }
    }

    private void notifyListener(int state, int percentComplete, Throwable t) {
        if (listener != null) {
            listener.onLoadStateChanged(state, percentComplete, t);
        }
    }

    private byte[] request(String query, Thread me) throws IOException {
        // The query is appended to the proxy address; connection is stored so that stop can close
        // it.
        HttpConnection c = (HttpConnection)Connector.open(proxyUrl + "?" + query);
        connection = c;
        InputStream in = null;
        try {
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            int status = c.getResponseCode();
            connectionInfo = proxyUrl + " HTTP " + status;
            // Any status other than 200 fails the load with "HTTP" and the status as its message.
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            long length = c.getLength();
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads 1 KB at a time until the end of the stream; each chunk checks loader, so a
            // stopped load ends at the next chunk.
            while ((n = in.read(buffer)) > 0) {
                if (loader != me) {
                    throw new IOException("stopped");
                }
                out.write(buffer, 0, n);
                // Progress is reported only for page requests of known length, never for images:
                // 3072 of 12288 bytes gives 3072*100/12288 = 25 percent.
                if (length > 0 && query.startsWith("url=")) {
                    percent = (int)(out.size() * 100 / length);
                    notifyListener(2, percent, null);
                    repaint();
                }
            }
            return out.toByteArray();
        }
        finally {
            // The stream and connection are closed, and connection cleared, on every path,
            // including failures and stops.
            if (in != null) {
                in.close();
            }
            c.close();
            connection = null;
        }
    }

    /**
     * Asks the proxy for the page and lays it out.
     */
    private Object[] fetch(String url, Thread me) throws IOException {
        // The proxy receives the page address, the client id and the three settings; both strings
        // pass through encode.
        byte[] data = request("url=" + encode(url, "UTF-8") + "&id=" + encode(clientId, "UTF-8")
                + "&img=" + (imagesEnabled ? 1 : 0) + "&cookies=" + cookies
                + "&js=" + (javaScriptEnabled ? 1 : 0), me);
        String text = new String(data, "UTF-8");
        Vector cells = new Vector(), items = new Vector();
        String title = null, action = null;
        Vector form = null;
        Hashtable radios = new Hashtable();
        // Width leaves a 4-pixel margin, each text line is the font height plus 2, and y is the
        // next free row.
        int width = getWidth() - 4, lineHeight = font.getHeight() + 2, y = 0;
        // Splits the reply on '\n', allowing a last line without one, and skips empty lines.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (end == start) {
                continue;
            }
            char kind = text.charAt(start);
            Vector f = new Vector();
            for (int i = start + 1, tab; i <= end; i = tab + 1) {
                tab = text.indexOf('\t', i);
                if (tab < 0 || tab > end) {
                    tab = end;
                }
                f.addElement(text.substring(i, tab));
            }
            // Pads to four fields so missing trailing fields read as empty strings.
            while (f.size() < 4) {
                f.addElement("");
            }
            String f0 = (String)f.elementAt(0), f1 = (String)f.elementAt(1),
                    f2 = (String)f.elementAt(2), f3 = (String)f.elementAt(3);
            Cell cell;
            switch (kind) {
            case 'T':
                title = f0;
                break;
            case 'X':
                y = wrap(cells, f0, 3, y);
                break;
            case 'L':
            case 'S':
                // For a link, f0 is the address and f1 the label, with the address shown when the
                // label is empty. A submit shows f0 in brackets and carries the action and
                // controls of the form opened by the latest F line.
                cell = addCell(cells, 0, y, 0, lineHeight);
                cell.text = kind == 'S' ? "[" + f0 + "]" : f1.length() > 0 ? f1 : f0;
                // The cell width is the text width plus 2, capped at the screen width.
                cell.w = Math.min(width, font.stringWidth(cell.text) + 2);
                cell.color = 0;
                // cells.size() - 1 points the item at the cell just added.
                items.addElement(kind == 'S' ? new LinkItem(f0, action, form, cells.size() - 1)
                        : new LinkItem(f1, f0, null, cells.size() - 1));
                y += lineHeight;
                break;
            case 'F':
                // An F line starts a new form: later inputs, toggles and submits join it, and
                // radio groups start afresh.
                action = f0;
                form = new Vector();
                radios = new Hashtable();
                break;
            case 'E':
                // For an input, f0 is the name, f1 a number parsed for NoteEditor, f2 the initial
                // text and f3 an optional label; with a label, the field starts 4 pixels after the
                // label's width.
                int x = 0;
                if (f3.length() > 0) {
                    x = font.stringWidth(f3) + 4;
                    addCell(cells, 0, y, x, lineHeight).text = f3;
                }
                Model model = new Model(f0, f2);
                addCell(cells, x, y, width - x, lineHeight).model = model;
                // The item points at the field cell, not at the label cell.
                items.addElement(new NoteEditor(model, f3, cells.size() - 1, parse(f1), TextField.ANY));
                if (form != null) {
                    form.addElement(model);
                }
                y += lineHeight;
                break;
            case 'C':
            case 'R':
                Model toggle;
                String label;
                // Checkbox: f0 name, f1 "1" when checked, f2 label. Radio: f0 name, f1 value, f2
                // "1" when selected, f3 label; radios of the same name within one form share a
                // single group Vector.
                if (kind == 'C') {
                    toggle = new CheckItem(f0, "1".equals(f1));
                    label = f2;
                }
                else {
                    Vector group = (Vector)radios.get(f0);
                    if (group == null) {
                        group = new Vector();
                        radios.put(f0, group);
                    }
                    toggle = new RadioItem(f0, f1, "1".equals(f2), group);
                    label = f3;
                }
                // An 11x11 cell holds the icon, with the label 14 pixels to the right; the row is
                // at least 13 pixels high so the icon fits.
                addCell(cells, 0, y, 11, 11);
                items.addElement(new ToggleItem(toggle, label, cells.size() - 1));
                addCell(cells, 14, y, width - 14, lineHeight).text = label;
                if (form != null) {
                    form.addElement(toggle);
                }
                y += Math.max(lineHeight, 13);
                break;
            case 'I':
                Image image = null;
                if (imagesEnabled) {
                    try {
                        // The image is fetched through the proxy; a failed request or undecodable
                        // data falls back to laying out f1 as plain text.
                        byte[] png = request("image=" + encode(f0, "UTF-8"), me);
                        image = Image.createImage(png, 0, png.length);
                    }
                    catch (IOException e) {}
                    catch (IllegalArgumentException e) {}
                }
                if (image == null) {
                    y = wrap(cells, f1, 3, y);
                }
                else {
                    addCell(cells, 0, y, image.getWidth(), image.getHeight()).image = image;
                    y += image.getHeight() + 2;
                }
                break;
            }
        }
        // The order here (title, cells, items, height) is the order show and the cache read back.
        return new Object[] {title, cells, items, new Integer(y)};
    }

    /**
     * Empty or non-numeric text gives 0.
     */
    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Cell addCell(Vector cells, int x, int y, int w, int h) {
        Cell c = new Cell(x, y, w, h);
        cells.addElement(c);
        return c;
    }

    /**
     * Adds the text as lines that fit the screen, broken at word breaks in the page font (inside a
     * word only when one word is wider than the screen); returns the y below them.
     */
    private int wrap(Vector cells, String s, int color, int y) {
        // Takes the longest prefix that fits and ends at a space; if no space fits, it takes as
        // many characters as fit, at least one, so each pass consumes text and the loop ends.
        int width = getWidth() - 4, lineHeight = font.getHeight() + 2;
        s = s.trim();
        while (s.length() > 0) {
            int n = s.length();
            if (font.stringWidth(s) > width) {
                n = 0;
                for (int space = s.indexOf(' '); space > 0 && font.substringWidth(s, 0, space) <= width;
                        space = s.indexOf(' ', space + 1)) {
                    n = space;
                }
                if (n == 0) {
                    // Grows n while one more character still fits, stopping at the end of the
                    // string.
                    for (n = 1; n < s.length() && font.substringWidth(s, 0, n + 1) <= width; n++) {}
                }
            }
            Cell c = addCell(cells, 0, y, width, lineHeight);
            c.text = s.substring(0, n);
            c.color = color;
            y += lineHeight;
            // Trimming drops the space at the break, so the next line starts with a word.
            s = s.substring(n).trim();
        }
        return y;
    }

    private void show(String url, Object[] page, boolean addEntry) {
        this.url = url;
        if (addEntry) {
            // Drops the entries ahead of historyIndex before appending, so visiting a page after
            // going back discards the forward entries.
            while (history.size() > historyIndex + 1) {
                history.removeElementAt(historyIndex + 1);
            }
            history.addElement(new HistoryEntry(url, (String)page[0]));
            // Beyond historySize the oldest entry is removed, and historyIndex then points at the
            // last entry.
            if (history.size() > historySize) {
                history.removeElementAt(0);
            }
            historyIndex = history.size() - 1;
        }
        showPage((String)page[0], (Vector)page[1], (Vector)page[2], ((Integer)page[3]).intValue());
    }

    private void showPage(String title, Vector cells, Vector items, int height) {
        this.title = title;
        setTitle(title);
        this.cells = cells;
        editors = items;
        editorIndex = -1;
        pageHeight = height;
        scrollY = 0;
        // Back, forward and history commands appear only when there is somewhere to go; save and
        // OCR are added with every page.
        command(backCommand, historyIndex > 0);
        command(forwardCommand, historyIndex < history.size() - 1);
        command(historyCommand, history.size() > 0);
        command(saveCommand, true);
        command(ocrCommand, true);
        repaint();
    }

    private void command(Command c, boolean on) {
        if (c != null) {
            if (on) {
                addCommand(c);
            }
            else {
                removeCommand(c);
            }
        }
    }

    public HistoryEntry[] getHistoryEntries() {
        HistoryEntry[] entries = new HistoryEntry[history.size()];
        history.copyInto(entries);
        for (int i = 0; i < entries.length; i++) {
            // The cached flag is refreshed from the cache on every call; the array holds the same
            // entry objects as history.
            entries[i].cached = cache.containsKey(entries[i].url);
        }
        return entries;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    /**
     * Shows history entry index+delta, from the cache when it holds it, without adding an entry.
     */
    public void navigateHistory(int delta) {
        // delta -1 goes back one and +1 forward one. historyIndex is set before open, and open is
        // told not to add an entry, so the history itself stays unchanged.
        int i = historyIndex + delta;
        if (i >= 0 && i < history.size()) {
            historyIndex = i;
            open(((HistoryEntry)history.elementAt(i)).url, false, false);
        }
    }

    /**
     * Drops the cache and the page on screen.
     */
    public void showOutOfMemory() {
        clearCache();
        cells = new Vector();
        editors = new Vector();
        editorIndex = -1;
        pageHeight = 0;
        command(saveCommand, false);
        command(ocrCommand, false);
        repaint();
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) {
            // Focus moves to the previous or next item only when its cell is wholly on screen;
            // otherwise the view scrolls one line. With a 500-pixel page on a 300-pixel screen at
            // scrollY 290, a step down gives min(310, 200) = 200, and a page shorter than the
            // screen always gives 0.
            int next = editorIndex + (action == UP ? -1 : 1);
            Cell c = next >= 0 && next < editors.size()
                    ? (Cell)cells.elementAt(((ListItem)editors.elementAt(next)).getIndex()) : null;
            if (c != null && c.y >= scrollY && c.y + c.h <= scrollY + getHeight()) {
                editorIndex = next;
            }
            else {
                int line = font.getHeight() + 2;
                scrollY = Math.max(0, Math.min(scrollY + (action == UP ? -line : line), pageHeight - getHeight()));
            }
            repaint();
        }
        else if (action == FIRE && editorIndex >= 0 && editorIndex < editors.size()) {
            ((ListItem)editors.elementAt(editorIndex)).activate(this, display, this, getWidth(), getHeight(), false);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        Surface s = new Surface(this, g);
        s.setColor(5);
        g.fillRect(0, 0, w, h);
        // The page is drawn shifted up by scrollY, then the shift is undone so the scroll bar and
        // progress bar stay fixed on screen.
        g.translate(0, -scrollY);
        paintPage(s);
        g.translate(0, scrollY);
        // A 600-pixel page on a 300-pixel screen scrolled to 150 draws the thumb from 75 with
        // length 300*300/600 = 150, never shorter than 4.
        if (pageHeight > h) {
            s.setColor(6);
            g.drawLine(w - 2, 0, w - 2, h);
            s.setColor(7);
            g.fillRect(w - 3, scrollY * h / pageHeight, 3, Math.max(4, h * h / pageHeight));
            if (scrollY + h < pageHeight) {
                s.setColor(8);
                g.fillTriangle(w - 12, h - 7, w - 4, h - 7, w - 8, h - 2);
            }
        }
        // The bar fills (w - 13) * percent / 100 pixels while a load runs.
        if (percent >= 0) {
            Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int top = h - small.getHeight() - 4;
            s.setColor(10);
            g.drawRect(4, top, w - 12, small.getHeight() + 1);
            s.setColor(11);
            g.fillRect(5, top + 1, (w - 13) * percent / 100, small.getHeight());
            s.setColor(12);
            g.setFont(small);
            g.drawString(percent + "%", w / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintPage(Surface s) {
        Vector cells = this.cells, items = editors;
        // Items are drawn first, with the focused one flagged, then every cell over them.
        for (int i = 0; i < items.size(); i++) {
            ((ListItem)items.elementAt(i)).draw(this, s, cells, i == editorIndex);
        }
        for (int i = 0; i < cells.size(); i++) {
            Cell c = (Cell)cells.elementAt(i);
            if (c.image != null) {
                s.drawIcon(c.image, c.x, c.y, Graphics.LEFT | Graphics.TOP);
            }
            else if (c.model != null) {
                s.setColor(9);
                s.drawRect(c.x, c.y, c.w - 1, c.h - 1);
                s.setColor(2);
                Graphics g = s.g;
                // The clip is saved and restored, so long input text is cut at the field's right
                // edge without clipping later cells.
                int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
                g.clipRect(c.x, c.y, c.w - 2, c.h);
                s.drawString(c.model.getText(), c.x + 2, c.y + 1, font);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            else if (c.text != null) {
                s.setColor(c.color);
                s.drawString(c.text, c.x + 1, c.y + 1, font);
            }
        }
    }

    public void saveFullPage() {
        savePage(false);
    }

    public void saveOcrPage() {
        savePage(true);
    }

    /**
     * Draws the whole page into an image and writes it as a 24-bit BMP to the first file root;
     * with blackAndWhite every pixel of brightness 128 and over is white, the others black.
     */
    private void savePage(boolean blackAndWhite) {
        // The height is at least 1, so an empty page still gives a valid image.
        int w = getWidth(), h = Math.max(1, pageHeight);
        String message;
        try {
            Image img = Image.createImage(w, h);
            Surface s = new Surface(this, img.getGraphics());
            s.setColor(5);
            s.fillRect(0, 0, w, h);
            paintPage(s);
            int[] row = new int[w];
            // BMP rows are padded to a multiple of 4 bytes: a width of 130 gives 390 bytes,
            // rounded up to 392.
            int rowSize = (w * 3 + 3) & ~3;
            byte[] bmp = new byte[54 + rowSize * h];
            // Pairs of value and size in bytes, 54 bytes in all, which the loop below writes low
            // byte first.
            int[] header = {0x4D42, 2, bmp.length, 4, 0, 2, 0, 2, 54, 4, 40, 4, w, 4, h, 4, 1, 2, 24, 2,
                    0, 4, rowSize * h, 4};
            for (int i = 0, at = 0; i < header.length; i += 2) {
                for (int b = 0; b < header[i + 1]; b++) {
                    bmp[at++] = (byte)(header[i] >> 8 * b);
                }
            }
            for (int y = 0; y < h; y++) {
                img.getRGB(row, 0, w, 0, y, w, 1);
                // BMP stores the bottom row first, so image row y goes to file row h-1-y, and each
                // pixel is written as blue, green, red.
                int at = 54 + (h - 1 - y) * rowSize;
                for (int x = 0; x < w; x++) {
                    int p = row[x];
                    if (blackAndWhite) {
                        p = Surface.brightness(p) >= 128 ? 0xFFFFFF : 0;
                    }
                    bmp[at++] = (byte)p;
                    bmp[at++] = (byte)(p >> 8);
                    bmp[at++] = (byte)(p >> 16);
                }
            }
            // The name is the first file root, then the current time in milliseconds, "-ocr" for
            // the black-and-white copy, and ".bmp".
            String name = "file:///" + FileSystemRegistry.listRoots().nextElement()
                    + System.currentTimeMillis() + (blackAndWhite ? "-ocr" : "") + ".bmp";
            FileConnection file = (FileConnection)Connector.open(name, Connector.READ_WRITE);
            try {
                file.create();
                OutputStream out = file.openOutputStream();
                out.write(bmp);
                out.close();
            }
            finally {
                file.close();
            }
            message = "Сохранено: " + name;
        }
        catch (Exception e) {
            message = "Ошибка: " + e;
        }
        // Reports success or failure in an alert, then returns to this canvas.
        display.setCurrent(new Alert(null, message, null, AlertType.INFO), this);
    }

    /**
     * %-encodes s as the bytes of the given encoding.
     */
    static String encode(String s, String encoding) {
        byte[] bytes;
        try {
            bytes = s.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e) {
            // An unsupported encoding falls back to the platform default.
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            // Letters, digits and -_.* pass through; every other byte, space included, becomes %XX
            // in upper-case hex, so "é" in UTF-8 gives "%C3%A9".
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                sb.append((char)b);
            }
            else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
