/* Stand-in for the Paper server API: a mutable axis-aligned box, for entity searches and ray tests. */
package org.bukkit.util;

public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    /** The corners may come in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** A box around the centre, reaching x, y, z to each side. */
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public Vector getCenter() { return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    /** Grows every side by the amount (shrinks when negative). */
    public BoundingBox expand(double amount) {
        minX -= amount;
        minY -= amount;
        minZ -= amount;
        maxX += amount;
        maxY += amount;
        maxZ += amount;
        return this;
    }

    /** True when the boxes share some volume (touching faces do not count). */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(Vector p) {
        return p.getX() >= minX && p.getX() < maxX && p.getY() >= minY && p.getY() < maxY
                && p.getZ() >= minZ && p.getZ() < maxZ;
    }

    /** Where the ray first enters the box within maxDistance (the start itself when inside), or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double near = 0, far = maxDistance;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return null;
        }
        return new RayTraceResult(start.clone().add(dir.multiply(near)), null, null);
    }

    @Override public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
