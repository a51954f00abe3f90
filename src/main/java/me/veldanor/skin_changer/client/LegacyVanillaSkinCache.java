/*
 * Deletes PNG files laid out as skins/<two hex digits>/<forty hex digits>, checking the root, then
 * each bucket, then each file. Symlinks, misnamed entries and entries that resolve elsewhere are
 * skipped. Per-entry errors are counted in the Result, while errors resolving or listing the root
 * propagate.
 */
package me.veldanor.skin_changer.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;

/** Removes only legacy vanilla skin cache PNGs while preserving unrelated layouts and files. */
public final class LegacyVanillaSkinCache {
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    private LegacyVanillaSkinCache() {}

    /**
     * Sizes are taken just before each deletion. Failures counts entries whose read, size, delete
     * or listing threw.
     */
    public record Result(int deleted, long bytes, int failures) {}

    public static Result clean(final Path directory) throws IOException {
        final Path requested = directory.toAbsolutePath().normalize();
        // Any path not named skins, or not a real directory, gives an empty result rather than an
        // exception.
        if (requested.getFileName() == null
                || !requested.getFileName().toString().equals("skins")
                || !Files.isDirectory(requested, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(requested)) {
            return new Result(0, 0, 0);
        }
        final Path root = requested.toRealPath();
        // Requires the real path to equal the parent's real path with skins appended.
        if (!root.equals(requested.getParent().toRealPath().resolve(requested.getFileName()))) {
            return new Result(0, 0, 0);
        }
        int deleted = 0;
        int failures = 0;
        long bytes = 0;
        try (final DirectoryStream<Path> buckets = Files.newDirectoryStream(root)) {
            for (final Path bucket : buckets) {
                final String prefix = bucket.getFileName().toString();
                // Exactly two lowercase hex digits, such as 3f. Uppercase or longer names are
                // ignored.
                if (!prefix.matches("[0-9a-f]{2}")
                        || !Files.isDirectory(bucket, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(bucket)) {
                    continue;
                }
                try {
                    if (!bucket.toRealPath().equals(root.resolve(prefix))) {
                        continue;
                    }
                    try (final DirectoryStream<Path> files = Files.newDirectoryStream(bucket)) {
                        for (final Path file : files) {
                            final String name = file.getFileName().toString();
                            // Under bucket 3f, only 40-digit lowercase hex names starting with 3f
                            // qualify.
                            if (!name.matches("[0-9a-f]{40}") || !name.startsWith(prefix)
                                    || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                                    || Files.isSymbolicLink(file)) {
                                continue;
                            }
                            try {
                                final byte[] signature;
                                try (final InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                                    // A file shorter than eight bytes returns a shorter array,
                                    // fails the comparison and is kept.
                                    signature = input.readNBytes(PNG_SIGNATURE.length);
                                }
                                if (!Arrays.equals(signature, PNG_SIGNATURE)) {
                                    continue;
                                }
                                final long size = Files.size(file);
                                // If the file is already gone, neither counter changes.
                                if (Files.deleteIfExists(file)) {
                                    deleted++;
                                    bytes += size;
                                }
                            } catch (final IOException | SecurityException exception) {
                                failures++;
                            }
                        }
                    }
                } catch (final IOException | SecurityException | DirectoryIteratorException exception) {
                    // A failing bucket counts once, and files already deleted from it stay
                    // counted.
                    failures++;
                }
            }
        }
        return new Result(deleted, bytes, failures);
    }
}
