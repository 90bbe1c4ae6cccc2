/*
 * Serves as the JAXB "list" root whose "object" children become smgs; smgs stays null without
 * children.
 */
package com.norberen.gw.smg;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "list")
public class SMGList {
	@XmlElement(name = "object")
	ArrayList<SMG> smgs;

}
