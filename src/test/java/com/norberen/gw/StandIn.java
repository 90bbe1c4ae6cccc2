/*
 * Gives each job test a fresh temporary copy of the served data and live loopback servers, then
 * tears them down after the test. Setup has a fixed order. The DVAs bind free ports first, their
 * ports are written into the copied files, and only then does the admin server start over that
 * copy with Basic credentials. The helpers let tests edit served files, read outputs, build option
 * lines and capture console output.
 */
package com.norberen.gw;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.AdminServiceStub;

/**
 * Tests against the stand-in from stubs/ on loopback: the admin service serving a copy of
 * stubs/data, and two DVAs (the first also serving the login images), on free ports written into
 * the copied data. Each test gets the admin service as ConfigMain joins it, and a writer on the -o
 * file.
 */
abstract class StandIn {

    @TempDir
    Path tmp;
    Path data;
    /**
     * The -o path. Every job output is read from its folder.
     */
    Path outFile;
    HttpsServer admin;
    HttpsServer dva1;
    HttpsServer dva2;
    /**
     * Has its password set and initSSL called before any test uses it.
     */
    AdminService as;
    Writer out;

    @BeforeEach
    void start() throws Exception {
        data = tmp.resolve("data");
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Rebuilds each path under data. Files.walk visits a folder before its entries, so
                // each folder exists before its files are copied into it.
                Path to = data.resolve(Path.of("stubs/data").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        outFile = Files.createDirectories(tmp.resolve("out")).resolve("gw.conf");
        dva1 = server("127.0.0.1:0", "dva1", Path.of("stubs/dva"), null);
        dva2 = server("127.0.0.2:0", "dva2", Path.of("stubs/dva"), null);
        for (String f : new String[] {"system/dvas", "gwwebservers"}) {
            // Every 8301 or 8302 in these two files becomes dva1's or dva2's bound port, so the
            // served DVA entries and image URLs reach the servers just started.
            write(f, Pattern.compile("830([12])").matcher(read(f))
                    .replaceAll(m -> "" + (m.group(1).equals("1") ? dva1 : dva2).getAddress().getPort()));
        }
        // Only this server serves the copied, editable data and requires admin:secret. The DVAs
        // serve stubs/dva directly.
        admin = server("127.0.0.1:0", "admin", data, "admin:secret");
        as = new AdminService("admin@localhost:" + admin.getAddress().getPort());
        as.setPassword("secret");
        as.initSSL();
        // FileWriter creates gw.conf at once, so the file exists before any job runs.
        out = new FileWriter(outFile.toFile());
    }

    @AfterEach
    void stop() throws Exception {
        out.close();
        admin.stop(0);
        dva1.stop(0);
        dva2.stop(0);
    }

    /**
     * Loads stubs/<keystore>.p12 with the store password all stub keystores share. Null
     * credentials turn the Basic auth check off.
     */
    static HttpsServer server(String address, String keystore, Path data, String credentials) throws Exception {
        return AdminServiceStub.start(address, "stubs/" + keystore + ".p12", "changeit", data, credentials);
    }

    /** The tool's options, as ConfigMain defines them, with -o set to the output file. */
    CommandLine cmd(String... args) throws Exception {
        Options options = new Options();
        // Every option takes a value. -o is always put first and set to outFile, so tests pass
        // only the other options.
        for (String o : new String[] {"a", "o", "p", "d", "e"}) options.addOption(o, true, o);
        String[] all = Stream.concat(Stream.of("-o", outFile.toString()), Stream.of(args)).toArray(String[]::new);
        return new DefaultParser().parse(options, all);
    }

    String read(String endpoint) throws Exception {
        return Files.readString(data.resolve("gwadmin-service/" + endpoint));
    }

    void write(String endpoint, String text) throws Exception {
        Files.writeString(data.resolve("gwadmin-service/" + endpoint), text);
    }

    String output(String name) throws Exception {
        // Reads a file named relative to gw.conf's folder, which may include a subfolder.
        return Files.readString(outFile.resolveSibling(name));
    }

    static String host(String ip) throws Exception {
        // Reverse lookup. When the resolver finds no name, InetAddress returns the address text
        // itself.
        return InetAddress.getByName(ip).getHostName();
    }

    interface Step {
        void run() throws Exception;
    }

    /** What the step prints to System.err (or System.out when out is true). */
    static String printed(boolean out, Step step) throws Exception {
        // The chosen stream is swapped for an autoflushing buffer and restored in finally, so a
        // failing step does not leave the console redirected while its exception still propagates.
        // The bytes are decoded with the platform charset.
        PrintStream saved = out ? System.out : System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        if (out) System.setOut(capture); else System.setErr(capture);
        try {
            step.run();
        } finally {
            if (out) System.setOut(saved); else System.setErr(saved);
        }
        return bytes.toString();
    }
}
