// Stand-in for the WorldEdit API (com.sk89q.worldedit.function.operation.Operations): runs operations.
package com.sk89q.worldedit.function.operation;

public final class Operations {
    private Operations() {
    }

    /** Runs the operation and every one that follows it, to the end. */
    public static void complete(Operation operation) {
        while (operation != null) operation = operation.resume();
    }
}
