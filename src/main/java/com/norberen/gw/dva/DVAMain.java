/*
 * Builds the DVA part of the web configuration and, separately, picks a certificate name for
 * verifying DVA TLS connections. process takes DVAs from option "d" or, failing that, from the
 * admin service, then renders dva.fm into the constructor's writer and upstream-dva.fm into
 * dvas.conf. The verification path queries each DVA the admin service lists, stores the DNS
 * subject alternative names of its certificates in sans, intersects them once into common, and
 * lets findCommon or the console prompts settle dvaDnsName and verifyDva before createEnvFile
 * writes them out. sans and common are filled lazily and kept for the object's life, so
 * containsSanName and displayAvailableDnsNames see nothing until findCommon or verifySanName has
 * run.
 */
package com.norberen.gw.dva;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norberen.gw.AdminService;
import com.norberen.gw.FMUtils;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.cli.CommandLine;

public class DVAMain {

	AdminService as;
	Writer out;

	/**
	 * Decides whether createEnvFile writes on or off; set by the yes/no prompt and cleared again
	 * when readDvaName rejects the name.
	 */
	private boolean verifyDva = false;
	/**
	 * DNS SANs per DVA, keyed by the DVA's address; a DVA whose connection failed has no key, so
	 * it does not narrow the intersection.
	 */
	private HashMap<String, Set<String>> sans = new HashMap<String, Set<String>>();
	/**
	 * Makes buildCommon run once: after the first call common is not recomputed, even if sans is
	 * filled later.
	 */
	private boolean isCommonBuilt = false;
	private HashSet<String> common = new HashSet<String>();
	/**
	 * Written as GWDVA_SSL_DNS; must be non-null whenever verifyDva is true, since createEnvFile
	 * writes its bytes without a check.
	 */
	private String dvaDnsName = null;
	
	public boolean isVerifyDva() {
		return verifyDva;
	}

	public void setVerifyDva(boolean verifyDva) {
		this.verifyDva = verifyDva;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Set<String>> getSans() {
		return sans;
	}

	public HashSet<String> getCommon() {
		return common;
	}
	
	public String getDvaDnsName() {
		return dvaDnsName;
	}

	public void setDvaDnsName(String dvaDnsName) {
		this.dvaDnsName = dvaDnsName;
	}

	public DVAMain(AdminService as, Writer out) {
		this.as = as;
		this.out = out;
	}
	
	
	/**
	 * Returns true and adopts a name only when at least one DNS name appears in every collected
	 * set; with several common names it takes whichever the set's iterator yields first. Example:
	 * sans {A: [a.x.com, web.x.com], B: [web.x.com]} gives common [web.x.com] and dvaDnsName
	 * web.x.com.
	 */
	public boolean findCommon() {
		buildSans();
		buildCommon();

		if (getCommon().isEmpty())
			return false;
		
		setDvaDnsName(getCommon().iterator().next());
		
		return true;
	}

	
	/**
	 * Any answer isYes accepts turns verification on; everything else, an empty line included,
	 * turns it off.
	 */
	public void readVerifyDVA() {
		System.out.print("\nWARNING: Unable to detect a common subject alternative name (SAN) in the SSL certificates of the DVAs. This check is now run by default. Verify that you have a valid certificate on at least one DVA with SSL enabled. With this step done, you can enable SSL certificate verification by providing a valid common SAN (DNS host name) via the prompts. Otherwise, it is recommended that you troubleshoot and fix TLS security for your DVAs. Failing SSL certificate verification or choosing to disable it with \"N\" (below) is NOT recommended due to potential vulnerabilities. \nDo you want to enable SSL certificate verification of the DVAs by specifying a common subject alternative name? (Y/N): ");
		final String value = System.console().readLine();
		verifyDva = isYes(value);
	}
	
	/**
	 * A name in the common set is kept at once. A name that matches some DVA's SAN exactly or as a
	 * suffix is kept only after a second yes, and all other cases clear the name and turn
	 * verification off. verifyDva is never turned on here, so it keeps its earlier value.
	 */
	public void readDvaName() {
		System.out.print("\nEnter the common subject alternative name for SSL certificate verification of one or more DVAs: ");
		dvaDnsName = System.console().readLine();
		if(verifySanName(dvaDnsName) != true) {
			if(containsSanName(dvaDnsName)) {
				System.err.print("\nWARNING: Only DVAs that have the subject alternative name '"+ dvaDnsName + "' in the DVA SSL certificate will be used. Do you still want to use this common name for SSL certificate verification? (Y/N): ");
				String ans = System.console().readLine();
				if(isYes(ans)) {
					return;
				}
			}			
			
			// verification of SANs name failed
			dvaDnsName = null;
			verifyDva = false;
			System.err.println("\nERROR: Invalid value for the common subject alternative name (SAN). SSL certificate verification of the DVAs will be disabled when users view documents using the document conversion feature. To enable SSL certificate verification of DVAs, ensure that you have SSL enabled on at least one DVA with a valid certificate; then, run the web-config utility again, enter the host name for that DVA as the common SAN when enabling SSL certificate verification, and restart the Web App. For information, see Configuring the DVA in the GroupWise Administration Guide: https://www.novell.com/documentation/groupwise18/gw18_guide_admin/data/adm_dva_config.html\nFailing SSL certificate verification is NOT recommended due to potential vulnerabilities.");
		}
	}

	/**
	 * Writes env.list into the directory of the given web config file, replacing any old one;
	 * write errors are printed, not thrown. The output is either GWDVA_SSL_VERIFY=off or
	 * GWDVA_SSL_VERIFY=on followed by a GWDVA_SSL_DNS line, each ending in a newline, encoded in
	 * the platform default charset.
	 */
	public void createEnvFile(final String webConfFile) throws Exception{
		FileOutputStream out = null;

		File fWeb = new File(webConfFile).getAbsoluteFile();
		final String fEnvFile = fWeb.getParent()+"/env.list";
		try {
			out = new FileOutputStream(fEnvFile);
			out.write("GWDVA_SSL_VERIFY=".getBytes());
			if(verifyDva) {
				out.write("on\n".getBytes());
				out.write("GWDVA_SSL_DNS=".getBytes());
				out.write(dvaDnsName.getBytes());
				out.write("\n".getBytes());
			}else
				out.write("off\n".getBytes());
			
		}catch(IOException e) {
			e.printStackTrace();
		}finally {			
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Opens an HTTPS connection to the DVA's status URL with Basic credentials from the admin
	 * service; connect completes the TLS handshake, which is what getServerCertificates needs, and
	 * no response is read. Every failure is reported and swallowed, so that DVA contributes no
	 * SANs.
	 */
	private void collectSansOfDVA(DVA dva) {
		try {
			String s = String.format("https://%s:%s/status", dva.ipAddress, String.valueOf(dva.ipPort));

			URL url = new URL(s);
			HttpsURLConnection huc = (HttpsURLConnection)url.openConnection();
			
			String userpassword = String.format("%s:%s", as.getUser(), as.getPassword());
			// Credentials are joined as user:password and Base64-encoded from the platform default
			// charset bytes, the form the Basic scheme expects.
			String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
            huc.setRequestProperty("Authorization", "Basic "+ encodedAuthorization);

			huc.setRequestProperty("Accept", "application/xml");
			// Only the connect phase has the 10 second limit; a timeout lands in the
			// SocketTimeoutException branch below.
			huc.setConnectTimeout(10_000);
			huc.connect();
			
			Certificate[] certs = huc.getServerCertificates();

			// Every certificate of the chain is scanned, so DNS names carried by intermediate or
			// root certificates are collected too.
			for (Certificate cert : certs) {
				if(cert instanceof X509Certificate != true)
					continue;
				
				X509Certificate x = (X509Certificate) cert;
				Collection<?> subjectAltNames = x.getSubjectAlternativeNames();

				if (subjectAltNames == null)
					continue;
				

				for (Object subjectAltName : subjectAltNames) {
					// Each entry is a list holding a type code and then the value, as
					// X509Certificate.getSubjectAlternativeNames returns it.
					List<?> entry = (List<?>) subjectAltName;

					if (entry == null || entry.size() < 2)
						continue;
					
					Integer altNameType = (Integer) entry.get(0);

					// only dNSName entries (type 2) are collected
					if (altNameType == null || altNameType != 2)
						continue;
					
					String altName = (String) entry.get(1);
					// Names are grouped by address, so two DVAs listed with the same address share
					// one set.
					sans.computeIfAbsent(dva.ipAddress, k -> new HashSet<>()).add(altName);
				}

			}

		} catch (ConnectException|SocketTimeoutException e) {
			System.err.println("\nERROR: Unable to communicate with the DVA " + dva.getName() + " [https://" + dva.getIpAddress() + ":" + dva.getIpPort() +"].");
			if(e != null && e.getMessage() != null && e.getMessage().length() > 0)
				System.err.println("Reason: " + e.getMessage());
			
			System.err.println("Resolve the above issue and run this tool again.");

		} catch (SSLException e) {
			System.err.println("\nERROR: TLS connection with the DVA " + dva.getName() + " [https://" + dva.getIpAddress() + ":" + dva.getIpPort() +"] failed.");
			if(e != null && e.getMessage() != null && e.getMessage().length() > 0)
				System.err.println("Reason: " + e.getMessage());
			
			System.err.println("Resolve the TLS configuration issue and run this tool again. For help, see Securing GroupWise Web with TLS Connections in the GroupWise Installation Guide: https://www.novell.com/documentation/groupwise18/gw18_guide_install/data/install_web_securing.html");
		}catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();			
		}

	}
	
	/**
	 * An empty sans leaves common empty, and a single DVA's set becomes common unchanged.
	 */
	private void buildCommon() {

		if (isCommonBuilt) {
			return;
		}
		isCommonBuilt = true;

		// deep copy of the SANs so that retainAll does not alter the original sets
		Gson gson = new Gson();
		String jsonString = gson.toJson(getSans());
		Type type = new TypeToken<HashMap<String, Set<String>>>() {

		}.getType();
		HashMap<String, Set<String>> sansCopy = gson.fromJson(jsonString, type);

		if (sansCopy.isEmpty())
			return;

		if (sansCopy.size() == 1) {
			common = (HashSet<String>) sansCopy.entrySet().iterator().next().getValue();
			return;
		}

		
		HashSet<String> intersection = new HashSet<String>();
		int pass = 0;

		// Intersect the SAN sets of all DVAs
        Set<Map.Entry<String, Set<String>>> entrySet = sansCopy.entrySet();
		Iterator<Map.Entry<String, Set<String>>> entryIterator = entrySet.iterator();
		while(entryIterator.hasNext()) {
			// The first set becomes the accumulator and each later one trims it with retainAll:
			// [a, b, c], [b, c] and [c, d] leave [c].
			if (pass == 0) {
				intersection = (HashSet<String>) entryIterator.next().getValue();
			} else {
				intersection.retainAll(entryIterator.next().getValue());
			}
			pass++;
		}

		common = intersection;
	}

	
	/**
	 * Fetches the admin service's DVA list and collects SANs only while sans is empty, so if every
	 * DVA failed the next call tries again. A fetch error is printed and leaves sans empty.
	 */
	private void buildSans() {
		if (getSans().isEmpty()) {
			try {
				DVAList dvaList = getDVAList();
				for (DVA dva : dvaList.dvas) {
					collectSansOfDVA(dva);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only for a non-blank name found in the common set, compared exactly and
	 * case-sensitively; sans and common are built first if needed.
	 */
	private boolean verifySanName(String name) {
		if (name == null || name.length() == 0 || name.trim().length() == 0)
			return false;

		buildSans();
		buildCommon();
		
		if (getCommon().contains(name))
			return true;
		
		return false;
	}
	
	/**
	 * Looser than verifySanName: true when any DVA's name equals the input ignoring case or ends
	 * with it, so x.com matches web.x.com. It reads sans as it stands and never builds it.
	 */
	private boolean containsSanName(String name) {
		if (name == null || name.length() == 0 || name.trim().length() == 0)
			return false;

		HashMap<String, Set<String>> sans = getSans();
		Set<String> names = null;

		if (sans.isEmpty())
			return false;

		Set<Map.Entry<String, Set<String>>> entrySet = sans.entrySet();
		Iterator<Map.Entry<String, Set<String>>> entryIterator = entrySet.iterator();
		
		while(entryIterator.hasNext()) {
			names = entryIterator.next().getValue();
			Iterator<String> iter = names.iterator();

			while(iter.hasNext()) {
				String val = iter.next();
				if (val.compareToIgnoreCase(name) == 0) {
					return true;
				} else if (val.toLowerCase().endsWith(name.toLowerCase()))
					return true;
			}
		}

		return false;
	}
	
	
	
	/**
	 * Requests the admin service's DVA list and unmarshals the XML into a DVAList; errors
	 * propagate to the caller.
	 */
	private DVAList getDVAList() throws Exception {

		InputStream is = as.sendRequest("/gwadmin-service/system/dvas");
		JAXBContext jaxbContext = JAXBContext.newInstance(DVAList.class);

		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		DVAList dvaList = (DVAList) jaxbUnmarshaller.unmarshal(is);

		return dvaList;
	}

	/**
	 * Both templates get the same model, with the DVA list under the key dvaList. The main output
	 * goes to the constructor's writer, which stays open for the caller; dvas.conf sits beside the
	 * "o" file and is closed here.
	 */
	private void writeConfig(DVAList dvaList, CommandLine cmd) throws Exception {

		Map<String, List<DVA>> root = new HashMap<String, List<DVA>>();
		root.put("dvaList", dvaList.dvas);

		Template temp = FMUtils.getConfig().getTemplate("dva.fm");
		temp.process(root, out);

		File f = new File(cmd.getOptionValue("o")).getAbsoluteFile();
		try (Writer upstreamOut = new OutputStreamWriter(new FileOutputStream(f.getParent() + "/dvas.conf"))) {
			temp = FMUtils.getConfig().getTemplate("upstream-dva.fm");
			temp.process(root, upstreamOut);
		}
	}

	/**
	 * Turns a comma-separated option into hand-built DVAs; null, blank or localhost in any case
	 * yields null, so process falls back to the admin service. StringTokenizer skips empty pieces:
	 * "dva1:9000,,dva2" gives dva1 on 9000 and dva2 on 8301, while "," gives an empty list, which
	 * process also treats as absent.
	 */
	private DVAList overrideDVA(String option) {
		DVAList list = null;

		if (option != null && option.trim().length() > 0 && option.equalsIgnoreCase("localhost") != true) {

			list = new DVAList();
			list.dvas = new ArrayList<DVA>();
			StringTokenizer st = new StringTokenizer(option, ",");

			if (st.hasMoreTokens()) {

				while (st.hasMoreTokens()) {
					DVA dva = parse(st.nextToken().trim());

					if (dva != null)
						list.dvas.add(dva);
				}
			}

		}

		return list;
	}

	/**
	 * Without a colon the whole text is the host on port 8301. With one, the first piece is the
	 * host, and the second is the port only when there are exactly two pieces: "h:9000" gives
	 * 9000, while "h:" and "a:b:c" give 8301, as does a port that is not a number.
	 */
	private DVA parse(String address) {
		if (address.indexOf(':') != -1) {
			StringTokenizer st = new StringTokenizer(address, ":");
			int count = st.countTokens();
			String host = st.nextToken().trim();
			String port = count == 2 ? st.nextToken().trim() : "8301";
			DVA dva = new DVA();
			dva.name = host;
			dva.id = host;
			// setIpAddress is used instead of the field so that hostname is derived as well.
			dva.setIpAddress(host);
			try {
				dva.ipPort = Integer.parseInt(port);
			} catch (Exception e) {
				dva.ipPort = 8301;
			}
			return dva;
		}

		DVA dva = new DVA();
		dva.name = address;
		dva.id = address;
		dva.setIpAddress(address);
		dva.ipPort = 8301;

		return dva;
	}

	/**
	 * The d option wins over the admin service only when it yields at least one DVA. Errors are
	 * printed, not thrown, so the caller carries on either way.
	 */
	public void process(CommandLine cmd) {

		try {
			DVAList dvaList = overrideDVA(cmd.getOptionValue("d"));

			if (dvaList == null || dvaList.dvas == null || dvaList.dvas.isEmpty())
				dvaList = getDVAList();

			if (dvaList != null && dvaList.dvas != null && dvaList.dvas.isEmpty() != true)
				writeConfig(dvaList, cmd);
			else
				System.err.println("ERROR: The DVAs list is empty.");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * value must not be null. Matches true, t, yes and y ignoring case, or exactly 1; a value with
	 * surrounding spaces does not match.
	 */
	private boolean isYes(String value) {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("yes")
				|| value.equalsIgnoreCase("y") || value.equals("1") == true)
			return true;
		else
			return false;
	}
	
	/**
	 * Counterpart for negative answers: off, no and false ignoring case, or exactly 0; n and f are
	 * not accepted.
	 */
	public boolean isOff(String value) {
		
		if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false") || value.equals("0") == true)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Lists each DVA's address with its names, one per tab-indented line; an empty sans, including
	 * one never built, prints the error instead.
	 */
	public void displayAvailableDnsNames() {
		if(getSans().isEmpty() != true) {
			System.out.println("\nList of available subject alternative names to choose from: ");
			Set<Map.Entry<String, Set<String>>> entrySet = getSans().entrySet();
			Iterator<Map.Entry<String, Set<String>>> entryIterator = entrySet.iterator();
			while(entryIterator.hasNext()) {
				Map.Entry<String, Set<String>> entry = entryIterator.next();
				String key = entry.getKey();
				Set<String> value = entry.getValue();
				System.out.println("DVA " + key + ":");
				Iterator<String> itr = value.iterator();
				
				while(itr.hasNext()) {
					System.out.println("\t" + itr.next());
				}
				System.out.println("");				
			}
		}else
			System.err.println("\nERROR: Unable to detect a DVA with valid TLS configuration.");

	}
}
