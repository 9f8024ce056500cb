/*
 * Persists one SaveData object as a single record in an MIDP record store, whose name is built
 * from the caller's arguments. save always writes a status int and, only when status is below
 * limit, writes the remaining fields in a fixed order. load reads them back in that same order, so
 * the two field sequences must change together. Both methods open the store themselves and close
 * it in a finally block. They report failures by printing the stack trace and returning null or
 * false rather than throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {

    // Store name is "dcn" + prefix + name + code (or "00") + limit.
    private static RecordStore openStore(String prefix, String name, String code, String extra, int limit) {
        RecordStore store = null;
        try {
            String storeCode = code == null || code.length() == 0 ? "00" : code;
            if (extra != null) {
                extra.length();
            }
            // The arguments true, 1, true create the store when it is missing, with AUTHMODE_ANY
            // and writable access. Any failure is printed and leaves store null, which load and
            // save treat as failure.
            store = RecordStore.openRecordStore(new StringBuffer().append("dcn").append(prefix).append(name).append(storeCode).append(limit).toString(), true, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return store;
    }

    public static SaveData load(String prefix, String name, String code, String extra, int limit) {
        RecordStore store;
        if ((store = SaveStore.openStore(prefix, name, code, extra, limit)) == null) {
            return null;
        }
        try {
            // A store just created by openStore has no records, so the first load yields null
            // rather than empty data.
            if (store.getNumRecords() == 0) {
                return null;
            }
            // Only record id 1 is used. save keeps the data there, adding it when the store is
            // empty and overwriting it otherwise.
            byte[] bytes = new byte[store.getRecordSize(1)];
            int length = store.getRecord(1, bytes, 0);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes, 0, length);
            DataInputStream dataStream = new DataInputStream(byteStream);
            SaveData data = new SaveData();
            int status = dataStream.readInt();
            data.setStatus(status);
            // The remaining fields are only present while the status is below the limit
            if (status < limit && bytes.length > 4) {
                // The read order must match the write order in save exactly. A 4-byte record that
                // holds only the status skips this block even when the status is below limit.
                data.setAmount(dataStream.readInt());
                data.setCode(dataStream.readUTF());
                data.setName(dataStream.readUTF());
                data.setMessage(dataStream.readUTF());
                data.setCount(dataStream.readInt());
                data.setAddress(dataStream.readUTF());
                data.setContent(dataStream.readUTF());
                data.setEnabled(dataStream.readBoolean());
                data.setAttempts(dataStream.readInt());
                data.setTimestamp(dataStream.readLong());
            }
            byteStream.close();
            dataStream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // This runs on every path, including the early null return for an empty store, so
                // an opened store is always closed.
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean save(SaveData data, String prefix, String name, String code, String extra, int limit) {
        RecordStore store;
        if ((store = SaveStore.openStore(prefix, name, code, extra, limit)) == null) {
            return false;
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The status is always written. With status 5 and limit 3 the record is just these 4
            // bytes, and load then returns data carrying only the status.
            dataStream.writeInt(data.getStatus());
            if (data.getStatus() < limit) {
                dataStream.writeInt(data.getAmount());
                // writeUTF throws NullPointerException on a null string. The catch turns that into
                // false, and the stored record stays as it was because setRecord is never reached.
                dataStream.writeUTF(data.getCode());
                dataStream.writeUTF(data.getName());
                dataStream.writeUTF(data.getMessage());
                dataStream.writeInt(data.getCount());
                dataStream.writeUTF(data.getAddress());
                dataStream.writeUTF(data.getContent());
                dataStream.writeBoolean(data.isEnabled());
                dataStream.writeInt(data.getAttempts());
                dataStream.writeLong(data.getTimestamp());
            }
            byte[] bytes = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Close errors are only printed; they do not change the value already returned.
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
}
