/*
 * Wraps one MIDP record store: open must come first and creates the store if absent, after which
 * records are added and read as raw bytes or as strings. Every method swallows exceptions and then
 * yields 0, null or no effect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveStore {

    private RecordStore recordStore;
	private String storeName;

    /**
     * Returns the new record ID, or 0 on failure; record IDs start at 1, so 0 never names a
     * record.
     */
    public int addRecord(byte[] recordBytes) {
        int index = 0;
        try {
            index = recordStore.addRecord(recordBytes, 0, recordBytes.length);
        } catch (Exception ex) {
        }
        return index;
    }

    /**
     * The string is written with writeUTF, a two-byte length then modified UTF-8, which readString
     * reads back.
     */
    public int addString(String text) {
        int index = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(text);
            byte[] raw = baos.toByteArray();
	    index = recordStore.addRecord(raw, 0, raw.length);
        } catch (Exception ex) {
        }
        return index;
    }

    public void close(){
		try{
			recordStore.closeRecordStore();
		}catch(Exception ex){

		}
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * index is a record ID, not a position; null when the record is missing or reading fails.
     */
    public byte[] readRecord(int index) {
        try {
            return recordStore.getRecord(index);
        } catch (Exception ex) {
        }
        return null;
    }

    public int getRecordCount() {
        int count = 0;
	try {
            count = recordStore.getNumRecords();
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * null when the record is missing or does not hold data written by writeUTF.
     */
    public String readString(int index) {
        String output = null;
        try {
            byte[] byteData = recordStore.getRecord(index);
            ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
            DataInputStream dis = new DataInputStream(bais);
            output = dis.readUTF();
        } catch (Exception ex) {
        }
        return output;
    }

    /**
     * true creates the store when it does not exist; if opening fails, recordStore keeps its
     * previous value.
     */
    public void open(String name) {
        storeName = name;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
        }
    }

}
