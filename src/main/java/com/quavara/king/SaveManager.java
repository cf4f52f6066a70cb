package com.quavara.king;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 of the store "King" holds the stage byte, hp int, heat int and timestamp long, the
 * layout GameLoader reads back for loadMode 4.
 */
public final class SaveManager {
    static RecordStore store;

    public static final boolean hasSave() {
        try {
            store = RecordStore.openRecordStore("King", true);
            final boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("SaveManager.hasSave: ").append(e).toString());
        }
        return false;
    }

    public static final void save() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(GameCanvas.stage);
            dos.writeInt(GameCanvas.player.hp);
            dos.writeInt(GameCanvas.player.heat);
            dos.writeLong(GameCanvas.player.timestamp);
            final byte[] data = baos.toByteArray();
            store = RecordStore.openRecordStore("King", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("SaveManager.save: ").append(e).toString());
        }
    }
}
