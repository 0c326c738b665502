/*
 * Lists the map-viewable dimensions of a Paper server's world folders and decodes single chunks
 * into compact block data for a map view. listWorlds always rescans a server and stores the
 * listing in a per-server cache. readChunk reuses a listing younger than one second, finds the
 * dimension by its hashed id and reads its region file. It turns each 1.18+ section into a list of
 * block names plus 4096 little-endian 16-bit palette indices encoded as Base64. A scan runs
 * scanServer over each allowed root, then scanDimension for the root, DIM-1 and DIM1 region
 * folders; fabricateLevelData stands in when level.dat is missing or unreadable. The cache map is
 * shared state and is touched only inside the synchronized cachedScan and scanAndCache, so scans
 * run one at a time.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class WorldScanner {
    private final PathGuard pathGuard;
    private final ServerDiscovery serverRegistry;
    /**
     * Keyed by server id; each entry holds the last listing and the System.nanoTime at which it
     * was built, and is replaced whenever that server is rescanned.
     */
    private final Map<String, CacheEntry> cache = new HashMap<>();

    WorldScanner(PathGuard pathGuard, ServerDiscovery serverRegistry) {
        this.pathGuard = pathGuard;
        this.serverRegistry = serverRegistry;
    }

    /**
     * Goes through scanAndCache rather than cachedScan, so the listing is always fresh and also
     * refreshes the entry that later readChunk calls reuse.
     */
    Map<String, Object> listWorlds(String id) {
        WorldListing listing = scanAndCache(id);
        return Map.of("worlds", listing.worlds.stream().map(world -> world.toMap(pathGuard)).toList(),
                "warnings", List.copyOf(listing.warnings), "source", listing.source, "root", listing.root,
                "writable", listing.writable, "folders", listing.folders);
    }

    /**
     * Coordinates and the world id are validated before any scan, so malformed requests fail with
     * 400 without touching the disk.
     */
    Map<String, Object> readChunk(Map<String, String> query) {
        int chunkX = parseChunkCoord(query.get("cx"));
        int chunkZ = parseChunkCoord(query.get("cz"));
        String worldId = query.get("world");
        // The pattern matches the ids built in scanDimension: "w-" followed by 32 lowercase hex
        // characters of a SHA-256 digest.
        if (worldId == null || !worldId.matches("w-[0-9a-f]{32}")) {
            throw ApiException.badRequest("Выберите мир из списка");
        }
        // The listing may be up to one second old; a world that has since disappeared from it
        // yields 404 rather than a read attempt.
        MapDimension world = cachedScan(query.get("server")).worlds.stream()
                .filter(candidate -> candidate.id.equals(worldId))
                .findFirst()
                .orElseThrow(() -> new ApiException(404, "world", "Мир не найден: обновите список миров"));

        LinkedHashSet<String> warnings = new LinkedHashSet<>();
        // Missing or blank bounds default to the world's own range; given values are clamped by
        // parseHeight to -2048..2047.
        int lowY = parseHeight(query.get("minY"), world.minY);
        int highY = parseHeight(query.get("maxY"), world.maxY);
        if (lowY > highY) {
            throw ApiException.badRequest("Нижняя граница карты выше верхней");
        }
        // floorDiv keeps negative heights in the right section: -1 maps to section -1, not 0, and
        // the overworld range -64..319 gives sections -4..19, 24 in all.
        int sectionMin = Math.floorDiv(lowY, 16);
        int sectionMax = Math.floorDiv(highY, 16);
        int visibleSectionCount = sectionMax - sectionMin + 1;
        // For the widest range -2048..2047 the sections are -128..127, 256 in all; the cap cuts
        // them to -128..-65, keeping the lowest 64.
        if (visibleSectionCount > 64) {
            sectionMax = sectionMin + 63;
            warnings.add("За один запрос показано не больше 64 секций по высоте");
        }

        // Each region holds 32×32 chunks, so chunk (-1, 33) lives in r.-1.1.mca; floorDiv again
        // rounds negatives down.
        Path regionPath = world.path.resolve("r." + Math.floorDiv(chunkX, 32) + "." + Math.floorDiv(chunkZ, 32) + ".mca");
        List<Map<String, Object>> sections = new ArrayList<>();
        boolean missing = false;
        try {
            // Any IOException or ApiException from the link check or the read lands in the catch
            // below and becomes a warning instead of a failed request.
            WorldLocator.checkNoLinks(regionPath);
            Map<String, Object> chunk = AnvilReader.readChunk(pathGuard, regionPath, chunkX, chunkZ);
            // A null chunk is reported as missing=true with no sections, not as an error.
            if (chunk == null) {
                missing = true;
            } else if (getIntOr(chunk, "DataVersion", 0) < 2860) {
                warnings.add("Эта карта поддерживает сохранённые чанки Java 1.18 и новее");
            } else if ((chunk.get("xPos") instanceof Number && getIntOr(chunk, "xPos", chunkX) != chunkX)
                    || chunk.get("zPos") instanceof Number && getIntOr(chunk, "zPos", chunkZ) != chunkZ) {
                warnings.add("Координаты чанка в файле не совпадают с заголовком региона");
            } else if (chunk.get("sections") instanceof List<?> source) {
                // Only the first section at a given height is used; later ones with the same Y are
                // dropped with a warning.
                Set<Integer> seenHeights = new HashSet<>();
                for (Object object : source) {
                    Map<String, Object> section = NbtCodec.asMap(object);
                    if (!(section.get("Y") instanceof Number)) {
                        addWarning(warnings, "Секция без высоты пропущена");
                        continue;
                    }
                    int y = getIntOr(section, "Y", 0);
                    // Sections outside the requested range or without block_states are skipped
                    // silently, with no warning.
                    if (y < sectionMin || y > sectionMax || !section.containsKey("block_states")) {
                        continue;
                    }
                    if (!seenHeights.add(y)) {
                        addWarning(warnings, "Повторная секция высоты пропущена");
                        continue;
                    }
                    try {
                        // A bad section only costs that one section; the rest of the chunk is
                        // still returned.
                        sections.add(encodeSection(section));
                    } catch (IOException error) {
                        addWarning(warnings, "Секция " + y + ": " + error.getMessage());
                    }
                }
                // The result is sorted by ascending y so the client does not depend on the order
                // stored in the file.
                sections.sort(Comparator.comparingInt(section -> (Integer) section.get("y")));
            } else {
                warnings.add("В чанке нет современного списка sections");
            }
        } catch (IOException | ApiException error) {
            addWarning(warnings, "Чанк не прочитан: " + error.getMessage());
        }
        return Map.of("cx", chunkX, "cz", chunkZ, "missing", missing, "sections", sections,
                "warnings", List.copyOf(warnings));
    }

    private static Map<String, Object> encodeSection(Map<String, Object> section) throws IOException {
        Map<String, Object> states = NbtCodec.asMap(section.get("block_states"));
        Object paletteValue = states.get("palette");
        // A section holds 16×16×16 = 4096 blocks, so a palette longer than 4096 cannot be valid,
        // and an empty one has nothing for index 0 to name.
        if (!(paletteValue instanceof List<?> sourcePalette) || sourcePalette.isEmpty() || sourcePalette.size() > 4096) {
            throw new IOException("Неверная палитра блоков");
        }
        List<String> palette = new ArrayList<>(sourcePalette.size());
        for (Object item : sourcePalette) {
            Map<String, Object> block = NbtCodec.asMap(item);
            // Only the Name of each palette entry is kept; block properties are dropped, so
            // entries that differ only by properties yield repeated names.
            if (!(block.get("Name") instanceof String name) || name.isBlank()) {
                throw new IOException("У блока отсутствует имя");
            }
            palette.add(name);
        }
        // Absent data means every block uses palette entry 0.
        long[] source = states.get("data") instanceof long[] values ? values : new long[0];
        // At least 4 bits per index, otherwise the bits needed for size-1: 1 or 16 entries give 4
        // bits, 17 entries give 5 bits (16 has 27 leading zeros, 32-27=5).
        int paletteBits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Indices never span two longs; with 5 bits each long carries 12 indices and its top 4
        // bits are unused.
        int blocksPerLong = 64 / paletteBits;
        // Ceiling division: 5 bits gives ceil(4096/12) = 342 longs, 4 bits gives 256.
        int expectedLongs = (4096 + blocksPerLong - 1) / blocksPerLong;
        // Only a one-entry palette may leave data out; any data that is present must have exactly
        // the expected length.
        if ((palette.size() > 1 || source.length > 0) && source.length != expectedLongs) {
            throw new IOException("Длина состояний блоков не соответствует палитре");
        }
        // Two bytes per block, little-endian, in the same index order as the packed data.
        ByteBuffer output = ByteBuffer.allocate(4096 * 2).order(ByteOrder.LITTLE_ENDIAN);
        long mask = (1L << paletteBits) - 1L;
        for (int index = 0; index < 4096; index++) {
            int value = source.length == 0 ? 0
                    : (int) (source[index / blocksPerLong] >>> (index % blocksPerLong) * paletteBits & mask);
            // Packed bits can hold values above the palette size, for example 5 bits with 17
            // entries allow up to 31, so each value is checked.
            if (value >= palette.size()) {
                throw new IOException("Индекс блока выходит за палитру");
            }
            output.putShort((short) value);
        }
        return Map.of("y", getIntOr(section, "Y", 0), "palette", palette, "blocks",
                Base64.getEncoder().encodeToString(output.array()));
    }

    /**
     * A listing under one second old by nanoTime is reused; otherwise the server is rescanned and
     * the entry replaced.
     */
    private synchronized WorldListing cachedScan(String id) {
        CacheEntry cached = cache.get(id);
        if (cached != null && System.nanoTime() - cached.time < 1_000_000_000L) {
            return cached.listing;
        }
        return scanAndCache(id);
    }

    /**
     * Synchronized with cachedScan on this instance, so the HashMap is never read and written at
     * the same time and concurrent scans are serialized.
     */
    private synchronized WorldListing scanAndCache(String id) {
        WorldListing listing = scanServer(id);
        cache.put(id, new CacheEntry(listing, System.nanoTime()));
        return listing;
    }

    private WorldListing scanServer(String id) {
        ServerInfo server = serverRegistry.findServer(id);
        LinkedHashSet<String> warnings = new LinkedHashSet<>();
        List<MapDimension> worlds = new ArrayList<>();
        // Proxies have no worlds of their own.
        if (!server.type().equals("paper")) {
            warnings.add("У прокси нет собственных игровых миров");
            // Non-Paper servers get an empty listing with no source or root and writable set to
            // false.
            return new WorldListing(worlds, warnings, "", "", false, List.of());
        }
        WorldContext context = WorldLocator.locateWorlds(server);
        warnings.addAll(context.problems());
        // Insertion-ordered set: repeated folder paths are scanned once and in the locator's
        // order.
        Set<Path> roots = new LinkedHashSet<>();
        for (WorldEntry folder : context.worlds()) {
            // Folders outside the agent's allowed root are reported but never scanned.
            if (pathGuard.isAllowed(folder.path())) {
                roots.add(folder.path());
            } else {
                addWarning(warnings, folder.name() + ": путь вне доступного корня агента, карта закрыта");
            }
        }
        // Shared across all roots and compared by real path in scanDimension, so one region
        // directory reached from two roots is listed once.
        Set<Path> dimensionRegions = new HashSet<>();
        for (Path root : roots) {
            // At most 128 worlds are listed.
            if (worlds.size() >= 128) {
                addWarning(warnings, "Показано не больше 128 миров");
                break;
            }
            try {
                Map<String, Object> level = null;
                try {
                    Path dat = pathGuard.checkInside(root.resolve("level.dat"));
                    if (Files.isRegularFile(dat)) {
                        // The size check runs before readAllBytes so an oversized file is never
                        // loaded into memory.
                        if (Files.size(dat) > 8L * 1024 * 1024) {
                            throw new IOException("level.dat превышает 8 МБ");
                        }
                        level = NbtCodec.asMap(NbtCodec.readNbt(NbtCodec.decompress(Files.readAllBytes(dat), 1))
                                .get("Data"));
                        // A level.dat without DataVersion throws into the catch below, which
                        // switches this root to chunk-based metadata.
                        if (!(level.get("DataVersion") instanceof Number)) {
                            throw new IOException("В level.dat нет DataVersion");
                        }
                        // The continue skips this whole root, including its nested DIM-1 and DIM1
                        // dimensions.
                        if (getIntOr(level, "DataVersion", 0) < 2860) {
                            addWarning(warnings, root.getFileName() + ": нужен мир Java 1.18 или новее");
                            continue;
                        }
                    }
                } catch (IOException | ApiException ignored) {
                    // Without usable metadata the saved chunks are checked instead.
                    level = null;
                    addWarning(warnings, root.getFileName() + ": метаданные level.dat недоступны; проверяем сохранённые чанки");
                }
                // Roots come from context.worlds, so the lookup normally succeeds.
                WorldEntry folder = context.worlds().stream()
                        .filter(candidate -> candidate.path().equals(root)).findFirst()
                        .orElseThrow(() -> new IOException("Папка мира отсутствует в подтверждённом списке"));
                String base = folder.name();
                // A dimension is read-only when the locator marks the context unsafe or the folder
                // lies outside the server.
                boolean readonly = context.unsafe() || folder.outsideServer();
                // The dimension is inferred from the folder name: "world_nether" gives the_nether,
                // "world_the_end" gives the_end, and any other name gives the overworld.
                String rootDimension = base.endsWith("_nether") ? "minecraft:the_nether"
                        : base.endsWith("_the_end") ? "minecraft:the_end" : "minecraft:overworld";
                // The root region is scanned unless the folder holds only nested dimensions.
                boolean rootRegion = Files.isDirectory(root.resolve("region"));
                boolean nestedDimension = Files.isDirectory(root.resolve("DIM-1/region"))
                        || Files.isDirectory(root.resolve("DIM1/region"));
                // A folder with no region directories at all still reaches scanDimension, which
                // lists it only if level.dat was read and otherwise returns quietly.
                if (rootRegion || !nestedDimension) {
                    scanDimension(worlds, dimensionRegions, warnings, root, root.resolve("region"), base, rootDimension, level, readonly);
                }
                Path nether = root.resolve("DIM-1/region");
                if (Files.isDirectory(nether)) {
                    // "world" becomes "world_nether", while a folder already named "world_nether"
                    // keeps its name.
                    String name = base.endsWith("_nether") ? base : base + "_nether";
                    scanDimension(worlds, dimensionRegions, warnings, root, nether, name, "minecraft:the_nether", level, readonly);
                    if (!base.endsWith("_nether")) {
                        addWarning(warnings, name + ": имя выведено из DIM-1; загрузку мира проверяйте на сервере");
                    }
                }
                Path end = root.resolve("DIM1/region");
                if (Files.isDirectory(end)) {
                    String name = base.endsWith("_the_end") ? base : base + "_the_end";
                    scanDimension(worlds, dimensionRegions, warnings, root, end, name, "minecraft:the_end", level, readonly);
                    if (!base.endsWith("_the_end")) {
                        addWarning(warnings, name + ": имя выведено из DIM1; загрузку мира проверяйте на сервере");
                    }
                }
                // Custom dimensions stored under dimensions are only warned about; none of them is
                // added to the listing.
                if (Files.isDirectory(root.resolve("dimensions"))) {
                    addWarning(warnings, base + ": нестандартные измерения из dimensions пока не перечисляются");
                }
            } catch (IOException | ApiException error) {
                addWarning(warnings, root.getFileName() + ": " + error.getMessage());
            }
        }
        // writable is true only when the context is not unsafe and no folder lies outside the
        // server; folder paths under the guard root are shown relative, others as absolute
        // strings.
        return new WorldListing(worlds, warnings, context.source(), context.worldRoot().toString(),
                !context.unsafe() && context.worlds().stream().noneMatch(WorldEntry::outsideServer),
                context.worlds().stream()
                        .map(folder -> Map.<String, Object>of("name", folder.name(),
                                "path", folder.path().startsWith(pathGuard.root)
                                        ? pathGuard.relativize(folder.path()) : folder.path().toString(),
                                "readOnly", context.unsafe() || folder.outsideServer()))
                        .toList());
    }

    private void scanDimension(List<MapDimension> worlds, Set<Path> seen, Set<String> warnings, Path root,
            Path directory, String name, String dimension, Map<String, Object> level, boolean readonly)
            throws IOException {
        // With neither a region directory nor metadata there is nothing to show, so the dimension
        // is dropped without a warning.
        if (!Files.isDirectory(directory) && level == null) {
            return;
        }
        // An existing directory is resolved to its real path so that different routes to the same
        // folder share one key in seen; a missing one keeps the checked path as given.
        Path path = Files.isDirectory(directory) ? pathGuard.checkInside(directory).toRealPath()
                : pathGuard.checkInside(directory);
        // The final path is resolved once more to validate it.
        pathGuard.checkInside(path);
        // The 128-world cap is checked here as well, because one root can add up to three
        // dimensions.
        if (seen.contains(path) || worlds.size() >= 128) {
            return;
        }
        if (level == null) {
            // Without level.dat the metadata is built from saved chunks: data version, spawn and section range.
            level = fabricateLevelData(path, dimension);
            // Only when chunks also give nothing is the dimension dropped, with a warning.
            if (level == null) {
                addWarning(warnings, name + ": нет читаемого чанка Java 1.18+ в первых 8 регионах / 64 записях");
                return;
            }
            addWarning(warnings, name + ": level.dat отсутствует или повреждён; высота определена по сохранённым секциям");
            addWarning(warnings, name + ": Точка обзора выбрана по сохранённому чанку; спавн мира неизвестен");
        }
        // The path is marked seen only after metadata was obtained, so a failed attempt does not
        // block a later one.
        seen.add(path);
        // Defaults are -64..319 for the overworld and 0..255 for every other dimension.
        int min = dimension.equals("minecraft:overworld") ? -64 : 0;
        int max = dimension.equals("minecraft:overworld") ? 319 : 255;
        // The type under WorldGenSettings.dimensions.<dimension> may be a compound with min_y and
        // height, or a string naming a dimension type.
        Object type = NbtCodec.asMap(NbtCodec.asMap(NbtCodec.asMap(level.get("WorldGenSettings"))
                .get("dimensions")).get(dimension)).get("type");
        Map<String, Object> data = NbtCodec.asMap(type);
        if (data.get("min_y") instanceof Number && data.get("height") instanceof Number) {
            int customMin = getIntOr(data, "min_y", min);
            int height = getIntOr(data, "height", max - min + 1);
            // Heights outside the supported range keep the default range.
            if (height <= 0 || height > 4096 || customMin < -2048
                    || (long) customMin + height > 2048) {
                addWarning(warnings, name
                        + ": нестандартная высота измерения вне поддерживаемого диапазона");
            } else {
                min = customMin;
                max = customMin + height - 1;
            }
        } else if (type instanceof String typeName && !typeName.equals(dimension)
                && !(dimension.equals("minecraft:overworld") && typeName.equals("minecraft:overworld_caves"))) {
            addWarning(warnings, name + ": тип высоты " + typeName + " не распознан; использован диапазон измерения");
        }
        // Without spawn fields the view centres on x=0, z=0 at height 64, or at the minimum height
        // if that is higher.
        Map<String, Object> spawn = Map.of("x", getIntOr(level, "SpawnX", 0),
                "y", getIntOr(level, "SpawnY", Math.max(min, 64)), "z", getIntOr(level, "SpawnZ", 0));
        // The id depends only on the path relative to the guard root, so it stays stable across
        // scans and matches the pattern readChunk expects.
        String id = "w-" + sha256Hex(pathGuard.relativize(path)).substring(0, 32);
        List<String> aliases = List.of();
        boolean direct = Files.isDirectory(root.resolve("region"));
        boolean nether = Files.isDirectory(root.resolve("DIM-1/region"));
        boolean end = Files.isDirectory(root.resolve("DIM1/region"));
        String folderName = root.getFileName().toString();
        // Example: a folder "arena" with only DIM-1/region yields the name "arena_nether" and the
        // alias "arena"; exactly one nested dimension (xor) and no root region are required.
        if (!direct && nether ^ end && !name.equals(folderName)) {
            // A folder holding a single nested dimension keeps its folder name as a preview alias.
            aliases = List.of(folderName);
            addWarning(warnings, name + ": имя «" + folderName
                    + "» — только для просмотра этой карты; загрузка мира на сервере не подтверждена");
        }
        worlds.add(new MapDimension(id, name, path, dimension, min, max, spawn, aliases, readonly));
    }

    /** Builds level metadata from saved chunks when level.dat is missing. */
    private Map<String, Object> fabricateLevelData(Path directory, String dimension) throws IOException {
        // Sorted by file name as text, so the eight kept are the first eight names
        // lexicographically, not the nearest regions; "-" sorts before digits.
        TreeMap<String, Path> firstRegions = new TreeMap<>();
        int listedEntries = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pathGuard.checkInside(directory))) {
            for (Path file : stream) {
                // At most 1024 directory entries are examined, so regions listed after them are
                // never considered.
                if (++listedEntries > 1024) {
                    break;
                }
                String name = file.getFileName().toString();
                // Only the eight region names that sort first are kept.
                if (name.matches("r\\.-?[0-9]{1,7}\\.-?[0-9]{1,7}\\.mca") && Files.isRegularFile(file)) {
                    firstRegions.put(name, file);
                    if (firstRegions.size() > 8) {
                        firstRegions.pollLastEntry();
                    }
                }
            }
        }
        // checked counts chunks across all regions and caps the whole search at 64 chunks;
        // listPresentChunks gets the remaining budget.
        int checked = 0;
        for (Path region : firstRegions.values()) {
            try {
                String[] parts = region.getFileName().toString().split("\\.");
                // The name was matched against the region pattern, so "r.-2.3.mca" splits into
                // "r", "-2", "3", "mca" and parts 1 and 2 parse as ints.
                int regionX = Integer.parseInt(parts[1]);
                int regionZ = Integer.parseInt(parts[2]);
                for (int chunkIndex : AnvilReader.listPresentChunks(pathGuard, region, 64 - checked)) {
                    if (++checked > 64) {
                        return null;
                    }
                    // A chunk index 0..1023 gives x = index & 31 and z = index >> 5; region (-2,
                    // 3) with index 33 gives chunk (-63, 97).
                    long absX = ((long) regionX << 5) + (chunkIndex & 31);
                    long absZ = ((long) regionZ << 5) + (chunkIndex >> 5);
                    // Coordinates outside the world border are skipped.
                    if (Math.abs(absX) > 1_875_000 || Math.abs(absZ) > 1_875_000) {
                        continue;
                    }
                    // After the bounds check both values fit in an int.
                    int cx = (int) absX;
                    int cz = (int) absZ;
                    try {
                        Map<String, Object> chunk = AnvilReader.readChunk(pathGuard, region, cx, cz);
                        if (chunk == null || getIntOr(chunk, "DataVersion", 0) < 2860
                                || !(chunk.get("sections") instanceof List<?> source)) {
                            continue;
                        }
                        // The stored coordinates must match the position in the region.
                        if (getIntOr(chunk, "xPos", cx) != cx || getIntOr(chunk, "zPos", cz) != cz) {
                            continue;
                        }
                        // Sentinels start with min above max, so a chunk without any usable
                        // section is detected at the check below.
                        int minSection = 2048;
                        int maxSection = -2049;
                        int topSolid = Integer.MIN_VALUE;
                        for (Object value : source) {
                            Map<String, Object> section = NbtCodec.asMap(value);
                            if (!(section.get("Y") instanceof Number) || !section.containsKey("block_states")) {
                                continue;
                            }
                            int sy = getIntOr(section, "Y", 0);
                            // Limiting section Y to -128..127 keeps block heights within
                            // -2048..2047, the range scanDimension accepts.
                            if (sy < -128 || sy > 127) {
                                continue;
                            }
                            try {
                                // encodeSection both validates the section and unpacks its
                                // indices; sections it rejects are ignored.
                                section = encodeSection(section);
                            } catch (IOException ignored) {
                                continue;
                            }
                            // Section -4 covers heights -64..-49, so the range grows to cover
                            // every usable section.
                            minSection = Math.min(minSection, sy << 4);
                            maxSection = Math.max(maxSection, (sy << 4) + 15);
                            List<?> palette = (List<?>) section.get("palette");
                            ByteBuffer blocks = ByteBuffer.wrap(Base64.getDecoder().decode((String) section.get("blocks")))
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            // Only the column at x=8, z=8 is checked, from the top of each section
                            // down; the byte offset is (localY*256 + 136)*2, so localY 15 reads
                            // bytes 7952-7953.
                            for (int localY = 15; localY >= 0; localY--) {
                                // Highest solid block in the section's center column.
                                if (isSolidBlock((String) palette.get(blocks.getShort((localY << 8 | 8 << 4 | 8) << 1)
                                        & 0xFFFF))) {
                                    // The highest solid block across all sections wins, whatever
                                    // the order in which sections are stored.
                                    topSolid = Math.max(topSolid, (sy << 4) + localY);
                                    break;
                                }
                            }
                        }
                        if (minSection > maxSection) {
                            continue;
                        }
                        Map<String, Object> level = new LinkedHashMap<>();
                        level.put("DataVersion", chunk.get("DataVersion"));
                        // The spawn is the centre block of the chunk: chunk 3 gives block 56.
                        level.put("SpawnX", (cx << 4) + 8);
                        level.put("SpawnZ", (cz << 4) + 8);
                        // The spawn stands three blocks above the top solid block, capped at 2047,
                        // or at 80 when the column has no solid block.
                        level.put("SpawnY", topSolid == Integer.MIN_VALUE ? 80 : Math.min(2047, topSolid + 3));
                        // Built in the same shape as level.dat so scanDimension reads it
                        // unchanged: sections -4..19 give min_y -64 and height 384.
                        level.put("WorldGenSettings", Map.of("dimensions", Map.of(dimension, Map.of("type",
                                Map.of("min_y", minSection, "height", maxSection - minSection + 1)))));
                        // The first chunk that passes every check decides the metadata for the
                        // whole dimension.
                        return level;
                    } catch (IOException | ApiException damaged) {
                        // An unreadable chunk is skipped.
                    }
                }
            } catch (IOException | ApiException damaged) {
                // An unreadable region does not prevent checking the next one.
            }
            // Once the budget is spent no further region is opened.
            if (checked >= 64) {
                return null;
            }
        }
        return null;
    }

    /** Air, fluids and plants do not count as ground for a spawn. */
    private static boolean isSolidBlock(String name) {
        // Names are compared in full with their namespace; any name not listed, including unknown
        // ones, counts as solid.
        return !(name.equals("minecraft:air") || name.equals("minecraft:cave_air")
                || name.equals("minecraft:void_air") || name.equals("minecraft:water")
                || name.equals("minecraft:lava") || name.endsWith("_leaves") || name.endsWith("_sapling")
                || name.equals("minecraft:grass") || name.equals("minecraft:short_grass")
                || name.equals("minecraft:tall_grass") || name.equals("minecraft:fern")
                || name.equals("minecraft:large_fern") || name.equals("minecraft:vine"));
    }

    private static String sha256Hex(String text) {
        try {
            // HexFormat.of() writes lowercase, so the 64-character result matches the [0-9a-f]
            // pattern used for ids.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(error);
        }
    }

    /** Parses a chunk coordinate and bounds it to the world border. */
    private static int parseChunkCoord(String raw) {
        // Up to ten digits can exceed the int range, so the value is parsed as a long and bounded
        // before narrowing.
        if (raw == null || !raw.matches("-?[0-9]{1,10}")) {
            throw ApiException.badRequest("Нужны целые координаты чанка");
        }
        long value;
        try {
            value = Long.parseLong(raw);
        } catch (NumberFormatException error) {
            throw ApiException.badRequest("Неверная координата чанка");
        }
        // ±1,875,000 chunks is ±30,000,000 blocks; the same bound is used when chunk metadata is
        // built.
        if (value < -1_875_000L || value > 1_875_000L) {
            throw ApiException.badRequest("Координата чанка вне границ мира");
        }
        return (int) value;
    }

    /**
     * Blank input gives the fallback; numbers are clamped, so "5000" becomes 2047 and "-9000"
     * becomes -2048, while text or values beyond the long range give 400.
     */
    private static int parseHeight(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return (int) Math.max(-2048, Math.min(2047, Long.parseLong(raw)));
        } catch (NumberFormatException error) {
            throw ApiException.badRequest("Высота должна быть целым числом");
        }
    }

    /**
     * Any Number is accepted and narrowed by intValue, so byte, short and long NBT values all
     * work; anything else returns the fallback.
     */
    private static int getIntOr(Map<String, Object> values, String key, int fallback) {
        Object value = values.get(key);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Holds at most 20 warnings; a duplicate text does not grow the set. Direct warnings.add calls
     * elsewhere do not pass through this cap.
     */
    private static void addWarning(Set<String> warnings, String warning) {
        if (warnings.size() < 20) {
            warnings.add(warning);
        }
    }

    /**
     * time comes from System.nanoTime and is only used as a difference against a later reading.
     */
    private record CacheEntry(WorldListing listing, long time) {
    }

    /**
     * folders lists every folder the locator found, including ones not shown as worlds, each with
     * its display path and read-only flag.
     */
    private record WorldListing(List<MapDimension> worlds, Set<String> warnings, String source, String root,
            boolean writable, List<Map<String, Object>> folders) {
    }

    /** One dimension of a world folder as the map shows it; path is the real region directory. */
    private record MapDimension(String id, String name, Path path, String dimension, int minY, int maxY,
            Map<String, Object> spawn, List<String> aliases, boolean readOnly) {
        /**
         * A LinkedHashMap keeps the keys in this order in the output; the path is given relative
         * to the guard root.
         */
        Map<String, Object> toMap(PathGuard pathGuard) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("name", name);
            map.put("path", pathGuard.relativize(path));
            map.put("dimension", dimension);
            map.put("minY", minY);
            map.put("maxY", maxY);
            map.put("spawn", spawn);
            map.put("aliases", aliases);
            map.put("readOnly", readOnly);
            return map;
        }
    }
}
