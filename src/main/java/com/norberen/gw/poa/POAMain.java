package com.norberen.gw.poa;

import com.norberen.gw.AdminService;
import com.norberen.gw.FMUtils;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.cli.CommandLine;

/**
 * generate configuration for POAs
 * 
 *
 */

public class POAMain {
	AdminService as;
	Writer out;

	public POAMain(AdminService as, Writer out) {
		this.as = as;
		this.out = out;
	}

	/**
	 * Fetches the POA list from the admin service and unmarshals the XML reply.
	 */
	private POAList getPOAList() throws Exception {
		InputStream is = as.sendRequest( "/gwadmin-service/list/POA" );
		JAXBContext jaxbContext = JAXBContext.newInstance(POAList.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		POAList poaList = (POAList) jaxbUnmarshaller.unmarshal(is);

		return poaList;
	}
	
	/**
	 * generate configuration for POAs
	 * 
	 * @param poaList
	 * @param cmd
	 * @throws Exception
	 */
	private void writeConfig(POAList poaList,CommandLine cmd) throws Exception {

		Map<String,List<POA>> root = new HashMap<String,List<POA>>();
		// Both templates see the list under the key poaList, including the default POA appended by
		// process.
		root.put("poaList", poaList.poas);
		Template temp = FMUtils.getConfig().getTemplate("poa.fm");
		temp.process(root, out);
		
		
		// poas.conf is written next to the file named by option o, not to out.
		File f = new File(cmd.getOptionValue("o")).getAbsoluteFile();
		try (Writer upstreamOut = new OutputStreamWriter(new FileOutputStream(f.getParent()+"/poas.conf"))) {
			temp = FMUtils.getConfig().getTemplate("upstream-poa.fm");
			temp.process(root, upstreamOut);
		}
		
	}

	public void process(CommandLine cmd) throws Exception {
		POAList poaList = getPOAList(); 
		
		
		// The default POA joins the listed POAs. A reply with no POA leaves poas null, which the
		// emptiness check reports.
		POA defaultPOA = getDefaultPOA(poaList,cmd.getOptionValue("p"));
		if ( defaultPOA != null && poaList.poas != null ) {
			poaList.poas.add(defaultPOA);
		}
		
		if ( poaList == null || poaList.poas == null || poaList.poas.isEmpty()  ) {
            System.err.println( "ERROR: The POAs list is empty.");
          
        } else {
        	 writeConfig(poaList,cmd); 
        }

	}

	/**
	 * create a default poa using the address passed on the command line
	 * 
	 * @param defaultPOA from commandline
	 * @param poaList list of all poas from service
	 * @return
	 */
	private POA getDefaultPOA(POAList poaList,String defaultPOA) {
		// The port is looked up first, so a listed POA at the same address lends its port to the
		// default.
		int soapPort=getSOAPPort(poaList,defaultPOA);
		
		POA poa = new POA();
		// The id "default" makes base64 encode the id instead of ip:port.
		poa.id="default";
		poa.name="POA";
		poa.setIpAddress(defaultPOA);
		poa.soapPort=soapPort;
		poa.soapUsesSsl=true;
		return poa;
		
	}
	
	/**
	 * get the SOAP port of the POA matching the commandline address, 7191 otherwise
	 * @param poaList
	 * @param defaultPOA
	 * @return
	 */
	private int getSOAPPort(POAList poaList,String defaultPOA) {
		// A blank address or an empty list falls back to port 7191.
		if ( defaultPOA == null || defaultPOA.trim().length() <= 0 || poaList == null || 
				poaList.poas == null || poaList.poas.size () <= 0)
			return 7191;
		for ( POA p: poaList.poas ) {
			if ( p == null ) 
				continue;

			// The match compares the trimmed address, ignoring case. The first match wins.
			if ( defaultPOA.trim().equalsIgnoreCase( p.ipAddress) ) {
				return p.soapPort;
			}
		}
		return 7191;
	}

}
