/*
 * Keeps small settings in three RMS record stores named "0", "1" and "2", each with one
 * fixed-length record split into fields. The static tables give each store's field sizes, offsets
 * and record length. createStores builds the stores with default contents when none exist, and the
 * read and write helpers open a store, copy one field in or out of record rec + 1, then close it.
 * Integers are stored big-endian at the field's width.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
  private static final byte[] recordCounts = new byte[3];

  private static final byte[] fieldCounts = new byte[3];

  private static final byte[][] fieldSizes = new byte[3][];

  private static final byte[] recordLength = new byte[3];

  private static final byte[][] fieldOffsets = new byte[3][];

  static {
    recordCounts[0] = 1;
    fieldCounts[0] = 2;
    fieldSizes[0] = new byte[fieldCounts[0]];
    fieldSizes[0][0] = 1;
    fieldSizes[0][1] = 1;
    recordCounts[1] = 1;
    fieldCounts[1] = 1;
    fieldSizes[1] = new byte[fieldCounts[1]];
    fieldSizes[1][0] = 1;
    recordCounts[2] = 1;
    fieldCounts[2] = 1;
    fieldSizes[2] = new byte[fieldCounts[2]];
    fieldSizes[2][0] = 27;
    // Resulting layout: store 0 has two 1-byte fields at offsets 0 and 1 (length 2), store 1 one
    // 1-byte field (length 1), store 2 one 27-byte field (length 27).
    for (int i = 0; i < 3; i++) {
      fieldOffsets[i] = new byte[fieldCounts[i]];
      for (int j = 1; j < fieldCounts[i]; j++) {
        fieldOffsets[i][j] = (byte) (fieldOffsets[i][j - 1] + fieldSizes[i][j - 1]);
        if (j == fieldCounts[i] - 1)
          recordLength[i] = (byte) (fieldOffsets[i][j] + fieldSizes[i][j]);
      }
      // Set after the inner loop so single-field stores, where that loop never runs, also get a
      // length.
      recordLength[i] = (byte) (fieldOffsets[i][fieldCounts[i] - 1] + fieldSizes[i][fieldCounts[i] - 1]);
    }
  }

  /**
   * Only store 0 gets non-zero defaults; the other stores start as all zero bytes.
   */
  private static void fillRecord(int store, int rec, byte[] data) {
    switch (store) {
      case 0: {
        data[0] = 1;
        data[1] = 1;
      }
    }
  }

  public static final boolean createStores() {
    // Stores are created only when the MIDlet has none at all; it then returns true even if
    // creation stopped partway.
    if (RecordStore.listRecordStores() == null) {
      try {
        for (int store = 0; store < 3; store++) {
          RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), true);
          for (int i = 0; i < recordCounts[store]; i++) {
            byte[] data = new byte[recordLength[store]];
            fillRecord(store, i, data);
            rs.addRecord(data, 0, data.length);
          }
          rs.closeRecordStore();
        }
      } catch (RecordStoreException e1) {}
      return true;
    }
    return false;
  }

  public static final void resetStore(int store) {
    try {
      RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), false);
      for (int i = 0; i < recordCounts[store]; i++) {
        byte[] data = new byte[recordLength[store]];
        fillRecord(store, i, data);
        // RMS record ids start at 1, hence i + 1.
        rs.setRecord(i + 1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (RecordStoreException e) {}
  }

  public static final byte[] readField(int store, int rec, int field) {
    byte[] buf = new byte[fieldSizes[store][field]];
    try {
      RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), false);
      byte[] data = rs.getRecord(rec + 1);
      rs.closeRecordStore();
      System.arraycopy(data, fieldOffsets[store][field], buf, 0, buf.length);
    } catch (Exception e) {}
    return buf;
  }

  public static final int readInt(int store, int rec, int field) {
    byte[] buf = readField(store, rec, field);
    int r = 0;
    for (int i = buf.length - 1; i >= 0; i--)
      r |= (0xff & buf[i]) << 8 * (buf.length - 1 - i);
    return r;
  }

  public static final void writeField(int store, int rec, int field, byte[] buf) {
    try {
      RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), false);
      byte[] data = rs.getRecord(rec + 1);
      System.arraycopy(buf, 0, data, fieldOffsets[store][field], fieldSizes[store][field]);
      rs.setRecord(rec + 1, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  public static final void writeInt(int store, int rec, int field, int value) {
    byte[] b = new byte[fieldSizes[store][field]];
    for (int i = b.length - 1; i >= 0; i--)
      b[b.length - 1 - i] = (byte) (value >>> 8 * i);
    writeField(store, rec, field, b);
  }

}
