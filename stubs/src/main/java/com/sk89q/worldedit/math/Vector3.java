// Stand-in for the WorldEdit API (com.sk89q.worldedit.math.Vector3): a point with fractions.
package com.sk89q.worldedit.math;

public record Vector3(double x, double y, double z) {
    public static Vector3 at(double x, double y, double z) {
        return new Vector3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
