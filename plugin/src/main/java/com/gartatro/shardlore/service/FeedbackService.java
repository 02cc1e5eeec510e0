/*
 * Checks feedback reports, limits them with one cooldown shared by all submitters, and posts them
 * off the calling thread. submit checks that feedback is enabled and that the report is valid. It
 * then reserves the cooldown under the object's lock and hands delivery to the background
 * executor. That task re-checks the settings snapshot, posts through the Transport, gives the
 * cooldown back after failures other than rate limiting, and reports the Delivery to the caller's
 * callback. nextAllowedAt and cooling are shared between threads and only touched while holding
 * this monitor.
 */
package com.gartatro.shardlore.service;

import com.gartatro.shardlore.core.FeedbackReport;
import com.gartatro.shardlore.core.Settings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Delivers player feedback reports to the configured endpoint.
 *
 * <p>Nothing is sent while feedback is disabled. Submissions are validated
 * synchronously, limited by a cooldown, and delivered through a
 * {@link Transport} on the background {@link Executor}.</p>
 */
public final class FeedbackService {

    /** Anything that delivers a report and reports the HTTP status back. */
    @FunctionalInterface
    public interface Transport {
        /** @return the HTTP status code; a non-2xx answer is not an exception. */
        int post(URI endpoint, String headerName, String headerValue, String utf8Json) throws Exception;
    }

    /** What happened to a submission the caller should tell the player about. */
    public enum Verdict { ACCEPTED, DISABLED, TOO_SHORT, TOO_LONG, TOO_LARGE, COOLDOWN }

    /** Outcome of a delivery attempt. */
    public record Delivery(int status, String error) {
        /**
         * Any 2xx status counts as success. A status of 0 means no answer was received.
         */
        public boolean ok() { return status >= 200 && status < 300; }
        public boolean rateLimited() { return status == 429; }
        /**
         * A positive status means the server answered, for example 503 gives "HTTP 503". Otherwise
         * the stored error text is used.
         */
        public String reason() { return status > 0 ? "HTTP " + status : error; }
    }

    /** Minimum time between two accepted submissions. */
    public static final long COOLDOWN_MILLIS = 60 * 1000;

    /**
     * Applied once when the HTTP client is built, to establishing the connection.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Applied to each request, covering the whole exchange after the connection is made.
     */
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final Supplier<Settings.Feedback> settings;
    private final FeedbackReport.Origin origin;
    private final Transport transport;
    private final Executor background;
    /**
     * Supplies the current time in milliseconds for every cooldown calculation.
     */
    private final LongSupplier clock;

    /**
     * The deadline of the most recent accepted submission. It also serves as that attempt's
     * identity when the cooldown is released.
     */
    private long nextAllowedAt;
    /**
     * Cleared on release without resetting the deadline, so cooldownLeft drops to 0 at once.
     */
    private boolean cooling;

    public FeedbackService(Supplier<Settings.Feedback> settings, FeedbackReport.Origin origin,
                           Transport transport, Executor background, LongSupplier clock) {
        this.settings = settings;
        this.origin = origin;
        this.transport = transport;
        this.background = background;
        this.clock = clock;
    }

    public boolean enabled() {
        return settings.get().enabled();
    }

    /** Milliseconds until the next submission is allowed. */
    public synchronized long cooldownLeft() {
        // With nextAllowedAt at 61000 and the clock at 31000, 30000 remains. Once the clock passes
        // the deadline, Math.max keeps the result at 0.
        return cooling ? Math.max(0, nextAllowedAt - clock.getAsLong()) : 0;
    }

    /**
     * Tries to queue a submission. Everything the report itself can decide -
     * is it the right size at all - is checked here, synchronously, so a
     * rejected message never starts the cooldown. {@code done} runs on the
     * background executor after the delivery attempt and never when queueing
     * failed.
     */
    public Verdict submit(FeedbackReport.Type type, String message, Consumer<Delivery> done) {
        // One snapshot serves the enabled check, the endpoint and the later comparison, so a
        // single attempt sees one consistent set of settings.
        Settings.Feedback snapshot = this.settings.get();
        if (!snapshot.enabled()) return Verdict.DISABLED;

        FeedbackReport report = new FeedbackReport(type, message, origin);
        Optional<FeedbackReport.Problem> problem = report.problem();
        if (problem.isPresent()) {
            // Report problems return before the lock is taken, which is why a rejected message
            // never reserves the cooldown.
            return switch (problem.get()) {
                case TOO_SHORT -> Verdict.TOO_SHORT;
                case TOO_LONG -> Verdict.TOO_LONG;
                case TOO_LARGE -> Verdict.TOO_LARGE;
            };
        }

        long attemptId;
        synchronized (this) {
            // cooldownLeft also synchronizes on this. The monitor is reentrant, so the nested call
            // does not block.
            if (cooldownLeft() > 0) return Verdict.COOLDOWN;
            // The deadline doubles as the attempt id. A submission at clock 1000, for example,
            // reserves the cooldown until 61000 and is identified by 61000.
            attemptId = clock.getAsLong() + COOLDOWN_MILLIS;
            this.nextAllowedAt = attemptId;
            this.cooling = true;
        }

        this.background.execute(() -> {
            // Settings that changed since the submission mean the report goes nowhere.
            Delivery outcome = snapshot.equals(settings.get())
                    ? deliver(snapshot.endpoint(), report)
                    : new Delivery(0, "feedback settings changed");
            // A failed delivery (other than rate limiting) frees the cooldown,
            // but only if this attempt still holds it.
            if (!outcome.ok() && !outcome.rateLimited()) {
                // Inside the lambda, this is the enclosing service, so this block locks the same
                // monitor as submit.
                synchronized (this) {
                    // A later attempt that has since reserved the cooldown holds a different
                    // deadline, so this failure cannot free that attempt's reservation.
                    if (cooling && nextAllowedAt == attemptId) cooling = false;
                }
            }
            // The callback runs on the background thread after every attempt, including settings
            // mismatches and failures.
            done.accept(outcome);
        });
        return Verdict.ACCEPTED;
    }

    private Delivery deliver(String endpoint, FeedbackReport report) {
        try {
            // The header value and the JSON body both come from the report itself.
            int status = transport.post(URI.create(endpoint), FeedbackReport.HEADER,
                    report.headerValue(), report.json());
            return new Delivery(status, null);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the executor thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new Delivery(0, "interrupted");
        } catch (Exception failure) {
            // Only the exception type, never the endpoint.
            return new Delivery(0, failure.getClass().getSimpleName());
        }
    }

    /**
     * The real transport. Redirects are refused instead of followed, so the
     * submission only ever goes to the configured endpoint.
     */
    public static Transport http(String userAgent) {
        // One client is built per transport and reused by every post it makes.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return (endpoint, headerName, headerValue, json) -> {
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("User-Agent", userAgent)
                    .header(headerName, headerValue)
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            // The response body is discarded, and a non-2xx answer comes back as its status code
            // instead of an exception.
            return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        };
    }
}
