/*
 * Keeps named collections of script fields in memory and saves them as files through AdaResource.
 * selectData chooses the current name, and every other call requires one. putValue, getValue and
 * removeValue edit that name's map, load replaces the map from its file, and persist writes it
 * back. A file holds an int field count, then for each field a UTF name and a value tagged by its
 * type byte.
 */
package extend;

import adapter.AdaResource;

import common.ChainedHashMap;
import common.ObjectList;

import engine.EngineException;
import engine.detail.Variant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class DataStore {
    private static String dataName;
    private static ChainedHashMap store = new ChainedHashMap();

    /**
     * Every failure is swallowed, including the case where no data is selected.
     */
    public static void delete() {
        try {
            requireDataSelected();
            store.remove(dataName);
            AdaResource.deleteFile(dataName);
        } catch (Exception ignored) {

        }
    }

    /**
     * Tags 1, 2 and 3 carry a boolean, an int or a UTF string. Tag 5 carries a short count
     * followed by that many nested values. Any other tag reads nothing more and gives null.
     */
    private static void readValue(Variant variant, DataInputStream stream)
            throws IOException {
        byte type = stream.readByte();
        switch (type) {
            case 1:
                variant.setBoolean(stream.readBoolean());
                break;

            case 2:
                variant.setNumber(stream.readInt());
                break;

            case 3:
                variant.setString(stream.readUTF());
                break;

            case 5:
                int count = stream.readShort();
                ObjectList array = new ObjectList();
                Variant elem;
                for (int i = 0; i < count; ++i) {
                    elem = new Variant();
                    DataStore.readValue(elem, stream);
                    array.add(elem);
                }
                variant.setArray(array);
                break;

            default:
                variant.setNull();
                break;
        }
    }

    private static void writeValue(Variant variant, DataOutputStream stream)
            throws IOException {
        // Objects, references and nulls all write tag 0, so they load back as null.
        switch (variant.getType()) {
            case 1:
                stream.writeByte(1);
                stream.writeBoolean(variant.isBooleanTrue());
                break;

            case 2:
                stream.writeByte(2);
                stream.writeInt(variant.getNumber());
                break;

            case 3:
                stream.writeByte(3);
                stream.writeUTF(variant.getString());
                break;

            case 5:
                stream.writeByte(5);
                ObjectList array = variant.getArray();
                stream.writeShort(array.size());
                for (int i = 0; i < array.size(); ++i) {
                    DataStore.writeValue((Variant) array.get(i), stream);
                }
                break;

            default:
                stream.writeByte(0);
                break;
        }
    }

    /**
     * Stores a copy, so later changes to the caller's Variant do not reach the store, though a
     * copied array still shares its ObjectList.
     */
    public static void putValue(String field, Variant value) {
        requireDataSelected();
        ChainedHashMap map =
                (ChainedHashMap) DataStore.store.get(dataName);
        if (map == null) {
            map = new ChainedHashMap();
            DataStore.store.put(dataName, map);
        }
        map.put(field, new Variant(value));
    }

    /**
     * Only records the name and reports whether its file exists; nothing is read until load.
     */
    public static boolean selectData(String name) {
        if (name == null) {
            throw new EngineException(2, "Data name isn't null");
        }
        dataName = name;
        return AdaResource.fileIsExist(name);
    }

    /**
     * Returns the stored Variant itself, or null when the field or the name's map is missing.
     */
    public static Variant getValue(String field) {
        requireDataSelected();
        ChainedHashMap map = (ChainedHashMap) DataStore.store.get(DataStore.dataName);
        return map == null ? null : (Variant) map.get(field);
    }

    public static boolean load() {
        requireDataSelected();
        return loadFile(dataName);
    }

    public static void removeValue(String field) {
        requireDataSelected();
        ChainedHashMap map = (ChainedHashMap) store.get(dataName);
        if (map != null) {
            map.remove(field);
        }
    }

    public static boolean persist() {
        requireDataSelected();
        return saveFile(dataName);
    }

    private static void requireDataSelected() {
        if (DataStore.dataName == null) {
            throw new EngineException(2,
                    "Haven't select data");
        }
    }

    private static boolean loadFile(String storeName) {
        // A fresh map replaces the old one before the file is checked. A missing file therefore
        // leaves an empty map, and a failed read keeps the fields read before the error.
        ChainedHashMap map = new ChainedHashMap();
        DataStore.store.put(storeName, map);
        if (!AdaResource.fileIsExist(storeName)) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream
                    (AdaResource.getFileContent(storeName));
            int count = dis.readInt();

            for (int i = 0; i < count; ++i) {
                String field = dis.readUTF();
                Variant value = new Variant();
                DataStore.readValue(value, dis);
                map.put(field, value);
            }

            dis.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean saveFile(String storeName) {
        // With no map for the name, as before any put or load, map.keys() throws and the catch
        // returns false.
        ChainedHashMap map = (ChainedHashMap) DataStore.store.get(storeName);
        try {
            // The buffer starts at 7 KiB and grows as needed. The file is written only after every
            // field has been serialized.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 7);
            DataOutputStream dos = new DataOutputStream(bos);
            Enumeration fields = map.keys();
            dos.writeInt(map.size());

            while (fields.hasMoreElements()) {
                String field = (String) fields.nextElement();
                dos.writeUTF(field);
                DataStore.writeValue((Variant) map.get(field), dos);
            }
            AdaResource.setFileContent(storeName, bos.toByteArray(), false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
