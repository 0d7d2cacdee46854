/*
 * Stores one byte array per named record store. saveRecord overwrites record 1 when any record
 * exists and adds one otherwise. loadRecord returns record 1, or null when the store is empty.
 * Both create the store if it is absent.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    public static void saveRecord(String storeName, byte[] data) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        if (recordStore.getNumRecords() > 0)
            recordStore.setRecord(1, data, 0, data.length);
        else
            recordStore.addRecord(data, 0, data.length);
    }

    public static byte[] loadRecord(String storeName) throws Exception {
        byte[] recordData = null;
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        if (recordStore.getNumRecords() > 0)
            recordData = recordStore.getRecord(1);
        return recordData;
    }
}
