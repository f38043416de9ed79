// Part of the stand-in for Realm Java (no counterpart in its API): the file format of this in-memory
// Realm, which Realm's native core would otherwise write. A realm file, and a writeCopyTo copy, is:
//   magic "REALMSTB", int format 1, long schema version, int class count;
//   per class: name, Java class name, primary key field ("" = none), int field count,
//     per field: name, byte type, link target class ("" = none), boolean required; then int row count;
//   then the rows, class by class, each field in order: links as an int row index in the target
//     class (-1 = null), lists as an int count and row indices, other values as a presence byte
//     then the value (strings and binaries as an int length and UTF-8 / raw bytes, integers and
//     dates (epoch ms) as longs);
//   last, the CRC32 of all bytes before it, as a long. All numbers are big-endian (DataOutput).
package io.realm;

import io.realm.exceptions.RealmException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

/**
 * Saves and loads all the stored data of one realm in the format described above; Realm's API has
 * no counterpart to this class. write puts every table's schema and row count first and gives each
 * row an index by identity, so the row pass can store links as row indices. read builds all the
 * empty rows first for the same reason, then fills their values and checks the trailing CRC32.
 * write goes to a sibling .tmp file and renames it over the target, deleting the target first if
 * that rename fails.
 */
final class RealmFile {
    static final byte STRING = 1, BOOLEAN = 2, INTEGER = 3, FLOAT = 4, DOUBLE = 5, DATE = 6, BINARY = 7,
            OBJECT = 8, LIST = 9;

    private static final byte[] MAGIC = "REALMSTB".getBytes(StandardCharsets.US_ASCII);
    private static final int FORMAT = 1;

    /** The stored data: schema version and classes by name. */
    static final class Data {
        long version;
        final Map<String, Table> tables = new LinkedHashMap<>();
    }

    /** One class of the stored data: its fields and rows. */
    static final class Table {
        final String name;
        String javaName;
        String primaryKey;
        final Map<String, Column> columns = new LinkedHashMap<>();
        final List<DynamicRealmObject> rows = new ArrayList<>();

        Table(String name, String javaName, String primaryKey) {
            this.name = name;
            this.javaName = javaName;
            this.primaryKey = primaryKey;
        }
    }

    static final class Column {
        final String name;
        final byte type;
        final String target;
        boolean required;

        Column(String name, byte type, String target, boolean required) {
            this.name = name;
            this.type = type;
            this.target = target;
            this.required = required;
        }

        /** Value of this field in a row that had no value for it yet. */
        Object defaultValue() {
            if (type == LIST) return new ArrayList<>();
            if (!required) return null;
            switch (type) {
                case STRING: return "";
                case BOOLEAN: return false;
                case INTEGER: return 0L;
                case FLOAT: return 0f;
                case DOUBLE: return 0d;
                case DATE: return new Date(0);
                case BINARY: return new byte[0];
                default: return null;
            }
        }
    }

    /** Field type of a value class, or 0 when Realm can't store it as a plain value. */
    static byte typeOf(Class<?> type) {
        if (type == String.class) return STRING;
        if (type == boolean.class || type == Boolean.class) return BOOLEAN;
        if (type == long.class || type == int.class || type == short.class || type == byte.class
                || type == Long.class || type == Integer.class || type == Short.class || type == Byte.class) {
            return INTEGER;
        }
        if (type == float.class || type == Float.class) return FLOAT;
        if (type == double.class || type == Double.class) return DOUBLE;
        if (type == Date.class) return DATE;
        if (type == byte[].class) return BINARY;
        return 0;
    }

    /** The stored form of a plain value: integers as Long, dates copied. */
    static Object storedValue(byte type, Object value) {
        if (value == null) return null;
        if (type == INTEGER) return ((Number) value).longValue();
        if (type == FLOAT) return ((Number) value).floatValue();
        if (type == DOUBLE) return ((Number) value).doubleValue();
        if (type == DATE) return new Date(((Date) value).getTime());
        if (type == BINARY) return ((byte[]) value).clone();
        return value;
    }

    private RealmFile() {
    }

    static void write(File file, Data data) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        CRC32 crc = new CRC32();
        try (DataOutputStream out = new DataOutputStream(new CheckedOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)), crc))) {
            out.write(MAGIC);
            out.writeInt(FORMAT);
            out.writeLong(data.version);
            out.writeInt(data.tables.size());
            Map<DynamicRealmObject, Integer> index = new IdentityHashMap<>();
            for (Table table : data.tables.values()) {
                writeString(out, table.name);
                writeString(out, table.javaName == null ? "" : table.javaName);
                writeString(out, table.primaryKey == null ? "" : table.primaryKey);
                out.writeInt(table.columns.size());
                for (Column column : table.columns.values()) {
                    writeString(out, column.name);
                    out.writeByte(column.type);
                    writeString(out, column.target == null ? "" : column.target);
                    out.writeBoolean(column.required);
                }
                out.writeInt(table.rows.size());
                for (int i = 0; i < table.rows.size(); i++) index.put(table.rows.get(i), i);
            }
            for (Table table : data.tables.values()) {
                for (DynamicRealmObject row : table.rows) {
                    for (Column column : table.columns.values()) {
                        writeValue(out, column, row.values.get(column.name), index);
                    }
                }
            }
            out.writeLong(crc.getValue());
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("Could not write " + file);
        }
    }

    private static void writeValue(DataOutputStream out, Column column, Object value,
                                   Map<DynamicRealmObject, Integer> index) throws IOException {
        if (column.type == OBJECT) {
            // A linked object that is not a row of any stored table has no index, so it is written
            // as a null link; list elements without an index are left out of the list.
            Integer at = value == null ? null : index.get(value);
            out.writeInt(at == null ? -1 : at);
            return;
        }
        if (column.type == LIST) {
            List<Integer> at = new ArrayList<>();
            if (value != null) {
                for (Object element : (List<?>) value) {
                    Integer i = index.get(element);
                    if (i != null) at.add(i);
                }
            }
            out.writeInt(at.size());
            for (int i : at) out.writeInt(i);
            return;
        }
        out.writeBoolean(value != null);
        if (value == null) return;
        switch (column.type) {
            case STRING:
                writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
                break;
            case BOOLEAN:
                out.writeBoolean((Boolean) value);
                break;
            case INTEGER:
                out.writeLong(((Number) value).longValue());
                break;
            case FLOAT:
                out.writeFloat(((Number) value).floatValue());
                break;
            case DOUBLE:
                out.writeDouble(((Number) value).doubleValue());
                break;
            case DATE:
                out.writeLong(((Date) value).getTime());
                break;
            case BINARY:
                writeBytes(out, (byte[]) value);
                break;
            default:
                throw new IOException("Unknown field type " + column.type);
        }
    }

    /** Reads a realm file; a file that isn't one (or is damaged) throws RealmException. */
    static Data read(File file) {
        CRC32 crc = new CRC32();
        try (DataInputStream in = new DataInputStream(new CheckedInputStream(
                new BufferedInputStream(new FileInputStream(file)), crc))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new RealmException("Not a Realm file: " + file);
            int format = in.readInt();
            if (format != FORMAT) throw new RealmException("Unsupported Realm file format " + format + ": " + file);
            Data data = new Data();
            data.version = in.readLong();
            int tableCount = count(in);
            List<Table> tables = new ArrayList<>();
            for (int t = 0; t < tableCount; t++) {
                String name = readString(in);
                String javaName = readString(in);
                String primaryKey = readString(in);
                Table table = new Table(name, javaName, primaryKey.isEmpty() ? null : primaryKey);
                int columnCount = count(in);
                for (int c = 0; c < columnCount; c++) {
                    String columnName = readString(in);
                    byte type = in.readByte();
                    String target = readString(in);
                    boolean required = in.readBoolean();
                    table.columns.put(columnName, new Column(columnName, type, target.isEmpty() ? null : target, required));
                }
                int rowCount = count(in);
                for (int r = 0; r < rowCount; r++) table.rows.add(new DynamicRealmObject(table));
                tables.add(table);
                data.tables.put(name, table);
            }
            for (Table table : tables) {
                for (DynamicRealmObject row : table.rows) {
                    for (Column column : table.columns.values()) {
                        row.values.put(column.name, readValue(in, column, data));
                    }
                }
            }
            long expected = crc.getValue();
            if (in.readLong() != expected) throw new RealmException("Damaged Realm file: " + file);
            return data;
        } catch (IOException | RuntimeException e) {
            if (e instanceof RealmException) throw (RealmException) e;
            throw new RealmException("Could not read the Realm file " + file, e);
        }
    }

    private static Object readValue(DataInputStream in, Column column, Data data) throws IOException {
        if (column.type == OBJECT) {
            int at = in.readInt();
            return at < 0 ? null : row(data, column, at);
        }
        if (column.type == LIST) {
            int n = count(in);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(row(data, column, in.readInt()));
            return list;
        }
        if (!in.readBoolean()) return null;
        switch (column.type) {
            case STRING: return new String(readBytes(in), StandardCharsets.UTF_8);
            case BOOLEAN: return in.readBoolean();
            case INTEGER: return in.readLong();
            case FLOAT: return in.readFloat();
            case DOUBLE: return in.readDouble();
            case DATE: return new Date(in.readLong());
            case BINARY: return readBytes(in);
            default: throw new IOException("Unknown field type " + column.type);
        }
    }

    private static DynamicRealmObject row(Data data, Column column, int at) throws IOException {
        Table target = data.tables.get(column.target);
        if (target == null || at < 0 || at >= target.rows.size()) {
            throw new IOException("Bad link in field " + column.name);
        }
        return target.rows.get(at);
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Bad count " + n);
        return n;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = count(in);
        // A length above 2^28 (268,435,456 bytes) is taken as damage, so a corrupt length can't
        // force a huge array allocation.
        if (n > (1 << 28)) throw new IOException("Bad length " + n);
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
