package javax.microedition.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import x.X;

/**
 * A store of records with ids from 1, kept through X.m_sys in the file of the store's name: the
 * file's length, the record count, then each record as its length and its bytes. Every change is
 * written at once.
 */
public class RecordStore {
  String m_name;
  ArrayList<byte[]> m_records = new ArrayList<byte[]>();

  /**
   * A store with no file is new and empty when create is set; otherwise it does not exist.
   */
  public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
    RecordStore rs = new RecordStore();
    rs.m_name = name;
    byte[] head = new byte[4];
    if (X.m_sys.xFileRead(name, head)) {
      try {
        byte[] file = new byte[new DataInputStream(new ByteArrayInputStream(head)).readInt()];
        X.m_sys.xFileRead(name, file);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file, 4, file.length));
        for (int n = in.readInt(); n > 0; n--) {
          byte[] record = new byte[in.readInt()];
          in.readFully(record);
          rs.m_records.add(record);
        }
      } catch (IOException e) {
        throw new RecordStoreException(name);
      }
    } else if (!create) {
      throw new RecordStoreException(name);
    }
    return rs;
  }

  public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
    m_records.add(copy(data, offset, numBytes));
    save();
    return m_records.size();
  }

  public void closeRecordStore() {}

  public int getNumRecords() { return m_records.size(); }

  /**
   * Copies the record to buffer at offset and returns its length.
   */
  public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException {
    byte[] record = record(recordId);
    System.arraycopy(record, 0, buffer, offset, record.length);
    return record.length;
  }

  public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
    record(recordId);
    m_records.set(recordId - 1, copy(data, offset, numBytes));
    save();
  }

  static byte[] copy(byte[] data, int offset, int numBytes) {
    byte[] record = new byte[numBytes];
    System.arraycopy(data, offset, record, 0, numBytes);
    return record;
  }

  byte[] record(int recordId) throws RecordStoreException {
    if (recordId < 1 || recordId > m_records.size()) throw new RecordStoreException(m_name + " " + recordId);
    return m_records.get(recordId - 1);
  }

  void save() throws RecordStoreException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    try {
      out.writeInt(0);
      out.writeInt(m_records.size());
      for (byte[] record : m_records) {
        out.writeInt(record.length);
        out.write(record);
      }
    } catch (IOException e) {
      throw new RecordStoreException(m_name);
    }
    byte[] file = body.toByteArray();
    // the length goes in front, so a reader knows how much to read
    file[0] = (byte) (file.length >> 24); file[1] = (byte) (file.length >> 16); file[2] = (byte) (file.length >> 8); file[3] = (byte) file.length;
    if (!X.m_sys.xFileWrite(m_name, file)) throw new RecordStoreException(m_name);
  }
}
