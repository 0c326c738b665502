// Stand-in for the WorldEdit API (com.sk89q.worldedit.math.transform.AffineTransform): rotations about the axes.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

/** A 3x3 matrix (rows x, y, z); new AffineTransform() leaves points as they are. */
public final class AffineTransform implements Transform {
    private final double[] m;

    public AffineTransform() {
        this(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1});
    }

    private AffineTransform(double[] m) {
        this.m = m;
    }

    /**
     * This transform, then a turn by theta degrees about the Y axis: x' = x cos + z sin, z' = z cos - x sin.
     * With x east and z south, a positive angle turns east to north (anticlockwise seen from above).
     */
    public AffineTransform rotateY(double theta) {
        double rad = Math.toRadians(theta);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        double[] r = {cos, 0, sin, 0, 1, 0, -sin, 0, cos};
        double[] out = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) out[row * 3 + col] += r[row * 3 + k] * m[k * 3 + col];
            }
        }
        return new AffineTransform(out);
    }

    @Override
    public Vector3 apply(Vector3 p) {
        return Vector3.at(m[0] * p.x() + m[1] * p.y() + m[2] * p.z(),
                m[3] * p.x() + m[4] * p.y() + m[5] * p.z(),
                m[6] * p.x() + m[7] * p.y() + m[8] * p.z());
    }
}
