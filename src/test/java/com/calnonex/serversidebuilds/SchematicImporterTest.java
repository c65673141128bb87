/*
 * Tests the schematic importer and the NBT reader by building NBT in memory. writeTag and
 * writePayload encode a small set of Java values as named tags, nbt wraps a root compound with
 * optional gzip, and sponge and the litematic test assemble the two supported formats. The import
 * command is checked end to end through the imports folder. SchematicImporter.importFile and
 * Nbt.read are also called directly to check decoding, size limits and the errors for malformed
 * input.
 */
package com.calnonex.serversidebuilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class SchematicImporterTest extends PluginTestBase {

    /** NBT of a value: Map = compound, String, Byte, Short, Integer, byte[], long[], List of maps. */
    private static void writeTag(DataOutputStream out, String name, Object value) throws IOException {
        // The type id comes from the Java class, following NBT's numbering; any value not matched
        // earlier is written as a list.
        int type = value instanceof Map ? 10 : value instanceof String ? 8 : value instanceof Byte ? 1 : value instanceof Short ? 2
                : value instanceof Integer ? 3 : value instanceof byte[] ? 7 : value instanceof long[] ? 12 : 9;
        out.writeByte(type);
        // writeUTF writes a two-byte length and then the string, the same shape NBT uses for tag
        // names.
        out.writeUTF(name);
        writePayload(out, value);
    }

    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeTag(out, (String) e.getKey(), e.getValue());
            }
            // A compound ends with a zero byte (TAG_End) after its children.
            out.writeByte(0);
        } else if (value instanceof String s) {
            out.writeUTF(s);
        } else if (value instanceof Byte b) {
            out.writeByte(b);
        } else if (value instanceof Short s) {
            out.writeShort(s);
        } else if (value instanceof Integer i) {
            out.writeInt(i);
        } else if (value instanceof byte[] bytes) {
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof long[] longs) {
            out.writeInt(longs.length);
            for (long l : longs) {
                out.writeLong(l);
            }
        } else {
            // Lists here hold only compounds, so element type 10 is written before the count, and
            // each element is written as a bare payload with no name or type.
            List<?> list = (List<?>) value;
            out.writeByte(10);
            out.writeInt(list.size());
            for (Object element : list) {
                writePayload(out, element);
            }
        }
    }

    private static byte[] nbt(Map<String, Object> root, boolean gzip) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing both streams in try-with-resources finishes the gzip trailer before toByteArray;
        // reading the bytes inside the block would give an incomplete gzip stream.
        try (OutputStream target = gzip ? new GZIPOutputStream(bytes) : bytes; DataOutputStream out = new DataOutputStream(target)) {
            writeTag(out, "", root);
        }
        return bytes.toByteArray();
    }

    private static Map<String, Object> sponge(short width, short height, short length) {
        // The palette maps block strings to the ids used in BlockData, and air at id 0 must be
        // left out of the imported blocks.
        Map<String, Object> palette = new LinkedHashMap<>(Map.of("minecraft:air", 0, "minecraft:stone", 1,
                "minecraft:oak_stairs[facing=east,half=bottom]", 2, "minecraft:glass", 200));
        // x + z * width + y * width * length: (0,0,0) stone, (1,0,0) air, (0,0,1) stairs, (1,0,1) glass (varint C8 01)
        return new LinkedHashMap<>(Map.of("Version", 2, "Width", width, "Height", height, "Length", length, "Palette", palette,
                "BlockData", new byte[] {1, 0, 2, (byte) 0xC8, 1}, "Metadata", Map.of("WEOffsetX", 0)));
    }

    private File file(String name, byte[] content) throws IOException {
        // Files for direct importFile calls go in the temporary root, outside the plugin's
        // folders.
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    void importCommandTurnsASchemIntoABlueprintAndRefusesMissingFiles() throws Exception {
        run();
        // A 2 by 1 by 2 gzipped Sponge file is placed in the imports folder, where the command
        // finds it by file name.
        Files.write(data("imports/house.schem").toPath(), nbt(sponge((short) 2, (short) 1, (short) 2), true));
        // The import's result appears only once a tick is run, so the success message comes with
        // it.
        String out = run("/ssb import house.schem imported", "tick");
        assertTrue(out.contains("★ Successfully imported 'house.schem' as blueprint 'imported'!"));
        // The air at (1,0,0) is dropped, leaving three blocks, and the blueprint is also saved as
        // a YAML file.
        assertEquals(Map.of(new Blueprint.BlockOffset(0, 0, 0), "minecraft:stone",
                new Blueprint.BlockOffset(0, 0, 1), "minecraft:oak_stairs[facing=east,half=bottom]",
                new Blueprint.BlockOffset(1, 0, 1), "minecraft:glass"),
                plugin().getBlueprintManager().getBlueprint("imported").getBlockMap());
        assertTrue(data("blueprints/imported.yml").exists());
        assertTrue(run("/ssb import nope.schem x").contains("Error: File 'nope.schem' not found in imports folder!"));
        // File names that lead out of the imports folder are reported as not found, and a
        // blueprint name that leads out of the blueprints folder is refused when saving.
        assertTrue(run("/ssb import ../config.yml x").contains("Error: File '../config.yml' not found in imports folder!"));
        assertTrue(run("/ssb import house.schem ../../escape", "tick").contains("Failed to import schematic: Invalid blueprint name"));
    }

    @Test
    void litematicDecodesPackedStatesAcrossLongs() throws Exception {
        List<Map<String, Object>> palette = List.of(Map.of("Name", "minecraft:air"), Map.of("Name", "minecraft:stone"),
                Map.of("Name", "minecraft:oak_log", "Properties", Map.of("axis", "x")), Map.of("Name", "minecraft:glass"),
                Map.of("Name", "minecraft:bricks"));
        // 22 entries of 3 bits: entry 21 spans bits 63-65, across the two longs
        long[] states = new long[2];
        Map<Blueprint.BlockOffset, String> expected = new HashMap<>();
        for (int i = 0; i < 22; i++) {
            // Ids cycle through all five palette entries: i = 0 gives 1 (stone), i = 1 gives 4,
            // and i = 3 gives 0, which is air and so not expected in the result.
            long id = (i * 3L + 1) % 5;
            int bit = i * 3;
            // Each entry is ORed into its long at bit offset i * 3 mod 64; bits shifted past bit
            // 63 are lost here and added by the step below.
            states[bit / 64] |= id << (bit % 64);
            // Only offsets above 61 spill over; with steps of 3 that is bit 63 alone, entry 21,
            // whose top two bits go into the low end of the second long.
            if (bit % 64 > 61) {
                states[bit / 64 + 1] |= id >>> (64 - bit % 64);
            }
            if (id != 0) {
                // The oak log entry has properties, so its expected string carries them in
                // brackets.
                expected.put(new Blueprint.BlockOffset(i, 0, 0), id == 2 ? "minecraft:oak_log[axis=x]" : (String) palette.get((int) id).get("Name"));
            }
        }
        // The x size is negative, yet the decoded width must come out as 22.
        Map<String, Object> region = Map.of("Size", Map.of("x", -22, "y", 1, "z", 1), "BlockStatePalette", palette, "BlockStates", states);
        File f = file("h.litematic", nbt(Map.of("Metadata", Map.of(), "Regions", Map.of("main", region)), true));

        // The limit of 1000 blocks is far above the 22 in this region.
        SchematicImporter.ImportData data = SchematicImporter.importFile(f, "lite", 1000);
        assertEquals(22, data.width);
        assertEquals(expected, data.blockMap);
    }

    @Test
    void importerRefusesUnknownFormatsOversizeAndNonCompoundRoots() throws Exception {
        // An uncompressed compound without any recognised format keys is refused as an unknown
        // format.
        Exception e = assertThrows(Exception.class, () -> SchematicImporter.importFile(file("a.schem", nbt(Map.of("Foo", 1), false)), "a", 100));
        assertTrue(e.getMessage().startsWith("Unknown schematic format!"));
        // 10 x 10 x 2 = 200 blocks is over the limit of 100 passed in, so the size check fails.
        e = assertThrows(Exception.class, () -> SchematicImporter.importFile(file("b.schem", nbt(sponge((short) 10, (short) 10, (short) 2), true)), "b", 100));
        assertEquals("Schematic volume (200 blocks) exceeds the maximum allowed blueprint size (100 blocks)!", e.getMessage());
        // A root tag that is not a compound is refused, with its type id in the message.
        e = assertThrows(Exception.class, () -> SchematicImporter.importFile(file("c.schem", new byte[] {8, 0, 0, 0, 0}), "c", 100));
        assertEquals("Root tag must be TAG_Compound (10), got 8", e.getMessage());
    }

    @Test
    void nbtReadsGzipAndRawAndRefusesNegativeLengthsAndUnknownTags() throws Exception {
        Map<String, Object> root = Map.of("Name", "x", "Data", new byte[] {1, 2, 3}, "Longs", new long[] {7L, -1L});
        // The same content must read back the same whether it is gzipped or raw.
        for (boolean gzip : new boolean[] {true, false}) {
            Nbt.CompoundTag tag = Nbt.read(new ByteArrayInputStream(nbt(root, gzip)));
            assertEquals("x", tag.getString("Name", null));
            assertEquals(3, tag.getByteArray("Data").length);
            // The second long, -1, checks that all 64 bits survive.
            assertEquals(-1L, tag.getLongArray("Longs")[1]);
        }
        // A hand-built stream whose byte array claims a negative length must be refused with an
        // IOException.
        byte[] negative = {10, 0, 0, 7, 0, 1, 'D', (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        assertEquals("Negative NBT length: -2", assertThrows(IOException.class, () -> Nbt.read(new ByteArrayInputStream(negative))).getMessage());
        // A stream with a tag type the reader does not support must be refused, with that type in
        // the message.
        byte[] unknown = {10, 0, 0, 13, 0, 1, 'U', 0};
        assertEquals("Unsupported NBT type: 13", assertThrows(IOException.class, () -> Nbt.read(new ByteArrayInputStream(unknown))).getMessage());
    }
}
