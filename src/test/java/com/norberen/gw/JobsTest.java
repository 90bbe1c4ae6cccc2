/*
 * Runs each job of the configuration tool from start to finish against the loopback servers that
 * StandIn starts before every test. It covers ConfigMain's usage and clean-up paths,
 * AdminService's Basic-auth requests and CA download, and the POA, DVA, custom-login and SMG jobs,
 * each driven through its own Main class with a parsed command line. The tests read each job's
 * files from beside the -o file with output(). Some of them change a served file with write() and
 * run the job again to reach a second branch. The last test checks SSLUtils' pinned connections
 * against the two DVA servers.
 */
package com.norberen.gw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.gw.customlogin.CustomLoginMain;
import com.norberen.gw.dva.DVAMain;
import com.norberen.gw.poa.POAMain;
import com.norberen.gw.smg.SMGMain;
import com.norberen.gw.ssl.SSLUtils;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;

/** One test for each job of the tool, through its own classes against the stand-in. */
class JobsTest extends StandIn {

    @Test
    void usageIsPrintedAndNothingWrittenWhenAnOptionIsMissing() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("usage"));
        // The arguments lack -e, so the captured System.out must hold that option's usage line and
        // the fresh folder must stay empty.
        String printed = printed(true, () -> ConfigMain.main(
                new String[] {"-a", "admin@localhost:9710", "-o", dir + "/gw.conf", "-p", "127.0.0.1"}));
        assertTrue(printed.contains("-e,--enableDVASSlCheck <arg>"), printed);
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void connectsWithBasicAuth() throws Exception {
        // With StandIn's password the body must equal the served file byte for byte. After the
        // password changes, the server answers 401, which sendRequest raises as an IOException
        // whose message carries the status.
        assertEquals(read("list/POA"), new String(as.sendRequest("/gwadmin-service/list/POA").readAllBytes()));
        as.setPassword("wrong");
        IOException e = assertThrows(IOException.class, () -> as.sendRequest("/gwadmin-service/list/POA"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void oldOutputsAreClearedBeforeThePasswordPrompt() throws Exception {
        Path dir = outFile.getParent();
        String[] old = {"poas.conf", "dvas.conf", "ca.crt", "env.list", "customlogin/logo.png", "smg/smg.json",
                "smgca.crt", "smg.conf"};
        for (String f : old) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.writeString(dir.resolve(f), "old");
        }
        // Port 1 has no server behind it, and System.err is captured to keep the run quiet. The
        // listing must still be exactly gw.conf, so every earlier output, the customlogin and smg
        // subfolders included, was removed before the admin service was contacted.
        printed(false, () -> ConfigMain.main(new String[] {"-a", "admin@localhost:1", "-o",
                outFile.toString(), "-p", "127.0.0.1", "-e", "off"}));
        assertArrayEquals(new String[] {"gw.conf"}, dir.toFile().list());
    }

    @Test
    void poaConfigNamesEveryPoaAndTheDefault() throws Exception {
        new POAMain(as, out).process(cmd("-p", "127.0.0.1"));
        String conf = Files.readString(outFile);
        // Each map line pairs a quoted key with a scheme and an upstream name. Here poa1 is served
        // over http and the other two over https.
        assertTrue(conf.contains("\"MTI3LjAuMC4xOjcxOTU=\" https://poa0;"), conf);
        assertTrue(conf.contains("\"MTI3LjAuMC4yOjcxOTY=\" http://poa1;"), conf);
        assertTrue(conf.contains("\"ZGVmYXVsdA==\" https://poa2;"), conf);
        String upstreams = output("poas.conf");
        // host() reverse-resolves the address, so the expected upstream line follows whatever name
        // this machine's resolver gives.
        assertTrue(upstreams.contains("upstream poa1 {\n    server " + host("127.0.0.2") + ":7196;"), upstreams);
        // the default POA takes the SOAP port of the listed POA at its address
        assertTrue(upstreams.contains("upstream poa2 {\n    server " + host("127.0.0.1") + ":7195;"), upstreams);

        // With the served list emptied, the same call reports an error on System.err instead.
        write("list/POA", "<list/>");
        String printed = printed(false, () -> new POAMain(as, out).process(cmd("-p", "127.0.0.1")));
        assertTrue(printed.contains("ERROR: The POAs list is empty."), printed);
    }

    @Test
    void dvaConfigComesFromTheAdminService() throws Exception {
        new DVAMain(as, out).process(cmd());
        // StandIn rewrote the served DVA entries to the live ports, so the expected key is built
        // from dva2's bound port.
        int port2 = dva2.getAddress().getPort();
        assertTrue(Files.readString(outFile).contains("\"127.0.0.2:" + port2 + "\" https://dva1;"));
        assertTrue(output("dvas.conf").contains("server " + host("127.0.0.2") + ":" + port2 + ";"));
        // Lists this JVM's open descriptors under /proc. None may link to dvas.conf, which shows
        // the job closed that file before returning. A descriptor that cannot be read counts as no
        // match.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(outFile.resolveSibling("dvas.conf"));
                } catch (IOException e) {
                    return false;
                }
            }), "dvas.conf is left open");
        }
    }

    @Test
    void dvaVerificationUsesTheSharedNameOrIsOff() throws Exception {
        DVAMain dvam = new DVAMain(as, out);
        // The DVAs' certificates share a DNS name, so with verification on it appears as
        // GWDVA_SSL_DNS. With verification off only the off line is written, and env.list is
        // replaced rather than appended to.
        assertTrue(dvam.findCommon());
        dvam.setVerifyDva(true);
        dvam.createEnvFile(outFile.toString());
        assertEquals("GWDVA_SSL_VERIFY=on\nGWDVA_SSL_DNS=dva.example.test\n", output("env.list"));

        assertTrue(dvam.isOff("off"));
        dvam.setVerifyDva(false);
        dvam.createEnvFile(outFile.toString());
        assertEquals("GWDVA_SSL_VERIFY=off\n", output("env.list"));
    }

    @Test
    void caCertificateIsWrittenAsServed() throws Exception {
        // ca.crt lands beside the -o file and must match the served CA file exactly.
        as.downloadCACrt("/gwadmin-service/system/ca", "", outFile.toString());
        assertEquals(read("system/ca"), output("ca.crt"));
    }

    @Test
    void customLoginDownloadsBothImages() throws Exception {
        // The logo must match the file the first DVA serves byte for byte, while the background is
        // only checked for presence. The JSON uses CRLF line ends.
        new CustomLoginMain(as, out).process(cmd());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/dva/images/logo.png")),
                Files.readAllBytes(outFile.resolveSibling("customlogin/logo.png")));
        assertTrue(Files.exists(outFile.resolveSibling("customlogin/background.png")));
        assertEquals("{\r\n\"customTitle\":\"Mail\",\r\n\"customLogo\":\"logo.png\",\r\n"
                + "\"customBackground\":\"background.png\"\r\n}\r\n", output("customlogin/customlogin.json"));

        // a bare -o name writes beside it in the working folder
        try {
            // A minimal option set with a bare -o name shows that a path without a folder writes
            // under the working folder. The finally block deletes the files and then the folder,
            // since Path.of("customlogin", "") resolves to the folder itself and deleting it only
            // succeeds once it is empty.
            new CustomLoginMain(as, out).process(new DefaultParser().parse(new Options().addOption("o", true, "o"),
                    new String[] {"-o", "gw.conf"}));
            assertTrue(Files.exists(Path.of("customlogin/customlogin.json")));
        } finally {
            for (String f : new String[] {"logo.png", "background.png", "customlogin.json", ""}) {
                Files.deleteIfExists(Path.of("customlogin", f));
            }
        }
    }

    @Test
    void smgConfigCertificateEnvAndJson() throws Exception {
        // One run writes the gw.conf map line, the smg.conf upstream, smgca.crt copied from the
        // served certificate, and env.list with the host and a base URL that carries the app key.
        // The smgApi value in smg.json stops at appkey=.
        new SMGMain(as, out).process(cmd());
        assertTrue(Files.readString(outFile).contains("\"127.0.0.1:8443\" https://smg0;"));
        assertTrue(output("smg.conf").contains("server 127.0.0.1:8443;"));
        assertEquals(read("system/smgs/SMG SYSTEM DEFAULT/certificate"), output("smgca.crt"));
        assertEquals("SMG_SSL_HOSTNAME=127.0.0.1\nSMG_BASE_URL=api/1/mimescan.xml?appkey=k1\n",
                output("env.list"));
        assertTrue(output("smg/smg.json").contains("\"smgApi\":\"https://127.0.0.1:8443/api/1/mimescan.xml?appkey=\","));

        // With sslEnabled set to false in the served index, the second run's smgApi switches to
        // http while host, port and path stay the same.
        write("system/smgs/index.xml", read("system/smgs/index.xml").replace("<sslEnabled>true", "<sslEnabled>false"));
        new SMGMain(as, out).process(cmd());
        assertTrue(output("smg/smg.json").contains("\"smgApi\":\"http://127.0.0.1:8443/api/1/mimescan.xml?appkey=\","));
    }

    @Test
    void pinnedConnectionTrustsOnlyTheListedCertificates() throws Exception {
        // system/ca holds the admin service's certificate, the SMG certificate the first DVA's
        String pems = data.resolve("gwadmin-service/system/ca") + ","
                + data.resolve("gwadmin-service/system/smgs/SMG SYSTEM DEFAULT/certificate");
        // With both PEM files pinned, dva1's certificate is among them and gets 200, while dva2
        // fails the handshake. Passing no list lets dva2 answer 200 as well.
        assertEquals(200, status(dva1, pems));
        assertThrows(SSLHandshakeException.class, () -> status(dva2, pems));
        assertEquals(200, status(dva2, ""));
    }

    /**
     * Builds the URL from the server's bound host string and port. Any handshake failure
     * propagates out of this helper to the caller.
     */
    static int status(HttpsServer server, String certList) throws Exception {
        HttpURLConnection huc = SSLUtils.getHttpConnection("https://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/images/logo.png", certList);
        return huc.getResponseCode();
    }
}
