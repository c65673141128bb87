/*
 * Parses NBT binary data into a tree of Tag objects. read() checks the first two bytes for the
 * gzip signature and decompresses if needed, insists on a compound root, discards the root name
 * and hands off to readTagPayload, which recurses on the type id of each value and tracks nesting
 * depth. Lengths read from the stream must be non-negative, and array and list buffers start at
 * most INITIAL_CAPACITY long and grow only as elements are actually read. CompoundTag's typed
 * getters let callers pull values without casting, falling back to a default or null.
 */
package com.calnonex.serversidebuilds;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Minimal NBT (Named Binary Tag) reader.
 * Supports gzip-compressed and uncompressed NBT streams.
 */
public class Nbt {

    // NBT tag type IDs
    public static final int TAG_END         = 0;
    /**
     * These ids are the type bytes written in the stream; readTagPayload switches on them, and
     * TAG_END appears only as the marker that closes a compound.
     */
    public static final int TAG_BYTE        = 1;
    public static final int TAG_SHORT       = 2;
    public static final int TAG_INT         = 3;
    public static final int TAG_LONG        = 4;
    public static final int TAG_FLOAT       = 5;
    public static final int TAG_DOUBLE      = 6;
    public static final int TAG_BYTE_ARRAY  = 7;
    public static final int TAG_STRING      = 8;
    public static final int TAG_LIST        = 9;
    public static final int TAG_COMPOUND    = 10;
    public static final int TAG_INT_ARRAY   = 11;
    public static final int TAG_LONG_ARRAY  = 12;

    // === NBT Tag model ===

    public static abstract class Tag {
        /**
         * Returns the matching TAG_ constant, so callers can branch on the id without instanceof
         * checks.
         */
        public abstract int getType();
    }

    public static class ByteTag extends Tag {
        public final byte value;
        public ByteTag(byte v) { value = v; }
        @Override public int getType() { return TAG_BYTE; }
    }

    public static class ShortTag extends Tag {
        public final short value;
        public ShortTag(short v) { value = v; }
        @Override public int getType() { return TAG_SHORT; }
    }

    public static class IntTag extends Tag {
        public final int value;
        public IntTag(int v) { value = v; }
        @Override public int getType() { return TAG_INT; }
    }

    public static class LongTag extends Tag {
        public final long value;
        public LongTag(long v) { value = v; }
        @Override public int getType() { return TAG_LONG; }
    }

    public static class FloatTag extends Tag {
        public final float value;
        public FloatTag(float v) { value = v; }
        @Override public int getType() { return TAG_FLOAT; }
    }

    public static class DoubleTag extends Tag {
        public final double value;
        public DoubleTag(double v) { value = v; }
        @Override public int getType() { return TAG_DOUBLE; }
    }

    public static class ByteArrayTag extends Tag {
        public final byte[] value;
        public ByteArrayTag(byte[] v) { value = v; }
        @Override public int getType() { return TAG_BYTE_ARRAY; }
    }

    public static class StringTag extends Tag {
        public final String value;
        public StringTag(String v) { value = v; }
        @Override public int getType() { return TAG_STRING; }
    }

    public static class ListTag extends Tag {
        /**
         * Holds the element type byte exactly as read, even for an empty list where no element was
         * read with it.
         */
        public final int elementType;
        public final List<Tag> value;
        public ListTag(int elementType, List<Tag> v) { this.elementType = elementType; value = v; }
        @Override public int getType() { return TAG_LIST; }
    }

    public static class CompoundTag extends Tag {
        public final Map<String, Tag> value;
        public CompoundTag(Map<String, Tag> v) { value = v; }
        @Override public int getType() { return TAG_COMPOUND; }

        /**
         * Returns null when the key is absent.
         */
        public Tag get(String key) { return value.get(key); }

        /**
         * Returns def both when the key is missing and when it holds another tag type; getInt on a
         * key holding a ShortTag gives def, with no widening.
         */
        public byte getByte(String key, byte def) {
            Tag t = value.get(key);
            return t instanceof ByteTag b ? b.value : def;
        }

        public short getShort(String key, short def) {
            Tag t = value.get(key);
            return t instanceof ShortTag s ? s.value : def;
        }

        public int getInt(String key, int def) {
            Tag t = value.get(key);
            return t instanceof IntTag i ? i.value : def;
        }

        public long getLong(String key, long def) {
            Tag t = value.get(key);
            return t instanceof LongTag l ? l.value : def;
        }

        public String getString(String key, String def) {
            Tag t = value.get(key);
            return t instanceof StringTag s ? s.value : def;
        }

        /**
         * Unlike the scalar getters, the array, compound and list getters return null rather than
         * a caller default.
         */
        public byte[] getByteArray(String key) {
            Tag t = value.get(key);
            return t instanceof ByteArrayTag b ? b.value : null;
        }

        public int[] getIntArray(String key) {
            Tag t = value.get(key);
            return t instanceof IntArrayTag i ? i.value : null;
        }

        public long[] getLongArray(String key) {
            Tag t = value.get(key);
            return t instanceof LongArrayTag l ? l.value : null;
        }

        public CompoundTag getCompound(String key) {
            Tag t = value.get(key);
            return t instanceof CompoundTag c ? c : null;
        }

        public ListTag getList(String key) {
            Tag t = value.get(key);
            return t instanceof ListTag l ? l : null;
        }
    }

    public static class IntArrayTag extends Tag {
        public final int[] value;
        public IntArrayTag(int[] v) { value = v; }
        @Override public int getType() { return TAG_INT_ARRAY; }
    }

    public static class LongArrayTag extends Tag {
        public final long[] value;
        public LongArrayTag(long[] v) { value = v; }
        @Override public int getType() { return TAG_LONG_ARRAY; }
    }

    // === NBT Reader ===

    /**
     * Reads an NBT structure from an InputStream.
     * Automatically detects and handles gzip compression.
     *
     * @param in the input stream (gzip or raw)
     * @return the root CompoundTag
     * @throws IOException if reading fails
     */
    public static CompoundTag read(InputStream in) throws IOException {
        InputStream stream = in;
        // Check for gzip magic bytes
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        // A read limit of 2 covers the two bytes read before reset, so the mark stays valid.
        stream.mark(2);
        // On an empty stream both reads return -1, gzip is not detected, and the readByte below
        // throws EOFException.
        int b1 = stream.read();
        int b2 = stream.read();
        stream.reset();

        // 0x1f 0x8b is the standard gzip header; anything else is read as raw NBT.
        if (b1 == 0x1f && b2 == 0x8b) {
            stream = new GZIPInputStream(stream);
        }

        DataInputStream dis = new DataInputStream(stream);
        // readByte is signed, so a stray high byte shows up negative in the error message.
        int type = dis.readByte();
        if (type != TAG_COMPOUND) {
            throw new IOException("Root tag must be TAG_Compound (10), got " + type);
        }
        // Read root tag name (usually empty)
        dis.readUTF();
        // The root starts at depth 0; the cast holds because the TAG_COMPOUND branch always
        // returns a CompoundTag.
        return (CompoundTag) readTagPayload(dis, TAG_COMPOUND, 0);
    }

    private static Tag readTagPayload(DataInputStream dis, int type, int depth) throws IOException {
        // Each list element and compound child adds one level, so input nested more than 512
        // levels ends in an IOException instead of deeper recursion.
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT nesting deeper than " + MAX_DEPTH);
        }
        switch (type) {
            case TAG_BYTE:
                return new ByteTag(dis.readByte());
            case TAG_SHORT:
                return new ShortTag(dis.readShort());
            case TAG_INT:
                return new IntTag(dis.readInt());
            case TAG_LONG:
                return new LongTag(dis.readLong());
            case TAG_FLOAT:
                return new FloatTag(dis.readFloat());
            case TAG_DOUBLE:
                return new DoubleTag(dis.readDouble());
            case TAG_BYTE_ARRAY: {
                int len = checkLength(dis.readInt());
                // readNBytes returns a shorter array at end of stream instead of throwing, so the
                // length comparison turns truncation into an EOFException.
                byte[] bytes = dis.readNBytes(len);
                if (bytes.length != len) {
                    throw new EOFException("Unexpected end of NBT byte array");
                }
                return new ByteArrayTag(bytes);
            }
            case TAG_STRING:
                return new StringTag(dis.readUTF());
            case TAG_LIST: {
                // The element type is not validated here; with size 0 no element is read so any
                // type passes, otherwise an unknown type, TAG_END included, throws in the default
                // branch.
                int elemType = dis.readByte();
                int size = checkLength(dis.readInt());
                // Capping the initial capacity means a declared size of two billion allocates no
                // more than 4096 slots up front; ArrayList grows itself from there.
                List<Tag> list = new ArrayList<>(Math.min(size, INITIAL_CAPACITY));
                for (int i = 0; i < size; i++) {
                    list.add(readTagPayload(dis, elemType, depth + 1));
                }
                return new ListTag(elemType, list);
            }
            case TAG_COMPOUND: {
                // A repeated child name replaces the earlier value, since map.put overwrites.
                Map<String, Tag> map = new HashMap<>();
                while (true) {
                    int childType = dis.readByte();
                    // The end marker carries no name, so the loop stops before reading one.
                    if (childType == TAG_END) break;
                    String childName = dis.readUTF();
                    Tag tag = readTagPayload(dis, childType, depth + 1);
                    map.put(childName, tag);
                }
                return new CompoundTag(map);
            }
            case TAG_INT_ARRAY: {
                int intLen = checkLength(dis.readInt());
                // For intLen 10000 the array starts at 4096, doubles to 8192 at i = 4096, then is
                // capped to 10000 at i = 8192; the long multiply keeps the doubling from
                // overflowing int.
                int[] ints = new int[Math.min(intLen, INITIAL_CAPACITY)];
                for (int i = 0; i < intLen; i++) {
                    if (i == ints.length) {
                        ints = Arrays.copyOf(ints, (int) Math.min(intLen, ints.length * 2L));
                    }
                    ints[i] = dis.readInt();
                }
                return new IntArrayTag(ints);
            }
            case TAG_LONG_ARRAY: {
                int longLen = checkLength(dis.readInt());
                // Same grow-as-read scheme as the int array branch, applied to longs.
                long[] longs = new long[Math.min(longLen, INITIAL_CAPACITY)];
                for (int i = 0; i < longLen; i++) {
                    if (i == longs.length) {
                        longs = Arrays.copyOf(longs, (int) Math.min(longLen, longs.length * 2L));
                    }
                    longs[i] = dis.readLong();
                }
                return new LongArrayTag(longs);
            }
            default:
                throw new IOException("Unsupported NBT type: " + type);
        }
    }

    // Arrays and lists grow as their elements are actually read
    private static final int INITIAL_CAPACITY = 4096;

    // Lists and compounds nest at most this deep, as in Minecraft's own reader
    private static final int MAX_DEPTH = 512;

    /**
     * Rejects only negative lengths; large values are allowed because the callers above allocate
     * in step with the data actually read.
     */
    private static int checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Negative NBT length: " + len);
        }
        return len;
    }
}
