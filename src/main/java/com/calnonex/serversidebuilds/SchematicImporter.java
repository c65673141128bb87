/*
 * Reads a schematic file as NBT and turns it into an ImportData holding the blueprint name, the
 * box dimensions and a map from each non-air block offset to its block-state string. importFile
 * picks the decoder from the root tags: a Regions compound, or a Metadata compound with neither
 * Palette nor BlockData, selects the Litematica path, and otherwise Palette or BlockData selects
 * the Sponge path. Both decoders reject non-positive sizes and volumes above maxBlocks before
 * unpacking anything. Both walk cells y, then z, then x, and drop air through isAir, so the
 * returned map holds only non-air blocks.
 */
package com.calnonex.serversidebuilds;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchematicImporter {

    /**
     * Result of one import: blockMap keys are offsets within 0..width-1, 0..height-1 and
     * 0..length-1, and values are block-state strings of an id followed by optional bracketed
     * properties.
     */
    public static class ImportData {
        public final String name;
        public final int width;
        public final int height;
        public final int length;
        public final Map<Blueprint.BlockOffset, String> blockMap;

        public ImportData(String name, int width, int height, int length, Map<Blueprint.BlockOffset, String> blockMap) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.length = length;
            this.blockMap = blockMap;
        }
    }

    public static ImportData importFile(File file, String blueprintName, int maxBlocks) throws Exception {
        Nbt.CompoundTag root;
        // try-with-resources closes the stream even when Nbt.read throws, and the exception still
        // reaches the caller.
        try (FileInputStream fis = new FileInputStream(file)) {
            root = Nbt.read(fis);
        }

        // Identify format
        if (root.getCompound("Regions") != null || (root.getCompound("Metadata") != null && root.get("Palette") == null && root.get("BlockData") == null)) {
            // Regions wins even when Palette is also present, while Metadata alone counts as
            // Litematica only when neither Sponge tag exists.
            return importLitematica(root, blueprintName, maxBlocks);
        } else if (root.get("Palette") != null || root.get("BlockData") != null) {
            return importSponge(root, blueprintName, maxBlocks);
        } else {
            throw new Exception("Unknown schematic format! Only .schem (Sponge) and .litematic (Litematica) are supported.");
        }
    }

    // Matches air variants (air, cave_air, void_air) by block id, ignoring any properties
    private static boolean isAir(String blockState) {
        // Properties are cut off before comparing, so "minecraft:cave_air[x=y]" becomes
        // "minecraft:cave_air" and matches the "_air" suffix, "minecraft:air" matches ":air", and
        // a bare "air" matches through equals.
        int bracket = blockState.indexOf('[');
        String id = bracket >= 0 ? blockState.substring(0, bracket) : blockState;
        return id.equals("air") || id.endsWith(":air") || id.endsWith("_air");
    }

    // --- Sponge .schem Parser ---
    private static ImportData importSponge(Nbt.CompoundTag root, String blueprintName, int maxBlocks) throws Exception {
        short width = root.getShort("Width", (short) 0);
        short height = root.getShort("Height", (short) 0);
        short length = root.getShort("Length", (short) 0);

        if (width <= 0 || height <= 0 || length <= 0) {
            throw new Exception("Invalid schematic dimensions: " + width + "x" + height + "x" + length);
        }

        // The product is taken in long so three large dimensions cannot overflow int before the
        // comparison; passing it also keeps width*height*length small enough for the int array
        // sized below.
        long volume = (long) width * height * length;
        if (volume > maxBlocks) {
            throw new Exception("Schematic volume (" + volume + " blocks) exceeds the maximum allowed blueprint size (" + maxBlocks + " blocks)!");
        }

        Nbt.CompoundTag palette = root.getCompound("Palette");
        if (palette == null) {
            throw new Exception("Schematic is missing block palette!");
        }

        Map<Integer, String> idToBlockState = new HashMap<>();
        // Sponge palettes map block-state strings to numeric ids, so the map is inverted here,
        // taking int, byte or short values and skipping entries of any other tag type.
        for (Map.Entry<String, Nbt.Tag> entry : palette.value.entrySet()) {
            int id = -1;
            if (entry.getValue() instanceof Nbt.IntTag intTag) {
                id = intTag.value;
            } else if (entry.getValue() instanceof Nbt.ByteTag byteTag) {
                id = byteTag.value;
            } else if (entry.getValue() instanceof Nbt.ShortTag shortTag) {
                id = shortTag.value;
            }
            if (id != -1) {
                idToBlockState.put(id, entry.getKey());
            }
        }

        byte[] blockData = root.getByteArray("BlockData");
        if (blockData == null) {
            throw new Exception("Schematic is missing BlockData!");
        }

        // Decode Varints
        int[] indices = new int[width * height * length];
        int byteIdx = 0;
        // Each varint stores 7 bits per byte, low group first, with the high bit set on every byte
        // but the last: bytes 0xAC 0x02 give 44 | (2 << 7) = 300. Decoding stops once every cell
        // has a value or the data runs out, and cells not reached keep 0, which is palette id 0.
        for (int i = 0; i < indices.length && byteIdx < blockData.length; i++) {
            int value = 0;
            int shift = 0;
            while (true) {
                byte b = blockData[byteIdx++];
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
            }
            indices[i] = value;
        }

        // Build block map
        Map<Blueprint.BlockOffset, String> blockMap = new HashMap<>();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // Cells are ordered x fastest, then z, then y: with width 4 and length 3, cell
                    // (x=1, y=2, z=1) is 1 + 1*4 + 2*4*3 = 29.
                    int index = x + z * width + y * width * length;
                    if (index < indices.length) {
                        int paletteId = indices[index];
                        String blockDataStr = idToBlockState.get(paletteId);
                        // Ids absent from the palette and air states both leave the cell out of
                        // the map.
                        if (blockDataStr != null && !isAir(blockDataStr)) {
                            Blueprint.BlockOffset offset = new Blueprint.BlockOffset(x, y, z);
                            blockMap.put(offset, blockDataStr);
                        }
                    }
                }
            }
        }

        return new ImportData(blueprintName, width, height, length, blockMap);
    }

    // --- Litematica .litematic Parser ---
    private static ImportData importLitematica(Nbt.CompoundTag root, String blueprintName, int maxBlocks) throws Exception {
        Nbt.CompoundTag regions = root.getCompound("Regions");
        if (regions == null || regions.value.isEmpty()) {
            throw new Exception("Litematica file does not contain any sub-regions!");
        }

        // Read the first region
        Map.Entry<String, Nbt.Tag> firstRegionEntry = regions.value.entrySet().iterator().next();
        // Only the first region in the compound's iteration order is imported.
        Nbt.CompoundTag region = (Nbt.CompoundTag) firstRegionEntry.getValue();

        Nbt.CompoundTag sizeComp = region.getCompound("Size");
        if (sizeComp == null) {
            throw new Exception("Litematica region is missing Size compound!");
        }

        // Sizes are taken by magnitude, so a region stored as -5 wide imports as 5 wide.
        int width = Math.abs(sizeComp.getInt("x", 0));
        int height = Math.abs(sizeComp.getInt("y", 0));
        int length = Math.abs(sizeComp.getInt("z", 0));

        if (width <= 0 || height <= 0 || length <= 0) {
            throw new Exception("Invalid Litematica region size: " + width + "x" + height + "x" + length);
        }

        long volume = (long) width * height * length;
        if (volume > maxBlocks) {
            throw new Exception("Schematic volume (" + volume + " blocks) exceeds the maximum allowed blueprint size (" + maxBlocks + " blocks)!");
        }

        Nbt.ListTag paletteList = region.getList("BlockStatePalette");
        if (paletteList == null) {
            throw new Exception("Litematica region is missing BlockStatePalette list!");
        }

        List<String> palette = new ArrayList<>();
        // Each compound entry becomes "name[key=value,...]" built from its string-valued
        // properties, e.g. oak_stairs with facing=north and half=bottom gives
        // "minecraft:oak_stairs[facing=north,half=bottom]", with key order following the map. A
        // missing Name becomes minecraft:air, which isAir later drops.
        for (Nbt.Tag tag : paletteList.value) {
            if (tag instanceof Nbt.CompoundTag stateComp) {
                String name = stateComp.getString("Name", "minecraft:air");
                Nbt.CompoundTag properties = stateComp.getCompound("Properties");
                if (properties != null && !properties.value.isEmpty()) {
                    StringBuilder sb = new StringBuilder(name);
                    sb.append("[");
                    boolean first = true;
                    for (Map.Entry<String, Nbt.Tag> prop : properties.value.entrySet()) {
                        if (prop.getValue() instanceof Nbt.StringTag stringTag) {
                            if (!first) sb.append(",");
                            sb.append(prop.getKey()).append("=").append(stringTag.value);
                            first = false;
                        }
                    }
                    sb.append("]");
                    palette.add(sb.toString());
                } else {
                    palette.add(name);
                }
            }
        }

        long[] blockStates = region.getLongArray("BlockStates");
        if (blockStates == null) {
            throw new Exception("Litematica region is missing BlockStates array!");
        }

        // Bits per entry: max(2, ceil(log2(palette size)))
        int bitsPerEntry = Math.max(2, (int) Math.ceil(Math.log(palette.size()) / Math.log(2)));

        // bitsPerEntry works out as follows: 5 palette entries give max(2, ceil(2.32)) = 3, and a
        // single entry gives log 0, so the minimum of 2 applies.
        Map<Blueprint.BlockOffset, String> blockMap = new HashMap<>();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    int index = x + z * width + y * width * length;
                    
                    // Entries are packed back to back in one continuous bit stream, so an entry
                    // may straddle two longs: with 3 bits, index 21 starts at bit 63, leaving 1
                    // bit in long 0 and 2 bits at the bottom of long 1.
                    long startBit = (long) index * bitsPerEntry;
                    int startLongIndex = (int) (startBit / 64);
                    int bitOffset = (int) (startBit % 64);

                    int paletteId;
                    if (bitOffset + bitsPerEntry <= 64) {
                        long packedValue = blockStates[startLongIndex];
                        // The unsigned shift stops the sign bit of the long from leaking into the
                        // masked value.
                        paletteId = (int) ((packedValue >>> bitOffset) & ((1L << bitsPerEntry) - 1));
                    } else {
                        // Split across two longs
                        int bitsInFirst = 64 - bitOffset;
                        int bitsInSecond = bitsPerEntry - bitsInFirst;
                        
                        long lower = (blockStates[startLongIndex] >>> bitOffset) & ((1L << bitsInFirst) - 1);
                        long upper = blockStates[startLongIndex + 1] & ((1L << bitsInSecond) - 1);
                        // The low part is the top bitsInFirst bits of the first long and the high
                        // part is the bottom of the next one, joined by shifting upper left by
                        // bitsInFirst.
                        paletteId = (int) (lower | (upper << bitsInFirst));
                    }

                    // Ids outside the palette skip the cell instead of failing the import.
                    if (paletteId >= 0 && paletteId < palette.size()) {
                        String blockDataStr = palette.get(paletteId);
                        if (blockDataStr != null && !isAir(blockDataStr)) {
                            Blueprint.BlockOffset offset = new Blueprint.BlockOffset(x, y, z);
                            blockMap.put(offset, blockDataStr);
                        }
                    }
                }
            }
        }

        return new ImportData(blueprintName, width, height, length, blockMap);
    }
}
