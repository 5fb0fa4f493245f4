/*
 * Bookmarks, kept as one list in record 1 of a record store: the count, then the title and the
 * address of each. show lists the "bookmarks" store; selecting a row opens it in the browser.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Reads and writes bookmark lists held whole in record 1 of a named record store. add rewrites the
 * full list on every call. show and commandAction share the entries loaded from the "bookmarks"
 * store, so a selected row index maps straight to the same entry.
 */
class BookmarkStore implements CommandListener {
    private WebViewer viewer;
    private Display display;
    /** pairs of title and address, in list order */
    private Vector entries;

    BookmarkStore(WebViewer viewer, Display display) {
        this.viewer = viewer;
        this.display = display;
    }

    /**
     * Inserts the entry at position in the stored list, then writes the whole list back. A null or
     * empty title is replaced by the address, and an address already present is stored again as a
     * new entry. Positions count from 0, so 0 puts the entry first and the current size puts it
     * last.
     */
    void add(String title, String url, String storeName, int position) {
        Vector list = read(storeName);
        list.insertElementAt(new String[] {title == null || title.length() == 0 ? url : title, url}, position);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count comes first, then a title and address pair per entry, the layout read
            // expects.
            dos.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                String[] entry = (String[])list.elementAt(i);
                dos.writeUTF(entry[0]);
                dos.writeUTF(entry[1]);
            }
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // A new store has no record yet, so the first save adds one, which RMS numbers 1.
            // Later saves overwrite record 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            }
            else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Returns the list held in record 1 of storeName, or an empty Vector when the store has no
     * record or opening fails. Opening with create set makes an empty store on first use. If the
     * record breaks off partway, the entries read before the error are kept.
     */
    private Vector read(String storeName) {
        Vector list = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // The count leads; each step reads the title and then the address, in the order
                // add writes them.
                for (int n = dis.readInt(); n > 0; n--) {
                    list.addElement(new String[] {dis.readUTF(), dis.readUTF()});
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
        return list;
    }

    void show() {
        // Reloads from the store each time so that entries matches the rows appended below, one
        // row per entry in the same order; commandAction relies on that index match.
        entries = read("bookmarks");
        List list = new List("Закладки", List.IMPLICIT);
        for (int i = 0; i < entries.size(); i++) {
            list.append(((String[])entries.elementAt(i))[0], null);
        }
        list.addCommand(new Command("Назад", Command.BACK, 0));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        // An IMPLICIT list reports a row choice as SELECT_COMMAND. Any other command, here only
        // the back command, returns to the main screen.
        if (c == List.SELECT_COMMAND) {
            int i = ((List)d).getSelectedIndex();
            // getSelectedIndex gives -1 on an empty list, so nothing opens.
            if (i >= 0) {
                viewer.openUrl(((String[])entries.elementAt(i))[1], false);
            }
        }
        else {
            viewer.showMainScreen();
        }
    }
}
