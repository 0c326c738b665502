package ru.obrevo.panel.agent;

import java.util.HashMap;
import java.util.Map;

/**
 * What one chunk holds, gathered by ChunkNbtReader from its region data and its entities data:
 * both readers of one chunk add into the same instance.
 */
final class ChunkStats {
    final Map<String, Integer> topBlockEntityCounts = new HashMap<>();
    final Map<String, Integer> topEntityCounts = new HashMap<>();
    int entityCount;
    int blockEntityCount;
    int redstoneCount;
    /** Height range of non-air sections; stays inverted while none was seen. */
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
}
