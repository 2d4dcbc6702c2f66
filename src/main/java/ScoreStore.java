/*
 * Keeps a profile's best and latest score, upload flag, verification code, user id, phone number
 * and password in a record store named after the profile. The constructor loads the first record,
 * or writes a default one if reading fails. saveScore updates the fields and overwrites record 1.
 * Both read and write use the same order: three shorts, then four UTF strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    /**
     * Index 0 holds the best score and index 1 the latest.
     */
    public short[] scores = new short[]{0, 0};
    public String profileName = "";
    public String userId = "";
    public String phoneNumber = "";
    public String password = "";
    public String verificationCode = "";
    public short uploaded;

    /**
     * A null userId throws NullPointerException before the store is opened.
     */
    public ScoreStore(String profileName, String userId) {
        this.profileName = profileName;
        // An empty userId keeps the default empty user id.
        if (!userId.equals("")) {
            this.userId = userId;
        }

        RecordStore storeObj = null;
        RecordEnumeration enumObj = null;
        byte[] data = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream inputStream = null;

        try {
            storeObj = RecordStore.openRecordStore(this.profileName + "KampungRacer", true);
            enumObj = storeObj.enumerateRecords(null, null, true);
            // Any failure from here on lands in the catch and writes a default record: for
            // example, an empty store with no record id, or a record too short for the reads.
            // Fields read before the failure keep their new values.
            data = storeObj.getRecord(enumObj.nextRecordId());
            byteStream = new ByteArrayInputStream(data);
            inputStream = new DataInputStream(byteStream);
            this.scores[0] = inputStream.readShort();
            this.scores[1] = inputStream.readShort();
            this.uploaded = inputStream.readShort();
            this.verificationCode = inputStream.readUTF();
            this.userId = inputStream.readUTF();
            this.phoneNumber = inputStream.readUTF();
            this.password = inputStream.readUTF();
            storeObj.closeRecordStore();
        } catch (Exception e) {
            // no record yet: write a fresh one
            try {
                // The default record holds both scores as they stand, upload flag 0, a new
                // verification code, and the current userId, phoneNumber and password. It is added
                // as a new record.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeShort(this.scores[0]);
                dataOutputStream.writeShort(this.scores[1]);
                dataOutputStream.writeShort(0);
                // The verification code is the creation time in milliseconds and is kept on later
                // saves.
                this.verificationCode = new Date().getTime() + "";
                dataOutputStream.writeUTF(this.verificationCode);
                dataOutputStream.writeUTF(this.userId);
                dataOutputStream.writeUTF(this.phoneNumber);
                dataOutputStream.writeUTF(this.password);
                dataOutputStream.flush();
                dataOutputStream.close();
                data = byteArrayOutputStream.toByteArray();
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

    /**
     * Fields change before the store is opened, so if writing fails the object holds the new
     * values but the store does not.
     */
    public final void saveScore(int score, int uploaded, String userId, String phoneNumber) {
        // scores[0] keeps the best score; 0 means nothing saved yet. scores[1] always takes the
        // latest.
        if (score > this.scores[0] || this.scores[0] == 0) {
            // Example: best 0 and score 40 sets best to 40; a later score of 25 leaves best at 40
            // and sets latest to 25. A score above 32767 makes Short.parseShort throw
            // NumberFormatException outside the try, so it reaches the caller.
            this.scores[0] = Short.parseShort(score + "");
        }

        this.scores[1] = Short.parseShort(score + "");
        this.uploaded = Short.parseShort(uploaded + "");
        this.userId = userId;
        this.phoneNumber = phoneNumber;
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
            dataOutputStream.writeShort(this.uploaded);
            dataOutputStream.writeUTF(this.verificationCode);
            dataOutputStream.writeUTF(this.userId);
            dataOutputStream.writeUTF(this.phoneNumber);
            dataOutputStream.writeUTF(this.password);
            dataOutputStream.flush();
            dataOutputStream.close();
            data = byteArrayOutputStream.toByteArray();
            // Overwrites record id 1 in place; the password is written from the field, which this
            // method does not change.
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
