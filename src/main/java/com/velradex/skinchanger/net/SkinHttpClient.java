/*
 * Performs one conditional GET with a short retry loop and maps the HTTP outcome to a Status for
 * SkinFetchQueue. All calls share one HttpClient whose internal work runs on a bounded pool of
 * daemon threads. fetch blocks the calling thread through up to three attempts. Each attempt
 * checks the cancel supplier, sleeps its backoff and sends the request with an optional
 * If-None-Match header. It returns at once on 2xx, 304, 404, 410, 401, 403 or 429; other codes and
 * exceptions are retried, and after the last attempt the final error becomes the FAILED reason.
 */
package com.velradex.skinchanger.net;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronous HTTP client on top of {@link HttpClient}. Used from the
 * worker threads of {@link SkinFetchQueue}.
 *
 * <p>Properties:
 * <ul>
 *   <li>HTTP/2 preferred.</li>
 *   <li>HTTP status semantics:
 *     <ul>
 *       <li>2xx - return body + ETag</li>
 *       <li>304 - no body, signal the caller to use the disk value</li>
 *       <li>404 / 410 - NOT_FOUND</li>
 *       <li>401 / 403 / 429 - FAILED without retry</li>
 *       <li>other codes / network errors - retried</li>
 *     </ul>
 *   </li>
 *   <li>Up to 3 attempts with backoff 0/200/600 ms.
 *       Before each attempt the {@code cancelled} callback is checked.</li>
 * </ul>
 */
public final class SkinHttpClient {

    private static final Logger LOGGER = LogManager.getLogger("SkinHttpClient");

    /** Daemon executor for the shared HTTP client. */
    private static final ThreadPoolExecutor HTTP_EXECUTOR = new ThreadPoolExecutor(
            0, 16, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                // No core threads and at most 16, idle ones ending after 30 seconds; the
                // SynchronousQueue hands work straight to a thread, and when all 16 are busy
                // CallerRunsPolicy runs it on the submitting thread instead of rejecting it.
                // Daemon threads do not keep the JVM alive.
                Thread t = new Thread(r, "skin-http");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * One client for every request, so connections can be reused; HTTP/2 is asked for and HTTP/1.1
     * is used when the server does not offer it, and NORMAL follows redirects except from HTTPS to
     * HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(HTTP_EXECUTOR)
            .build();

    private static final String USER_AGENT = "VotiveSkinChangerMod/1.21.1 (HttpClient/2)";

    private static final int MAX_ATTEMPTS = 3;
    private static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Indexed by attempt minus one: attempt 1 waits 0 ms, attempt 2 200 ms, attempt 3 600 ms, so
     * three failures sleep 800 ms in total on top of up to three 8-second response timeouts.
     */
    private static final long[] BACKOFF_MS = {0L, 200L, 600L};

    private SkinHttpClient() {}

    public enum Status { OK, NOT_MODIFIED, NOT_FOUND, FAILED }

    public static final class Result {
        public final Status status;
        /** Set only when status == OK. */
        public final byte[] body;
        /** Nullable ETag from the response. */
        public final String etag;
        /** For diagnostics: the last HTTP status. */
        public final int httpCode;
        /** Reason of the failure (HTTP code/network/cancelled). */
        public final String error;

        Result(Status status, byte[] body, String etag, int httpCode, String error) {
            this.status = status;
            this.body = body;
            this.etag = etag;
            this.httpCode = httpCode;
            this.error = error;
        }
    }

    /**
     * Synchronous fetch with up to 3 attempts and backoff (0/200/600 ms).
     */
    public static Result fetch(String url, Optional<String> ifNoneMatchEtag) {
        // Passes a supplier that is always false, so every attempt may run.
        return fetch(url, ifNoneMatchEtag, () -> false);
    }

    /**
     * Same as {@link #fetch(String, Optional)}; checks {@code cancelled.getAsBoolean()}
     * before each attempt and after the backoff, and bails out early once it returns true.
     */
    public static Result fetch(String url,
                               Optional<String> ifNoneMatchEtag,
                               BooleanSupplier cancelled) {
        Throwable lastError = null;
        // Stays -1 until a response arrives, so a run of pure network failures reports code -1.
        int lastCode = -1;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            if (cancelled.getAsBoolean()) {
                return new Result(Status.FAILED, null, null, lastCode, "cancelled");
            }
            // The min guard keeps the index in range if MAX_ATTEMPTS ever exceeds the table
            // length.
            long backoffMs = BACKOFF_MS[Math.min(attempt - 1, BACKOFF_MS.length - 1)];
            if (backoffMs > 0) {
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return new Result(Status.FAILED, null, null, lastCode, "interrupted");
                }
                // Checked again after sleeping, since the task may be replaced during the wait.
                if (cancelled.getAsBoolean()) {
                    return new Result(Status.FAILED, null, null, lastCode, "cancelled");
                }
            }
            try {
                HttpRequest.Builder req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(RESPONSE_TIMEOUT)
                        .header("User-Agent", USER_AGENT)
                        .header("Accept", "image/png,image/*;q=0.8,*/*;q=0.5")
                        .GET();
                // The lambda adds the header to the same builder, which is why req stays a Builder
                // until build().
                ifNoneMatchEtag.ifPresent(etagValue -> req.header("If-None-Match", etagValue));

                HttpResponse<byte[]> resp = CLIENT.send(req.build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Recorded on every response, so a final FAILED result carries the last status
                // seen.
                lastCode = resp.statusCode();

                String etag = resp.headers().firstValue("ETag").orElse(null);
                if (lastCode == 304) {
                    // A 304 carries no body; the caller reads the bytes from its own cache.
                    return new Result(Status.NOT_MODIFIED, null, etag, lastCode, null);
                }
                if (lastCode == 404 || lastCode == 410) {
                    // "no skin" - no point retrying.
                    return new Result(Status.NOT_FOUND, null, null, lastCode, null);
                }
                if (lastCode == 401 || lastCode == 403) {
                    // Auth failure - retry will not help on its own.
                    return new Result(Status.FAILED, null, null, lastCode, "HTTP " + lastCode);
                }
                if (lastCode == 429) {
                    // Server told us to throttle. Return FAILED without retry.
                    return new Result(Status.FAILED, null, null, lastCode, "HTTP 429");
                }
                if (lastCode >= 200 && lastCode < 300) {
                    // Any 2xx, including 204, is OK with whatever body came back, possibly an
                    // empty array, which SkinDiskCache.put refuses to store.
                    return new Result(Status.OK, resp.body(), etag, lastCode, null);
                }
                // 5xx / other - retry
                lastError = new RuntimeException("HTTP " + lastCode);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return new Result(Status.FAILED, null, null, lastCode, "interrupted");
            } catch (Exception e) {
                // Timeouts and connection errors are retried like 5xx replies.
                lastError = e;
                // Retry on network errors.
            }
        }
        // A 503 on the last attempt, for example, gives the reason RuntimeException: HTTP 503.
        String reason = lastError == null ? "unknown"
                : lastError.getClass().getSimpleName() + ": " + lastError.getMessage();
        LOGGER.warn("Fetch failed for {} after {} attempts (code={}): {}",
                url, MAX_ATTEMPTS, lastCode, reason);
        return new Result(Status.FAILED, null, null, lastCode, reason);
    }
}
