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

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the tool, through its own classes against the stand-in. */
class JobsTest {

    @TempDir
    Path tmp;
    StandIn standIn;
    AdminService as;
    Writer out;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn(tmp);
        as = standIn.adminService();
        out = new FileWriter(standIn.outFile.toFile());
    }

    @AfterEach
    void stop() throws Exception {
        out.close();
        standIn.close();
    }

    static String host(String ip) throws Exception {
        return InetAddress.getByName(ip).getHostName();
    }

    @Test
    void usageIsPrintedAndNothingWrittenWhenAnOptionIsMissing() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("usage"));
        String printed = StandIn.printed(true, () -> ConfigMain.main(
                new String[] {"-a", "admin@localhost:9710", "-o", dir + "/gw.conf", "-p", "127.0.0.1"}));
        assertTrue(printed.contains("-e,--enableDVASSlCheck <arg>"), printed);
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void connectsWithBasicAuth() throws Exception {
        assertEquals(standIn.read("list/POA"), new String(as.sendRequest("/gwadmin-service/list/POA").readAllBytes()));
        as.setPassword("wrong");
        IOException e = assertThrows(IOException.class, () -> as.sendRequest("/gwadmin-service/list/POA"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void oldOutputsAreClearedBeforeThePasswordPrompt() throws Exception {
        Path dir = standIn.outFile.getParent();
        String[] old = {"poas.conf", "dvas.conf", "ca.crt", "env.list", "customlogin/logo.png", "smg/smg.json",
                "smgca.crt", "smg.conf"};
        for (String f : old) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.writeString(dir.resolve(f), "old");
        }
        StandIn.printed(false, () -> ConfigMain.main(new String[] {"-a", "admin@localhost:1", "-o",
                standIn.outFile.toString(), "-p", "127.0.0.1", "-e", "off"}));
        assertArrayEquals(new String[] {"gw.conf"}, dir.toFile().list());
    }

    @Test
    void poaConfigNamesEveryPoaAndTheDefault() throws Exception {
        new POAMain(as, out).process(standIn.cmd("-p", "127.0.0.1"));
        String conf = Files.readString(standIn.outFile);
        assertTrue(conf.contains("\"MTI3LjAuMC4xOjcxOTU=\" https://poa0;"), conf);
        assertTrue(conf.contains("\"MTI3LjAuMC4yOjcxOTY=\" http://poa1;"), conf);
        assertTrue(conf.contains("\"ZGVmYXVsdA==\" https://poa2;"), conf);
        String upstreams = standIn.output("poas.conf");
        assertTrue(upstreams.contains("upstream poa1 {\n    server " + host("127.0.0.2") + ":7196;"), upstreams);
        // the default POA takes the SOAP port of the listed POA at its address
        assertTrue(upstreams.contains("upstream poa2 {\n    server " + host("127.0.0.1") + ":7195;"), upstreams);
    }

    @Test
    void dvaConfigComesFromTheAdminService() throws Exception {
        new DVAMain(as, out).process(standIn.cmd());
        int port2 = standIn.dva2.getAddress().getPort();
        assertTrue(Files.readString(standIn.outFile).contains("\"127.0.0.2:" + port2 + "\" https://dva1;"));
        assertTrue(standIn.output("dvas.conf").contains("server " + host("127.0.0.2") + ":" + port2 + ";"));
    }

    @Test
    void dvaVerificationUsesTheSharedNameOrIsOff() throws Exception {
        DVAMain dvam = new DVAMain(as, out);
        assertTrue(dvam.findCommon());
        dvam.setVerifyDva(true);
        dvam.createEnvFile(standIn.outFile.toString());
        assertEquals("GWDVA_SSL_VERIFY=on\nGWDVA_SSL_DNS=dva.example.test\n", standIn.output("env.list"));

        assertTrue(dvam.isOff("off"));
        dvam.setVerifyDva(false);
        dvam.createEnvFile(standIn.outFile.toString());
        assertEquals("GWDVA_SSL_VERIFY=off\n", standIn.output("env.list"));
    }

    @Test
    void caCertificateIsWrittenAsServed() throws Exception {
        as.downloadCACrt("/gwadmin-service/system/ca", "", standIn.outFile.toString());
        assertEquals(standIn.read("system/ca"), standIn.output("ca.crt"));
    }

    @Test
    void customLoginDownloadsBothImages() throws Exception {
        new CustomLoginMain(as, out).process(standIn.cmd());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/dva/images/logo.png")),
                Files.readAllBytes(standIn.outFile.resolveSibling("customlogin/logo.png")));
        assertTrue(Files.exists(standIn.outFile.resolveSibling("customlogin/background.png")));
        assertEquals("{\r\n\"customTitle\":\"Mail\",\r\n\"customLogo\":\"logo.png\",\r\n"
                + "\"customBackground\":\"background.png\"\r\n}\r\n", standIn.output("customlogin/customlogin.json"));
    }

    @Test
    void smgConfigCertificateEnvAndJson() throws Exception {
        new SMGMain(as, out).process(standIn.cmd());
        assertTrue(Files.readString(standIn.outFile).contains("\"127.0.0.1:8443\" https://smg0;"));
        assertTrue(standIn.output("smg.conf").contains("server 127.0.0.1:8443;"));
        assertEquals(standIn.read("system/smgs/SMG SYSTEM DEFAULT/certificate"), standIn.output("smgca.crt"));
        assertEquals("SMG_SSL_HOSTNAME=127.0.0.1\nSMG_BASE_URL=api/1/mimescan.xml?appkey=k1\n",
                standIn.output("env.list"));
        assertTrue(standIn.output("smg/smg.json").contains("\"smgApi\":\"https://127.0.0.1:8443/api/1/mimescan.xml?appkey=\","));
    }

    @Test
    void pinnedConnectionTrustsOnlyTheListedCertificates() throws Exception {
        // system/ca holds the admin service's certificate, the SMG certificate the first DVA's
        String pems = standIn.data.resolve("gwadmin-service/system/ca") + ","
                + standIn.data.resolve("gwadmin-service/system/smgs/SMG SYSTEM DEFAULT/certificate");
        assertEquals(200, status(standIn.dva1, pems));
        assertThrows(SSLHandshakeException.class, () -> status(standIn.dva2, pems));
        assertEquals(200, status(standIn.dva2, ""));
    }

    static int status(HttpsServer server, String certList) throws Exception {
        HttpURLConnection huc = SSLUtils.getHttpConnection("https://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/images/logo.png", certList);
        return huc.getResponseCode();
    }
}
