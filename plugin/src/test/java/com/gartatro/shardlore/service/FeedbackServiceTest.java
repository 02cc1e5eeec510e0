/*
 * Tests FeedbackService with a fake transport, clock and executors: verdicts, the cooldown, and
 * when a failed delivery gives it back.
 */
package com.gartatro.shardlore.service;

import static com.gartatro.shardlore.service.FeedbackService.Verdict.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.gartatro.shardlore.core.FeedbackReport;
import com.gartatro.shardlore.core.Settings.Feedback;
import com.gartatro.shardlore.service.FeedbackService.Delivery;
import com.gartatro.shardlore.service.FeedbackService.Verdict;

/**
 * Each test drives the service through mutable fields: settings swapped via the AtomicReference, a
 * one-element clock array, and a status that the fake transport returns, or that makes it throw
 * IOException when negative. The transport logs each call as the URI plus the name and value it is
 * given. The executor either runs deliveries inline or parks them in queued for the test to run
 * later. Delivery callbacks collect in done.
 */
class FeedbackServiceTest {

    private static final String TEXT = "the flame ring does nothing";

    private final AtomicReference<Feedback> settings = new AtomicReference<>(new Feedback(true, "https://a.example/fb"));
    private final long[] now = {1_000};
    private final List<String> posts = new ArrayList<>();
    private final List<Delivery> done = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();
    private int status = 200;

    private FeedbackService service;

    private Verdict send(String text) {
        return service.submit(FeedbackReport.Type.BUG, text, done::add);
    }

    private FeedbackService service(boolean direct) {
        return new FeedbackService(settings::get, new FeedbackReport.Origin("1.0", "lite", "Paper", "1.21"),
                (uri, name, value, json) -> {
                    posts.add(uri + " " + name + ": " + value);
                    if (status < 0) throw new IOException("down");
                    return status;
                }, direct ? Runnable::run : queued::add, () -> now[0]);
    }

    @Test
    void rejectedSubmissionsStartNoCooldown() {
        service = service(true);
        assertEquals(TOO_SHORT, send("  short  "));
        assertEquals(TOO_LONG, send("x".repeat(2001)));
        // Two thousand quote characters, one fewer than the TOO_LONG case, are refused as
        // TOO_LARGE instead, so the service checks more than the character count.
        assertEquals(TOO_LARGE, send("\"".repeat(2000)));
        settings.set(new Feedback(false, "https://a.example/fb"));
        assertEquals(DISABLED, send(TEXT));
        assertEquals(0, service.cooldownLeft());
        assertTrue(posts.isEmpty() && done.isEmpty());
    }

    @Test
    void acceptedSubmissionHoldsTheCooldown() {
        service = service(true);
        assertEquals(ACCEPTED, send(TEXT));
        assertEquals(List.of("https://a.example/fb X-Gartatro-Plugin: shardlore/1.0"), posts);
        now[0] += 30_000;
        // Accepted at 1,000 and asked at 31,000, 30,000 ms remain, so the cooldown lasts 60,000
        // ms; the send at 61,000 below is accepted again.
        assertEquals(30_000, service.cooldownLeft());
        assertEquals(COOLDOWN, send(TEXT));
        now[0] += 30_000;
        assertEquals(ACCEPTED, send(TEXT));
    }

    @Test
    void failedDeliveryGivesTheCooldownBackUnlessRateLimited() {
        service = service(true);
        status = 503;
        send(TEXT);
        assertEquals("HTTP 503", done.get(0).reason());
        status = -1;
        // Accepted at the same clock reading, so the HTTP 503 failure gave the cooldown back.
        assertEquals(ACCEPTED, send(TEXT));
        assertEquals("IOException", done.get(1).reason());
        status = 429;
        // Accepted because the IOException freed the cooldown too; the 429 this send gets keeps
        // it, so the next send meets COOLDOWN.
        assertEquals(ACCEPTED, send(TEXT));
        assertEquals(COOLDOWN, send(TEXT));
    }

    @Test
    void lateFailureKeepsANewerReservationAndChangedSettingsSendNothing() {
        service = service(false);
        send(TEXT);
        now[0] += 60_000;
        assertEquals(ACCEPTED, send(TEXT));
        settings.set(new Feedback(true, "https://a.example/other"));
        // The first delivery runs only after the settings changed, so it posts nothing and reports
        // status 0, and it must not free the cooldown that the second send reserved.
        queued.get(0).run();
        assertEquals(new Delivery(0, "feedback settings changed"), done.get(0));
        assertTrue(posts.isEmpty());
        assertEquals(60_000, service.cooldownLeft(), "an older attempt must not free a newer one's cooldown");
        queued.get(1).run();
        // The second delivery fails the same way and, as the newest reservation, does free the
        // cooldown.
        assertEquals(0, service.cooldownLeft());
    }
}
