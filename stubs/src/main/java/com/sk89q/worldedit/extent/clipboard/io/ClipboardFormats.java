// Stand-in for the WorldEdit API (com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats): finds a format.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Locale;

/** The stand-in knows one format: Sponge schematics (.schem), see {@link SpongeSchematicFormat}. */
public final class ClipboardFormats {
    private static final ClipboardFormat SPONGE = new SpongeSchematicFormat();

    private ClipboardFormats() {
    }

    /** By the file's extension; null for any other than .schem. */
    public static ClipboardFormat findByFile(File file) {
        // Unlike WorldEdit, .schematic (MCEdit) files get null here.
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".schem") ? SPONGE : null;
    }

    /** "sponge" or "schem"; null for any other alias. */
    public static ClipboardFormat findByAlias(String alias) {
        return switch (alias.toLowerCase(Locale.ROOT)) {
            case "sponge", "schem" -> SPONGE;
            default -> null;
        };
    }
}
