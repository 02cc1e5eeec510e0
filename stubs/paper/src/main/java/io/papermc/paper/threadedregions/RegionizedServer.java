/* Stand-in for the Paper server API: Folia's marker class; the stand-in server hides it from the plugin unless it runs in Folia mode. */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
