package net.lorletix.basics.core.storage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip backups of the plug-in folder, taken before {@code /sb storage migrate}. They live in
 * {@code <plugin folder>/backups/<stamp>.zip}; the backups folder itself is never zipped, so
 * each backup does not grow by the ones before it.
 */
public final class StorageBackup {

    private StorageBackup() {
    }

    /** Zips every file under the plug-in folder except backups/. Null when the zip could not be written. */
    public static File zipData(File pluginFolder, String stamp) {
        Path root = pluginFolder.toPath();
        Path backups = root.resolve("backups");
        Path zip = backups.resolve(stamp + ".zip");
        try {
            Files.createDirectories(backups);
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).filter(p -> !p.startsWith(backups)).sorted().toList();
            }
            try (OutputStream raw = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(raw)) {
                for (Path file : files) {
                    // Entry names use '/' whatever the platform, as the zip format expects.
                    out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            return zip.toFile();
        } catch (IOException e) {
            // A half-written zip is no backup: remove it so prune never counts it.
            try {
                Files.deleteIfExists(zip);
            } catch (IOException ignored) {
                // nothing more to do
            }
            return null;
        }
    }

    /** Deletes all but the {@code keep} newest zips in backups/. */
    public static void prune(File pluginFolder, int keep) {
        File[] zips = new File(pluginFolder, "backups").listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null || zips.length <= keep) {
            return;
        }
        // Stamps are yyyyMMdd-HHmmss, so the name order is the time order (file times can be
        // changed by copying the folder).
        List<File> sorted = new ArrayList<>(Arrays.asList(zips));
        sorted.sort(Comparator.comparing(File::getName).reversed());
        for (File old : sorted.subList(Math.max(0, keep), sorted.size())) {
            old.delete();
        }
    }
}
