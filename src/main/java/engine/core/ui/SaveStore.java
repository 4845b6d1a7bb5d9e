package engine.core.ui;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One named RMS record store holding a single record (record id 1). Opening creates the store
 * when it does not exist yet; a store with no record reads as null.
 */
public class SaveStore {
    private RecordStore store;

    /** Opens (or creates) the store; throws when the host cannot open it. */
    public SaveStore(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    /** The stored bytes, or null when nothing was written yet. */
    public byte[] read() throws RecordStoreException {
        // An empty store returns null instead of asking for a record id that does not exist.
        if (store.getNumRecords() == 0) {
            return null;
        }
        return store.getRecord(1);
    }

    /** Replaces the stored bytes. Record 1 is the first record added and is never deleted. */
    public void write(byte[] data) throws RecordStoreException {
        if (store.getNumRecords() == 0) {
            // The first record added to a new store gets id 1. Later writes overwrite it in place.
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
    }

    public void close() {
        try {
            // A failure to close is only printed.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
