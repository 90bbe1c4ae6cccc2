/*
 * JAXB bean for one login customization record read from an XML "object" element: id, name, page
 * title, logo and background image URLs and a default access value. JAXB fills it through the
 * annotated setters, while CustomLoginMain reads the fields directly from the same package. A
 * field stays null when its element is absent.
 */
package com.norberen.gw.customlogin;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class CustomLogin {

	String id;
	String name;
	String customTitle;
	String customLogoUrl;
	String customBackgroundUrl;
	String defaultAccess;

	public String getId() {
		return id;
	}

	@XmlElement
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@XmlElement
	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultAccess() {
		return defaultAccess;
	}

	@XmlElement
	public void setDefaultAccess(String defaultAccess) {
		this.defaultAccess = defaultAccess;
	}
	
	public String getCustomTitle() {
		return customTitle;
	}

	@XmlElement
	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}
	
	public String getCustomLogoUrl() {
		return customLogoUrl;
	}

	@XmlElement
	public void setCustomLogoUrl(String customLogoUrl) {
		this.customLogoUrl = customLogoUrl;
	}
	
	public String getCustomBackgroundUrl() {
		return customBackgroundUrl;
	}

	@XmlElement
	public void setCustomBackgroundUrl(String customBackgroundUrl) {
		this.customBackgroundUrl = customBackgroundUrl;
	}

}
