import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    public short[] scores = new short[]{0, 0};
    public String profileName = "";
    public String playerName = "";
    public String carName = "";
    public String details = "";
    public String timestamp = "";
    public short level;

    /**
     * Loads the first record of the profile's store, or writes a new one if none can be read.
     */
    public ScoreStore(String pushProfile, String initProfile) {
        this.profileName = pushProfile;
        // An empty initProfile keeps the default empty player name.
        if (!initProfile.equals("")) {
            this.playerName = initProfile;
        }

        RecordStore storeObj = null;
        RecordEnumeration enumObj = null;
        byte[] data = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream inputStream = null;

        try {
            // Store name is the profile name with a fixed suffix, so each profile has its own
            // store.
            storeObj = RecordStore.openRecordStore(this.profileName + "KampungRacer", true);
            enumObj = storeObj.enumerateRecords(null, null, true);
            data = storeObj.getRecord(enumObj.nextRecordId());
            byteStream = new ByteArrayInputStream(data);
            inputStream = new DataInputStream(byteStream);
            this.scores[0] = inputStream.readShort();
            this.scores[1] = inputStream.readShort();
            this.level = inputStream.readShort();
            // Field order here must match the write order in the constructor and saveScore.
            this.timestamp = inputStream.readUTF();
            this.playerName = inputStream.readUTF();
            this.carName = inputStream.readUTF();
            this.details = inputStream.readUTF();
            storeObj.closeRecordStore();
        } catch (Exception e) {
            // no record yet: write a fresh one
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeShort(this.scores[0]);
                dataOutputStream.writeShort(this.scores[1]);
                dataOutputStream.writeShort(0);
                // The timestamp is the creation time in milliseconds and is kept on later saves.
                this.timestamp = new Date().getTime() + "";
                dataOutputStream.writeUTF(this.timestamp);
                dataOutputStream.writeUTF(this.playerName);
                dataOutputStream.writeUTF(this.carName);
                dataOutputStream.writeUTF(this.details);
                dataOutputStream.flush();
                dataOutputStream.close();
                data = byteArrayOutputStream.toByteArray();
                // storeObj is null here if opening failed, so the catch below drops the write.
                storeObj.addRecord(data, 0, data.length);
            } catch (Exception e1) {
            }
        } finally {
            if (storeObj != null) {
                try {
                    storeObj.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

    }

    public final void saveScore(int updatedLevel, int currentProgress, String currentCarness, String dataTag) {
        // scores[0] keeps the best level; 0 means nothing saved yet. scores[1] always takes the
        // latest.
        if (updatedLevel > this.scores[0] || this.scores[0] == 0) {
            // Short.parseShort throws for values outside the short range; that exception is not
            // caught here.
            this.scores[0] = Short.parseShort(updatedLevel + "");
        }

        this.scores[1] = Short.parseShort(updatedLevel + "");
        this.level = Short.parseShort(currentProgress + "");
        this.playerName = currentCarness;
        this.carName = dataTag;
        this.details = this.details;
        RecordStore store = null;
        byte[] data = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;

        try {
            store = RecordStore.openRecordStore(this.profileName + "KampungRacer", true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(this.scores[0]);
            dataOutputStream.writeShort(this.scores[1]);
            dataOutputStream.writeShort(this.level);
            dataOutputStream.writeUTF(this.timestamp);
            dataOutputStream.writeUTF(this.playerName);
            dataOutputStream.writeUTF(this.carName);
            dataOutputStream.writeUTF(this.details);
            dataOutputStream.flush();
            dataOutputStream.close();
            data = byteArrayOutputStream.toByteArray();
            // Overwrites record 1, the record the constructor adds to a new store; if it is absent
            // the save is lost without notice.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }
    }
}
