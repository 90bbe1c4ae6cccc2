/*
 * Checks the rules the jobs depend on and their failure paths. These include AdminService's
 * parsing of its user@host:port string, the defaults the POA and DVA jobs choose, the words that
 * switch DVA verification off, and the search for a shared DVA name. Also covered are
 * TrustManagerImpl's hostname matching and verification, and how the custom-login and SMG jobs
 * react to broken or empty served data. Tests use the servers inherited from StandIn and edit
 * served files with write() before running a job. reach() starts one extra server with a chosen
 * keystore to probe the certificate checks.
 */
package com.norberen.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.gw.customlogin.CustomLoginMain;
import com.norberen.gw.dva.DVAMain;
import com.norberen.gw.poa.POAMain;
import com.norberen.gw.smg.SMGMain;
import com.norberen.gw.ssl.SSLUtils;
import com.norberen.gw.ssl.TrustManagerImpl;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends StandIn {

    @Test
    void adminServiceStringFillsMissingParts() {
        AdminService full = new AdminService("bob@gwhost:9711");
        assertEquals("bob gwhost 9711", full.getUser() + " " + full.getHost() + " " + full.getPort());
        // Without @, the user falls back to admin and the host to localhost, while the port after
        // the colon is kept.
        AdminService noUser = new AdminService("gwhost:9711");
        assertEquals("admin localhost 9711", noUser.getUser() + " " + noUser.getHost() + " " + noUser.getPort());
        // Here the user keeps its colon, and with no port given the host falls back to localhost
        // and the port to 9710.
        AdminService badPort = new AdminService("a:b@gwhost");
        assertEquals("a:b localhost 9710", badPort.getUser() + " " + badPort.getHost() + " " + badPort.getPort());
    }

    @Test
    void defaultPoaNotListedGets7191() throws Exception {
        new POAMain(as, out).process(cmd("-p", "127.0.0.9"));
        assertTrue(output("poas.conf").contains("upstream poa2 {\n    server "
                + host("127.0.0.9") + ":7191;"));
    }

    @Test
    void dvaListOptionDefaultsTo8301() throws Exception {
        // The -d list is split on commas with the spaces trimmed and its order kept as dva0 to
        // dva2. An entry with no port, or one whose port part does not parse as in
        // localhost:8302:x, gets 8301.
        new DVAMain(as, out).process(cmd("-d", "127.0.0.3, 127.0.0.4:8302,localhost:8302:x"));
        assertEquals("upstream dva0 {\n    server " + host("127.0.0.3") + ":8301;\n}\n"
                + "upstream dva1 {\n    server " + host("127.0.0.4") + ":8302;\n}\n"
                + "upstream dva2 {\n    server localhost:8301;\n}\n", output("dvas.conf"));
    }

    @Test
    void noSharedDvaNameIsNoCommonName() throws Exception {
        // the admin service's certificate holds only localhost, the second DVA's its own names
        write("system/dvas", "<list><object><ipAddress>localhost</ipAddress><ipPort>"
                + admin.getAddress().getPort() + "</ipPort></object><object><ipAddress>127.0.0.2</ipAddress>"
                + "<ipPort>" + dva2.getAddress().getPort() + "</ipPort></object></list>");
        // The served DVA list now points at the admin server and dva2, whose certificates share no
        // name. findCommon therefore fails, yet getSans still holds two entries.
        DVAMain dvam = new DVAMain(as, out);
        assertFalse(dvam.findCommon());
        assertEquals(2, dvam.getSans().size());
    }

    @Test
    void offValues() {
        DVAMain dvam = new DVAMain(as, out);
        // NO shows that the off words match regardless of case. Any other word, even an unknown
        // one such as maybe, counts as on.
        for (String off : new String[] {"off", "NO", "false", "0"}) assertTrue(dvam.isOff(off), off);
        for (String on : new String[] {"on", "yes", "maybe"}) assertFalse(dvam.isOff(on), on);
    }

    @Test
    void wildcardOnlyInTheLeftmostLabelOfThreeOrMore() {
        // Names compare regardless of case. A leading asterisk stands for exactly one label and
        // only in a pattern of three or more labels, so *.com matches nothing and
        // a.mail.example.com misses *.example.com.
        assertTrue(TrustManagerImpl.matchHostname("Mail.Example.com", "mail.example.com"));
        assertTrue(TrustManagerImpl.matchHostname("mail.example.com", "*.example.com"));
        assertFalse(TrustManagerImpl.matchHostname("a.mail.example.com", "*.example.com"));
        assertFalse(TrustManagerImpl.matchHostname("example.com", "*.com"));
        assertFalse(TrustManagerImpl.matchHostname("mail.example.org", "*.example.com"));
    }

    /**
     * Starts one extra server with the given keystore, the same data and no credentials, then
     * requests the POA list under the given host name. The server is stopped even when the request
     * throws.
     */
    void reach(String host, String keystore) throws Exception {
        HttpsServer server = server("127.0.0.1:0", keystore, data, null);
        try {
            new AdminService("admin@" + host + ":" + server.getAddress().getPort())
                    .sendRequest("/gwadmin-service/list/POA").close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void adminServiceCertificateMustHoldTheNameAndBeValid() throws Exception {
        // not held by the JDK's check, but localhost resolves to the certificate's IP address
        reach("localhost", "dva1");
        // the second DVA's certificate holds 127.0.0.2 only
        assertThrows(IOException.class, () -> reach("127.0.0.1", "dva2"));
        // An expired certificate fails during the handshake itself, whereas a missing name only
        // has to surface as some IOException.
        assertThrows(SSLHandshakeException.class, () -> reach("localhost", "expired"));

        // a DNS name is found among the certificate's DNS subject alternative names
        try (SSLSocket socket = (SSLSocket) SSLUtils.getSSLContext("").getSocketFactory().createSocket("127.0.0.1",
                dva1.getAddress().getPort())) {
            // verifyHostname accepts a DNS name that dva1's certificate lists and throws
            // SSLPeerUnverifiedException for one it lacks.
            TrustManagerImpl.verifyHostname("dva.example.test", socket.getSession());
            assertThrows(SSLPeerUnverifiedException.class,
                    () -> TrustManagerImpl.verifyHostname("other.example.test", socket.getSession()));
        }
    }

    @Test
    void failedImageDownloadStillWritesTheJson() throws Exception {
        // Every logo URL now points at port 1, where nothing listens. The failure is printed to
        // System.out and the JSON is still written with its background entry.
        write("gwwebservers", read("gwwebservers").replaceAll("https://127.0.0.1:\\d+/images/logo",
                "https://127.0.0.1:1/logo"));
        String printed = printed(true, () -> new CustomLoginMain(as, out).process(cmd()));
        assertTrue(printed.contains("Unable to download the custom login logo image"), printed);
        assertTrue(output("customlogin/customlogin.json").contains("\"customBackground\":\"background.png\""));
    }

    @Test
    void incompleteSmgIsReported() throws Exception {
        // Removing the appKey element makes the job report the enabled SMG as misconfigured on
        // System.err.
        write("system/smgs/index.xml", read("system/smgs/index.xml").replace("<appKey>k1</appKey>", ""));
        String printed = printed(false, () -> new SMGMain(as, out).process(cmd()));
        assertTrue(printed.contains("SMG is enabled, but the configuration is incorrect"), printed);
    }

    @Test
    void emptySmgListGivesThePlaceholder() throws Exception {
        // An empty SMG list gives a placeholder upstream at localhost:443, a JSON object with no
        // members, and no smgca.crt.
        write("system/smgs/index.xml", "<list/>");
        new SMGMain(as, out).process(cmd());
        assertTrue(output("smg.conf").contains("server localhost:443;"));
        assertEquals("{\r\n}\r\n", output("smg/smg.json"));
        assertFalse(Files.exists(outFile.resolveSibling("smgca.crt")));
    }
}
