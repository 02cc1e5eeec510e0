/*
 * Detects the server platform once, when the class first loads. It checks whether marker classes
 * can be found without running their static initializers. The detect methods take the class check
 * as a predicate, so the rule can be used with any check. The static fields call them with the
 * real class loader.
 */
package com.gartatro.shardlore.platform;

import java.util.function.Predicate;

/**
 * One-shot platform detection by probing for marker classes without initializing them.
 */
public final class Platform {

    /** Folia's region server class; its presence marks a Folia server. */
    static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    /** All of these must be loadable for the server to count as Paper. */
    static final String[] PAPER_MARKERS = {
            "io.papermc.paper.plugin.configuration.PluginMeta",
            "net.kyori.adventure.audience.Audience"
    };

    /**
     * Computed once when the class initializes, so the result cannot change while the server runs.
     */
    private static final boolean FOLIA = detectFolia(Platform::classExists);
    private static final boolean PAPER = detectPaper(Platform::classExists);

    private Platform() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /** True when all of Paper's marker classes are present. */
    public static boolean isPaper() {
        return PAPER;
    }

    static boolean detectFolia(Predicate<String> classExists) {
        return classExists.test(FOLIA_MARKER);
    }

    static boolean detectPaper(Predicate<String> classExists) {
        // A single missing marker is enough to make the server count as not Paper.
        for (String marker : PAPER_MARKERS) {
            if (!classExists.test(marker)) return false;
        }
        return true;
    }

    private static boolean classExists(String name) {
        try {
            // Passing false for initialize loads the class without running its static code.
            // LinkageError is caught so that a class which exists but cannot be linked counts as
            // absent.
            Class.forName(name, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /** Folia refuses a delay or period below one tick. */
    public static long atLeastOneTick(long ticks) {
        // 0 and -5 both become 1, while 20 stays 20.
        return Math.max(1, ticks);
    }
}
