/* Stand-in for the Paper server API: what a ray trace hit: the exact position, and the entity or block hit. */
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Entity hitEntity;
    private final Block hitBlock;

    /** Either hit may be null. */
    public RayTraceResult(Vector hitPosition, Entity hitEntity, Block hitBlock) {
        if (hitPosition == null) throw new IllegalArgumentException("hitPosition");
        this.hitPosition = hitPosition.clone();
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
}
