// Stand-in for the WorldEdit API (com.sk89q.worldedit.math.transform.Transform): maps a point to another.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public interface Transform {
    Vector3 apply(Vector3 input);
}
