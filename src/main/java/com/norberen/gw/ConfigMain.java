/*
 * Command-line entry point that builds configuration files next to the file named by -o, reading
 * server settings through one AdminService. It requires the a, o, p and e options. With all four
 * it clears files from an earlier run, opens the output writer, asks for the password and
 * initialises SSL. It then runs the POA, DVA, CA certificate, custom login and SMG steps in that
 * order, sharing one AdminService and Writer. Missing options print usage; any exception is
 * printed and ends the run.
 */
package com.norberen.gw;

import com.norberen.gw.customlogin.CustomLoginMain;
import com.norberen.gw.dva.DVAMain;
import com.norberen.gw.poa.POAMain;
import com.norberen.gw.smg.SMGMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ConfigMain {

    public static void main(String[] args) {

        try {

            Options options = new Options();

            options.addOption("a", "admin", true, "Admin Service");

            options.addOption("o", "output", true, "Output File");

            options.addOption("p", "defaultPOA", true, "Default POA");
            
            options.addOption("d", "selectDVAs", true, "Select List of DVAs");
            options.addOption("e", "enableDVASSlCheck", true, "Enable DVA SSL Check");

            CommandLineParser parser = new DefaultParser();
            CommandLine cmd = null;
            try {
                cmd = parser.parse( options, args );
            } catch (ParseException pe) {
                // A malformed command line ends the program silently, without the usage text.
                return;
            }

            // The d option is not required here; the steps can only read it through cmd.
            if (cmd.hasOption('a') && cmd.hasOption('o') && cmd.hasOption('p') && cmd.hasOption('e')) {
                // Cleanup runs before the writer opens; the -o file itself is not in its list.
                initOutputFiles(cmd.getOptionValue("o"));
                Writer out = new OutputStreamWriter(new FileOutputStream(cmd.getOptionValue("o")));
    
                AdminService as = new AdminService(cmd.getOptionValue("a"));
                // The password is read before any step because every request sends it in the
                // Authorization header.
                as.readPassword();
                as.initSSL();
    
                POAMain poam = new POAMain(as, out);
                poam.process(cmd);
                
                DVAMain dvam = new DVAMain(as, out);
                dvam.process(cmd);
                // DVA verification is off when the e value is judged off. Otherwise it is on if
                // findCommon succeeds; failing that, the user is asked, and a yes with no DVA name
                // read turns it back off.
                if(dvam.isOff(cmd.getOptionValue("e"))) {
                    dvam.setVerifyDva(false);
                }else if(dvam.findCommon()) {
                    dvam.setVerifyDva(true);
                }else {
                    dvam.readVerifyDVA();
                    if(dvam.isVerifyDva()) {
                        dvam.displayAvailableDnsNames();
                        dvam.readDvaName();
                        if( dvam.getDvaDnsName() == null) {
                            dvam.setVerifyDva(false);
                        }
                    }
                }
                // The env file is written only after the verification choice above is settled.
                dvam.createEnvFile(cmd.getOptionValue("o"));
                // The empty type makes downloadCACrt save the body as ca.crt beside the output
                // file.
                as.downloadCACrt("/gwadmin-service/system/ca", "", cmd.getOptionValue("o"));

                CustomLoginMain customLoginMain = new CustomLoginMain(as, out);
                customLoginMain.process(cmd);

                SMGMain smgm = new SMGMain(as, out);
                smgm.process(cmd);
            }else {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( " ", options );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initOutputFiles(String webConfFile) {
        // The absolute form gives a bare name such as web.conf a parent directory; without it
        // getParent would be null and every path would start with null/.
        File fWeb = new File(webConfFile).getAbsoluteFile();

        File fPOA = new File(fWeb.getParent() + "/poas.conf");
        if (fPOA.exists()) {
            fPOA.delete();
        }

        File fDVA = new File(fWeb.getParent() + "/dvas.conf");
        if (fDVA.exists()) {
            fDVA.delete();
        }

        File fCACrt = new File(fWeb.getParent() + "/ca.crt");
        if (fCACrt.exists()) {
            fCACrt.delete();
        }

        File fEnvFile = new File(fWeb.getParent() + "/env.list");
        if (fEnvFile.exists()) {
            fEnvFile.delete();
        }

        File fCustomLoginFile = new File(fWeb.getParent() + "/customlogin");
        if (fCustomLoginFile.exists()) {
            // File.delete removes only empty directories, so the files inside are deleted first;
            // only one level is emptied, so a nested subdirectory keeps the folder in place.
            File[] contents = fCustomLoginFile.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    f.delete();
                }
            }
            fCustomLoginFile.delete();
        }

        File fSMGFile = new File(fWeb.getParent() + "/smg");
        if (fSMGFile.exists()) {
            File[] contents = fSMGFile.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    f.delete();
                }
            }
            fSMGFile.delete();
        }

        File fSMGCACrt = new File(fWeb.getParent() + "/smgca.crt");
        if (fSMGCACrt.exists()) {
            fSMGCACrt.delete();
        }

        File fSMG = new File(fWeb.getParent() + "/smg.conf");
        if (fSMG.exists()) {
            fSMG.delete();
        }
    }
}
