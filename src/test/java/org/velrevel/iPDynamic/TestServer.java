package org.velrevel.iPDynamic;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.velrevel.standin.server.StandInServer;
import org.velrevel.standin.web.WebStandIn;

/**
 * Starts the stand-in server on a folder and loads the plugin from target/classes by its
 * plugin.yml, as stubs/start does with the jar, beside the web stand-in on a free port.
 */
final class TestServer implements AutoCloseable {
    final File dataFolder;
    final int webPort;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final HttpServer web;
    private final StandInServer server;

    /** dataFiles holds pairs of a file name and its content, written to the data folder before the plugin loads. */
    TestServer(Path folder, String... dataFiles) throws Exception {
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        web = WebStandIn.start(0, out);
        webPort = web.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(webPort));
        dataFolder = folder.resolve("plugins/IPDynamic").toFile();
        dataFolder.mkdirs();
        for (int i = 0; i < dataFiles.length; i += 2) {
            Files.writeString(file(dataFiles[i]), dataFiles[i + 1]);
        }
        server = new StandInServer(folder.toFile(), out);
        server.load(new File("target/classes"));
    }

    /** Runs the console lines one after another and returns what was printed meanwhile. */
    String run(String... lines) throws InterruptedException {
        int from = printed.size();
        for (String line : lines) {
            server.dispatch(line);
        }
        return new String(Arrays.copyOfRange(printed.toByteArray(), from, printed.size()), StandardCharsets.UTF_8);
    }

    String waitFor(String text) throws InterruptedException {
        for (int tries = 0; tries < 300; tries++) {
            String all = printed.toString(StandardCharsets.UTF_8);
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(100);
        }
        return fail("Not printed: " + text);
    }

    Path file(String name) {
        return new File(dataFolder, name).toPath();
    }

    JsonElement json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(file(name)));
    }

    /** Replaces text in config.yml, then runs ipdynamic reload. */
    String configure(String text, String replacement) throws Exception {
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(text, replacement));
        return run("ipdynamic reload");
    }

    @Override
    public void close() throws Exception {
        server.stop();
        web.stop(0);
    }
}
