/* Stand-in for the Paper server API: Folia's scheduler for work at a location (implemented by the stand-in server); the plugin calls none of it. */
package io.papermc.paper.threadedregions.scheduler;

public interface RegionScheduler {
}
