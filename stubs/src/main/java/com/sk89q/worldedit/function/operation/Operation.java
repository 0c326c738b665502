// Stand-in for the WorldEdit API (com.sk89q.worldedit.function.operation.Operation): a job run in steps.
package com.sk89q.worldedit.function.operation;

public interface Operation {
    /** Does the next step; returns the operation that follows, or null when done. */
    Operation resume();
}
