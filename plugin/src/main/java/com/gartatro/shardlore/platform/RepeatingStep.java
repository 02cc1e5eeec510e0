/*
 * Counts runs of a repeating step until a fixed number is reached, with no scheduler involved. The
 * step gets a zero-based index. Once done is set, it stays set.
 */
package com.gartatro.shardlore.platform;

import java.util.function.IntConsumer;

/** Pure tick-count state of a repeating task, split out so it is testable without a scheduler. */
public final class RepeatingStep {

    private final int times;
    private final IntConsumer step;
    private int count;
    private boolean done;

    /** A non-positive {@code times} runs nothing. */
    public RepeatingStep(int times, IntConsumer step) {
        // A negative count becomes zero, so done starts out true.
        this.times = Math.max(0, times);
        this.step = step;
        this.done = this.times == 0;
    }

    /**
     * Runs the next occurrence and reports whether another is left; returns false without running
     * when nothing is left.
     *
     * @throws RuntimeException whatever the step throws; the repetition is finished either way
     */
    public boolean runNext() {
        if (done) return false;
        try {
            step.accept(count);
        } catch (RuntimeException ex) {
            // If the step throws, the count stays where it was and no later run happens.
            done = true;
            throw ex;
        }
        // Example: with times 3, the calls run steps 0, 1 and 2 and return true, true and false. A
        // fourth call runs nothing and returns false.
        count++;
        if (count >= times) done = true;
        return !done;
    }

    public boolean done() {
        return done;
    }

    public int count() {
        return count;
    }
}
