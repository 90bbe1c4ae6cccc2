/*
 * Fetches the SMG list from the admin service. It downloads the default SMG's CA certificate when
 * the service reports one, warns about incomplete settings, and then writes configuration whether
 * or not the list is empty. Template output goes to the shared writer out. Beside the -o file it
 * writes smg.conf, appends lines to env.list and writes smg/smg.json. Only the first SMG feeds
 * env.list and smg.json.
 */
package com.norberen.gw.smg;

import com.norberen.gw.AdminService;
import com.norberen.gw.FMUtils;

import freemarker.template.Template;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.cli.CommandLine;

/**
 * generate configuration for SMGs
 * 
 *
 */

public class SMGMain {
	AdminService as;
	Writer out;

	public SMGMain(AdminService as, Writer out) {
		this.as = as;
		this.out = out;
	}

	private SMGList getSMGList() throws Exception {
		InputStream is = as.sendRequest( "/gwadmin-service/system/smgs" );
		JAXBContext jaxbContext = JAXBContext.newInstance(SMGList.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		SMGList smgList = (SMGList) jaxbUnmarshaller.unmarshal(is);

		return smgList;
	}

	private SMGSSLCertificateStatus getSmgSSLCertificateStatus() throws Exception {
		// The path names the system default SMG, with its spaces escaped as %20.
		InputStream is = as.sendRequest( "/gwadmin-service/system/smgs/SMG%20SYSTEM%20DEFAULT" );
		JAXBContext jaxbContext = JAXBContext.newInstance(SMGSSLCertificateStatus.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		SMGSSLCertificateStatus certificateStatus = (SMGSSLCertificateStatus) jaxbUnmarshaller.unmarshal(is);

		return certificateStatus;
	}

	
	
	/**
	 * The o option must be present: each writer builds a File from its value, and a null value
	 * throws NullPointerException.
	 */
	public void process(CommandLine cmd) throws Exception {
		SMGList smgList = getSMGList(); 
		
		
		if ( smgList == null || smgList.smgs == null || smgList.smgs.isEmpty()  ) {
			System.err.println( "INFO: SMGList is empty.");
			
	    } else {
			 
			SMGSSLCertificateStatus certificateStatus = getSmgSSLCertificateStatus();
			// The download is attempted only when the reply reports a stored certificate.
			// Otherwise a message is printed and processing continues.
			if ( certificateStatus.isHasSslCertificateBin() ) {
				as.downloadCACrt("/gwadmin-service/system/smgs/SMG%20SYSTEM%20DEFAULT/certificate", "SMG", cmd.getOptionValue("o"));
			}
			else {
				System.err.println("INFO: The SMG certificate cannot be downloaded. Please check your SMG configuration in GroupWise Administration. Disregard if you are using  SMG_SSL_VERIFY=off or SMG is disabled in the Docker run command.");
			}
			
			// Only the first SMG is checked. An enabled SMG with no address, no app key or port 0
			// is reported, but configuration is still written.
			if (smgList.smgs.get(0).smgEnabled &&
					(smgList.smgs.get(0).ipAddress == null 
					|| smgList.smgs.get(0).ipPort == 0
					|| smgList.smgs.get(0).appKey == null)) {
			
				System.err.println( "ERROR: SMG is enabled, but the configuration is incorrect. Please check your SMG settings in GroupWise Administration.");
				
			}
			
			 
		 }
		// This runs even for an empty list, so the placeholder upstream and the JSON file are
		// still produced.
		writeConfig(smgList,cmd); 
	}

	/**
	 * generate configuration for SMGs
	 * 
	 * @param smgListOrig
	 * @param cmd
	 * @throws Exception
	 */
	private void writeConfig(SMGList smgListOrig,CommandLine cmd) throws Exception {

		// A null list, or a null smgs, is replaced with an empty one so the writers below get a
		// non-null list. When the caller's list exists, its smgs field is assigned in place.
		SMGList smgList= smgListOrig==null?new SMGList():smgListOrig;
		smgList.smgs= smgList.smgs==null?new ArrayList<SMG>():smgList.smgs;
		
		writeConfigConf(smgList, cmd);
		writeConfigEnvList(smgList, cmd);
		writeConfigJson(smgList, cmd);

	}
	
	
	private void writeConfigConf(SMGList smgList, CommandLine cmd) throws Exception {
		Map<String,List<SMG>> root = new HashMap<String,List<SMG>>();
		if ( smgList == null || smgList.smgs == null || smgList.smgs.isEmpty()  ) { 
			// With no SMGs the templates still get one entry: localhost on port 443, with the
			// remaining strings null and the flags false.
			SMG defaultSmg = new SMG();
			defaultSmg.setIpAddress("localhost");
			defaultSmg.setIpPort(443);
	        root.put("smgList", Collections.singletonList( defaultSmg ));
		} else {
			root.put("smgList", smgList.smgs);
		}
		
		
		Template temp = FMUtils.getConfig().getTemplate("smg.fm");
		// The shared writer is neither flushed nor closed here.
		temp.process(root, out);
		
		
		File f = new File(cmd.getOptionValue("o")).getAbsoluteFile();
		// Each run overwrites smg.conf in the -o file's directory, and try-with-resources closes
		// it.
		try (Writer upstreamOut = new OutputStreamWriter(new FileOutputStream(f.getParent()+"/smg.conf"))) {
			temp = FMUtils.getConfig().getTemplate("upstream-smg.fm");
			temp.process(root, upstreamOut);
		}
	}

	
	private void writeConfigEnvList(SMGList smgList, CommandLine cmd) throws Exception {
		SMG smg = null;    
		
		if ( smgList == null || smgList.smgs == null || smgList.smgs.isEmpty()  ) {
			smg = null;
		} else {
			smg = smgList.smgs.get(0);   
		}
	
		
		String webConfFile = cmd.getOptionValue("o");
		FileOutputStream out = null;
	
		File fWeb = new File( webConfFile ).getAbsoluteFile() ;
		String fEnvFile =  fWeb.getParent()+"/env.list" ;
		
		
		try {
			// Append mode means each run adds lines again. With no SMG the file is still created
			// but nothing is written.
			out = new FileOutputStream( fEnvFile , /*append*/true) ;
			if (smg != null ) {
				if ( smg != null && smg.getIpAddress() != null ) {
					out.write( "SMG_SSL_HOSTNAME=".getBytes() ) ;
					out.write(  smg.getIpAddress().getBytes() ) ;
					out.write( "\n".getBytes() ) ;
				}
				
				if ( smg != null && smg.getAppKey() != null ) {
					out.write( "SMG_BASE_URL=".getBytes() ) ;
					// Only a path and query are written, e.g. app key abc gives
					// api/1/mimescan.xml?appkey=abc; no scheme or host is included.
					String baseUrl = "api/1/mimescan.xml?appkey=" + smg.getAppKey();
					out.write( baseUrl.getBytes() ) ;
					out.write( "\n".getBytes() ) ;
				}
			}
        }
        catch (IOException e) {
            // I/O failures are printed, not rethrown, so writeConfig goes on to the JSON file.
            e.printStackTrace();
        }
		finally {
             if (out != null) {
                try {
                     out.close() ;
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
		}
	}
	
	
	private void writeConfigJson( SMGList smgList, CommandLine cmd ) throws Exception {
		SMG smg = null;    
		
		if ( smgList == null || smgList.smgs == null || smgList.smgs.isEmpty()  ) {
			smg = null;
		} else {
			smg = smgList.smgs.get(0);   
		}
		
		
		Writer out = null;
		File f = new File(cmd.getOptionValue("o")).getAbsoluteFile();
		String path = f.getParent()+"/smg";
		
		File dirSMG = new File(path);
		
		// Creates the smg directory, with any missing parents, before smg.json is opened beneath
		// it.
		if(!dirSMG.exists()){
		    dirSMG.mkdirs();    
		}
		
		try {
			 // The file is overwritten on each run and encoded as UTF-8.
			 out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path+"/smg.json"),StandardCharsets.UTF_8));
			 
			 // The JSON is built by hand. With no SMG the file holds only an empty object.
			 out.append("{\r\n");
			 
			 if ( smg != null ) {
				 	String ipAddress = ( smg.getIpAddress() != null && !smg.getIpAddress().isEmpty() ) ? smg.getIpAddress():"";
				 	String smgApi = smg.isSslEnabled() ? "https://":"http://" ;
				 	smgApi = smgApi + ipAddress;
				 	smgApi = smgApi + ":" + smg.getIpPort() + "/api/1/mimescan.xml?appkey=" ;
				 	
				 	
				 	out.append("\"enabled\":"); 	out.append( smg.isEnabled() + ",");out.append("\n");
				 	out.append("\"smgApi\":"); 	out.append( "\"" + ( ipAddress  != null ? smgApi : "" ) + "\","); out.append("\n");
				 	
				 	String name = ( smg.getName() != null && !smg.getName().isEmpty() )  ? smg.getName():"";

				 	out.append("\"name\":"); 	out.append( "\"" + name + "\","); out.append("\n");
				 	
				 	String id = ( smg.getId() != null && !smg.getId().isEmpty() ) ? smg.getId():"";
				 	
				 	out.append("\"id\":"); 	out.append("\"" + id +"\","); out.append("\n");
				 	
					out.append("\"ipAddress\":"); out.append("\"" + ipAddress + "\","); out.append("\n");

					// The port and the flags are written unquoted. processWithoutAccess is written
					// last with no trailing comma, so the object closes correctly.
					out.append("\"ipPort\":"); out.append( "" + smg.getIpPort() ); out.append(",\n");
					
					out.append("\"processWithoutAccess\":"); out.append( "" + smg.getProcessWithoutAccess() );  out.append("\n");
			}
			 
			out.append("}\r\n");
        }
        catch (IOException e) {
            // Write errors are printed and swallowed, and the finally block still closes the
            // writer.
            e.printStackTrace();
        }
		finally {
             if (out != null) {
                try {
                     out.close() ;
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
		}

	}

}
