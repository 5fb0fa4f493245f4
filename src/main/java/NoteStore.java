/*
 * One RecordStore of notes. The record IDs are kept in the order the notes were added, so that
 * idAt(i) stays in step with a list built from the records one by one.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class NoteStore {
    private RecordStore store;
    private Vector ids = new Vector();

    /**
     * Opens the store, creating it if absent, and fills ids from every record already there. The
     * enumeration's order is not defined, so each ID is sorted in as it comes. RMS hands out IDs
     * in increasing order, so ascending ID is also the order the notes were added.
     */
    NoteStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                Integer id = new Integer(e.nextRecordId());
                int i = 0;
                // Walks to the first ID that is not smaller than the new one: with [2, 5] held and
                // 4 arriving, i stops at 1 and the list becomes [2, 4, 5].
                while (i < ids.size() && ((Integer)ids.elementAt(i)).intValue() < id.intValue()) {
                    i++;
                }
                ids.insertElementAt(id, i);
            }
            e.destroy();
        }
        catch (RecordStoreException rse) {}
    }

    int size() {
        return ids.size();
    }

    int idAt(int i) {
        return ((Integer)ids.elementAt(i)).intValue();
    }

    byte[] read(int id) throws RecordStoreException {
        return store.getRecord(id);
    }

    void add(byte[] data) throws RecordStoreException {
        // The ID that addRecord returns is the largest yet, so appending keeps ids ascending with
        // the new note last.
        ids.addElement(new Integer(store.addRecord(data, 0, data.length)));
    }

    void update(int id, byte[] data) throws RecordStoreException {
        store.setRecord(id, data, 0, data.length);
    }

    void delete(int id) {
        try {
            store.deleteRecord(id);
            // Matches by value through Integer.equals. It runs only when deleteRecord did not
            // throw, so after a failed delete ids and the store still hold the same IDs.
            ids.removeElement(new Integer(id));
        }
        catch (RecordStoreException rse) {}
    }

    void close() {
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException rse) {}
    }
}
