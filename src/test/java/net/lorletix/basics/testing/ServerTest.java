package net.lorletix.basics.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class with a server of its own, booted once on a fresh temporary folder before its first
 * test and closed after its last; the fields are static, as the classes run one after another.
 * One instance serves all tests of a class (they keep no state in it), so that a class which writes
 * settings before the start, or sets more up after it, can override {@link #boot} and call super.boot()
 * in between; the override carries @BeforeAll again, as JUnit does not inherit it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServerTest {

    @TempDir
    protected static Path folder;
    protected static TestServer server;

    @BeforeAll
    protected void boot() throws Exception {
        server = TestServer.boot(folder);
    }

    @AfterAll
    protected void stop() {
        server.close();
    }

    /** Writes a file of the plug-in's data folder (e.g. "modules/world.yml"), for settings read at the start. */
    protected static void write(String file, String text) throws IOException {
        Path path = folder.resolve("plugins/ShadowBasics").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
