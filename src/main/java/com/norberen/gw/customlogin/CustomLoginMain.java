/*
 * Fetches the login customization list from the admin service and takes its first entry. It
 * downloads that entry's logo and background images into a customlogin directory beside the file
 * named by option "o", then writes customlogin.json there naming the saved files. process drives
 * the flow: getCustomLoginList unmarshals the XML response, then createCustomLoginFiles does the
 * downloads and the JSON. A failed download is reported on the console and does not stop the JSON
 * from being written.
 */
package com.norberen.gw.customlogin;

import com.google.gson.GsonBuilder;
import com.norberen.gw.AdminService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.cli.CommandLine;

public class CustomLoginMain {

	AdminService as;
	Writer out;

	public CustomLoginMain(AdminService as, Writer out) {
		this.as = as;
		this.out = out;
	}

	/**
	 * Requests the gwwebservers resource and unmarshals the XML stream into a CustomLoginList; any
	 * failure from the request or from JAXB propagates to process.
	 */
	private CustomLoginList getCustomLoginList() throws Exception {

		InputStream is = as.sendRequest("/gwadmin-service/gwwebservers");
		JAXBContext jaxbContext = JAXBContext.newInstance(CustomLoginList.class);

		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		CustomLoginList cloginList = (CustomLoginList) jaxbUnmarshaller.unmarshal(is);

		return cloginList;
	}

	/**
	 * Saves both images first and then writes the JSON, which runs even when a download failed and
	 * uses whichever file name was found. The local out hides the field of the same name.
	 */
	private void createCustomLoginFiles(CustomLogin clogin, CommandLine cmd) throws Exception {

		Writer out = null;
		// Option "o" must be set, and only its parent directory is used: for /opt/gw/webacc.conf
		// the files land in /opt/gw/customlogin. getAbsoluteFile resolves a bare file name against
		// the working directory, so getParent is not null for it.
		File f = new File(cmd.getOptionValue("o")).getAbsoluteFile();
		String logoFileName = null;
		String backgroundFileName = null;
		String path = f.getParent() + "/customlogin";

		File dirCustomLogin = new File(path);
		if (!dirCustomLogin.exists())
			dirCustomLogin.mkdirs();
		
		// Both a null and an empty URL skip the download, leaving logoFileName null so the JSON
		// gets an empty logo.
		if(clogin.customLogoUrl != null && clogin.customLogoUrl.length() > 0) {
			try {
				URL logoUrl = new URL(clogin.customLogoUrl);
				String logoFile = logoUrl.getFile();
				int strPos = logoFile.lastIndexOf('/');
				logoFileName = logoFile.substring(strPos + 1);
	
				URLConnection c = logoUrl.openConnection();
				// Only the logo request sets a User-Agent header; the background download below
				// opens its stream with default headers.
				c.setRequestProperty("User-Agent", "GWWebConfigUtilityDockerContainer");
				try (ReadableByteChannel rbc = Channels.newChannel(c.getInputStream());
						FileOutputStream fos = new FileOutputStream(path + "/" + logoFileName)) {
					// Long.MAX_VALUE is only an upper bound, so the whole response body is copied,
					// replacing any existing file of that name.
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				}
			}catch (IOException e) {
				System.out.println("\nERROR: Unable to download the custom login logo image.");
				if (e != null && e.getMessage() != null && e.getMessage().length() > 0)
					System.err.println("Reason: " + e.getMessage());

				System.err.println("Resolve the above issue and run this tool again.");
				// When the URL could not be parsed, no name was taken, so the JSON falls back to
				// the raw text: an entry of logo.png without a scheme fails in new URL and is
				// written as logo.png.
				if(logoFileName == null || logoFileName.length() == 0)
					logoFileName = clogin.customLogoUrl;
			}
		}
		
		
		if(clogin.customBackgroundUrl != null && clogin.customBackgroundUrl.length() > 0) {
			try {
				URL backgroundUrl = new URL(clogin.customBackgroundUrl);
				String backgroundFile = backgroundUrl.getFile();
				int strPos = backgroundFile.lastIndexOf('/');
				backgroundFileName = backgroundFile.substring(strPos + 1);
	
				try (ReadableByteChannel rbc = Channels.newChannel(backgroundUrl.openStream());
						FileOutputStream fos = new FileOutputStream(path + "/" + backgroundFileName)) {
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				}
			}catch (IOException e) {
				System.err.println("\nERROR: Unable to download the custom login background image.");
				if (e != null && e.getMessage() != null && e.getMessage().length() > 0)
					System.err.println("Reason: " + e.getMessage());

				System.err.println("Resolve the above issue and run this tool again.");
				// Same fallback as for the logo: the raw URL text stands in when no file name was
				// taken.
				if(backgroundFileName == null || backgroundFileName.length() == 0)
					backgroundFileName = clogin.customBackgroundUrl;
			}
		}
		
		try {
			out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(path + "/customlogin.json"), StandardCharsets.UTF_8));
			// Hand-built JSON with CRLF line ends; the title is escaped, the image names are copied
			// as they are. A null title or an image without a name is written as "". The last field
			// has no trailing comma.
			out.append("{");
			out.append("\r\n\"customTitle\":");
			if(clogin.customTitle != null)
				out.append(new GsonBuilder().disableHtmlEscaping().create().toJson(clogin.customTitle) + ",");
			else
				out.append("\"\",");
			out.append("\r\n\"customLogo\":");
			// With a null or empty URL no download ran and the name is still null, so both cases
			// give an empty string.
			if(clogin.customLogoUrl != null && logoFileName != null)
				out.append("\"" + logoFileName +"\",");
			else
				out.append("\"\",");
			out.append("\r\n\"customBackground\":");
			if(clogin.customBackgroundUrl != null && backgroundFileName != null)
				out.append("\"" + backgroundFileName +"\"");
			else
				out.append("\"\"");
			out.append("\r\n}\r\n");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing also flushes the BufferedWriter; without it the JSON could stay in the
			// buffer.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Only the first entry of the list is used; a null response, a missing list or an empty list
	 * prints a note and writes nothing.
	 */
	public void process(CommandLine cmd) throws Exception {
		CustomLoginList cloginList = getCustomLoginList();
		if (cloginList != null && cloginList.clogins != null && cloginList.clogins.isEmpty() != true) {
			createCustomLoginFiles(cloginList.clogins.get(0), cmd);
		}else {
			System.err.println("NOTE: The Login Customization list is empty.");
		}
	}

}
