// Stand-in for a Minecraft (Paper) server, used by tests: a loaded world's blocks, kept in memory while the server runs.
package standin.server;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** Every block is air until set; blocks outside the height range are void air and cannot be set. */
final class StandInWorld implements World {
    private static final Pattern STATE = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+(\\[[a-z0-9_]+=[a-z0-9_]+(,[a-z0-9_]+=[a-z0-9_]+)*])?");

    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Thread mainThread;
    private final Map<Position, String> blocks = new HashMap<>();

    StandInWorld(String name, int minHeight, int maxHeight, Thread mainThread) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.mainThread = mainThread;
    }

    private record Position(int x, int y, int z) {
    }

    record State(String text) implements BlockData {
        @Override
        public String getAsString() {
            return text;
        }
    }

    /** "stone" is "minecraft:stone"; text that is no block state throws IllegalArgumentException, as in the game. */
    static State state(String text) {
        // Any well-formed name passes here, unlike the game, which also rejects unknown blocks and
        // properties.
        if (!STATE.matcher(text).matches()) throw new IllegalArgumentException("Could not parse data: " + text);
        return new State(text.indexOf(':') < 0 ? "minecraft:" + text : text);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    /** Blocks are read and changed on the server's main thread only, as in the game. */
    @Override
    public Block getBlockAt(int x, int y, int z) {
        if (Thread.currentThread() != mainThread) throw new IllegalStateException("Asynchronous block access");
        Position at = new Position(x, y, z);
        boolean inside = y >= minHeight && y < maxHeight;
        return new Block() {
            @Override
            public BlockData getBlockData() {
                return new State(inside ? blocks.getOrDefault(at, "minecraft:air") : "minecraft:void_air");
            }

            @Override
            public void setBlockData(BlockData data) {
                if (!inside) return;
                if (data.getAsString().equals("minecraft:air")) blocks.remove(at);
                else blocks.put(at, data.getAsString());
            }
        };
    }
}
