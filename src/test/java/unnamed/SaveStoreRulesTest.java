/*
 * Checks the layout of the saved-settings records by reading them straight from the record stores
 * named "0", "1" and "2", and through SaveStore's read and write calls. The class setup starts the
 * phone once. Every test relies on the stores already existing when it runs, and two of the tests
 * write to the same records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Setup waits for the intro widget to exist before any test touches a store, taking that
        // as the point where start-up has made the stores.
        Phone.waitUntil("the stores are made", () -> Widget.intro != null);
    }

    /**
     * Opens the store named by its number without creating it, reads record 1 and closes the store
     * again, so each call sees what was last written.
     */
    private static byte[] record(int store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(Integer.toString(store), false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void recordsHoldTheirFieldsAtTheirOffsets() throws Exception {
        // The three records are 2, 1 and 27 bytes long.
        assertEquals(2, record(0).length);
        assertEquals(1, record(1).length);
        assertEquals(27, record(2).length);
        SaveStore.writeInt(0, 0, 1, 7);
        assertEquals(1, record(0)[0]);
        assertEquals(7, record(0)[1]);
        assertEquals(7, SaveStore.readInt(0, 0, 1));
    }

    @Test
    public void intsAreBigEndianAndKeepTheLowBytesThatFit() {
        byte[] field = new byte[27];
        field[25] = 1;
        field[26] = 2;
        SaveStore.writeField(2, 0, 0, field);
        // Only the last two bytes of the 27-byte record are set, so the big-endian read gives 1 ×
        // 256 + 2 = 258.
        assertEquals(258, SaveStore.readInt(2, 0, 0));
        SaveStore.writeInt(1, 0, 0, 300);
        // 300 is 0x12C, and a one-byte record keeps only 0x2C, which is 44.
        assertEquals(44, SaveStore.readInt(1, 0, 0));
    }

    @Test
    public void resetWritesTheDefaultsAndStoresAreMadeOnce() {
        SaveStore.writeInt(0, 0, 0, 0);
        SaveStore.writeInt(0, 0, 1, 0);
        // After zeroing both bytes of store 0, a reset puts 1 back in each.
        SaveStore.resetStore(0);
        assertEquals(1, SaveStore.readInt(0, 0, 0));
        assertEquals(1, SaveStore.readInt(0, 0, 1));
        SaveStore.writeInt(1, 0, 0, 5);
        // A second createStores returns false and leaves the 5 already in store 1 untouched.
        assertFalse(SaveStore.createStores());
        assertEquals(5, SaveStore.readInt(1, 0, 0));
    }
}
