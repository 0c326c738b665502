package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Поиск лаг-машин: читает недавние регионы каждого измерения сервера (блоки из {@code region/},
 * сущности из {@code entities/}) и возвращает чанки, худшие первыми.
 */
final class RegionScanner {
    /** Palette names whose cells are counted as redstone. */
    static final Set<String> redstoneBlocks = ServerLogUtils.REDSTONE_BLOCKS.stream()
            .map(block -> "minecraft:" + block).collect(Collectors.toUnmodifiableSet());

    private static final Pattern REGION_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /** Only the most recently written regions of each dimension are read. */
    private static final int RECENT_REGIONS = 32;
    private static final int TOP_CHUNKS = 20;
    private static final long MAX_REGION_BYTES = 1L << 30;

    private RegionScanner() {
    }

    static Map scanWorld(ServerInfo server) throws IOException {
        List<Map<String, Object>> chunks = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int regions = 0;
        String level = server.levelName().isBlank() ? "world" : server.levelName();
        for (WorldEntry world : WorldLocator.locateWorlds(server).worlds()) {
            if (world.outsideServer()) continue;
            String base = world.name();
            Path root = world.path();
            String main = base.equals(level) ? "minecraft:overworld"
                    : base.equals(level + "_nether") ? "minecraft:the_nether"
                    : base.equals(level + "_the_end") ? "minecraft:the_end"
                    : "minecraft:" + base.toLowerCase(java.util.Locale.ROOT);
            regions += scanDimension(root, main, chunks, warnings);
            regions += scanDimension(root.resolve("DIM-1"), "minecraft:the_nether", chunks, warnings);
            regions += scanDimension(root.resolve("DIM1"), "minecraft:the_end", chunks, warnings);
        }
        chunks.sort(Comparator.comparingInt((Map<String, Object> chunk) -> (Integer) chunk.get("entities"))
                .thenComparingInt(chunk -> (Integer) chunk.get("blockEntities") + (Integer) chunk.get("redstone"))
                .reversed());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("chunks", new ArrayList<>(chunks.subList(0, Math.min(TOP_CHUNKS, chunks.size()))));
        result.put("regions", regions);
        result.put("warnings", warnings);
        return result;
    }

    /** Reads one dimension folder's recent regions; returns how many region files were read. */
    private static int scanDimension(Path dir, String dimension, List<Map<String, Object>> chunks,
                                     List<String> warnings) throws IOException {
        Path regionDir = dir.resolve("region");
        if (!Files.isDirectory(regionDir)) return 0;
        List<Path> recent;
        try (Stream<Path> files = Files.list(regionDir)) {
            recent = files.filter(file -> REGION_NAME.matcher(file.getFileName().toString()).matches())
                    .sorted(Comparator.comparing(RegionScanner::modified).reversed())
                    .limit(RECENT_REGIONS).toList();
        }
        for (Path region : recent) {
            Matcher matcher = REGION_NAME.matcher(region.getFileName().toString());
            matcher.matches();
            int regionX = Integer.parseInt(matcher.group(1));
            int regionZ = Integer.parseInt(matcher.group(2));
            Map<Integer, ChunkStats> stats = new HashMap<>();
            readRegion(region, stats, false, warnings);
            readRegion(dir.resolve("entities").resolve(region.getFileName()), stats, true, warnings);
            stats.forEach((index, chunk) -> chunks.add(describe(dimension,
                    regionX * 32 + (index & 31), regionZ * 32 + (index >> 5), chunk)));
        }
        return recent.size();
    }

    private static Map<String, Object> describe(String dimension, int cx, int cz, ChunkStats stats) {
        Map<String, Object> chunk = new LinkedHashMap<>();
        chunk.put("world", dimension);
        chunk.put("cx", cx);
        chunk.put("cz", cz);
        chunk.put("entities", stats.entityCount);
        chunk.put("topEntity", top(stats.topEntityCounts));
        chunk.put("blockEntities", stats.blockEntityCount);
        chunk.put("topBlockEntity", top(stats.topBlockEntityCounts));
        chunk.put("redstone", stats.redstoneCount);
        int minY = stats.minY <= stats.maxY ? stats.minY : -64;
        int maxY = stats.minY <= stats.maxY ? stats.maxY : 319;
        chunk.put("killCommands", ServerLogUtils.buildKillCommand(dimension, cx, cz, minY, maxY));
        chunk.put("teleport", ServerLogUtils.buildTeleportCommand(dimension, cx, cz, Math.max(minY, Math.min(maxY, 100))));
        return chunk;
    }

    private static String top(Map<String, Integer> counts) {
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    /** Adds every stored chunk of one region file into the per-chunk stats, by local index x + 32 * z. */
    private static void readRegion(Path file, Map<Integer, ChunkStats> stats, boolean entities,
                                   List<String> warnings) {
        if (!Files.isRegularFile(file)) return;
        try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) {
            long size = region.length();
            if (size < 8192 || size > MAX_REGION_BYTES) throw new IOException("размер файла");
            int[] locations = new int[1024];
            for (int i = 0; i < 1024; i++) locations[i] = region.readInt();
            for (int index = 0; index < 1024; index++) {
                long offset = (long) (locations[index] >>> 8) * 4096;
                if (offset == 0) continue;
                try {
                    if (offset + 5 > size) throw new IOException("смещение");
                    region.seek(offset);
                    int length = region.readInt();
                    int method = region.readUnsignedByte();
                    if (length < 1 || offset + 4 + length > size || (method & 0x80) != 0) {
                        throw new IOException("длина или внешний файл");
                    }
                    byte[] data = new byte[length - 1];
                    region.readFully(data);
                    ChunkStats chunk = stats.computeIfAbsent(index, key -> new ChunkStats());
                    new ChunkNbtReader(NbtCodec.decompress(data, method), chunk, entities).parse();
                } catch (IOException | RuntimeException e) {
                    warnings.add(file.getFileName() + " #" + index + ": чанк не прочитан");
                }
            }
        } catch (IOException e) {
            warnings.add(file.getFileName() + ": " + e.getMessage());
        }
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }
}
