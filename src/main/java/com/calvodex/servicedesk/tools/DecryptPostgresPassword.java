/*
 * Command-line tool that prints the decrypted database password, but only when the server runs its
 * own bundled Postgres. main loads the database parameters file into the shared dbProps and checks
 * the bundled flag and the username. It then calls displayDbUserPassword, which decrypts the
 * stored value with AES-256. dbProps must be loaded before that call.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DecryptPostgresPassword {

	private static final PrintStream OUT = System.out;
	/**
	 * Filled by main and read by displayDbUserPassword; it stays empty until main loads the file.
	 */
	private static Properties dbProps=new Properties();


	public static void main(String[] args) {
		try {
			OUT.println("\n************************************************************");
			OUT.println(" Decrypt the database password for db user");
			OUT.println("************************************************************");

			String filePath = PersistenceInitializer.getDBParamsFilePath();
			try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
				dbProps.load(in);
			}
			String username = dbProps.getProperty("username");
			// Both checks must pass. Any other username, or a null one when the key is absent,
			// gets the refusal message.
			if(isBundledPG() && ("sdpadmin".equals(username) || "scpadmin".equals(username)) ){
				displayDbUserPassword(username);
			}else{
				OUT.println("This operation is only supported in bundled postgres for default user (sdpadmin) alone.");
			}
		}catch(Exception e) {
			e.printStackTrace();
			OUT.println(e.getMessage());
		}finally {
			// This runs even after a failure, so the process exits with status 0 either way.
			System.exit(0);
		}
	}

	static void handleOperation() {

	}


	static void displayDbUserPassword(String username) {
		try {
			OUT.println("\nFetching password for "+username+"...");
			String encryptedPassword = dbProps.getProperty(getPasswordProperty(username));
			String password = new EnDecryptAES256Impl().decrypt(encryptedPassword);
			OUT.println("\nPostgres user password for "+username+": "+password+"\n");
		}catch(Exception e) {
			OUT.println("Error while fetching password for "+username);
			e.printStackTrace(OUT);
		}

	}

	private static void displayPostgresPassword() {
	}

	/**
	 * For example, "rodatasource" maps to "rodatasource.password", while "sdpadmin" falls to the
	 * default "password".
	 */
	private static String getPasswordProperty(String username) {
		switch(username) {
		case "rodatasource":
			return "rodatasource.password";

		default:
			return "password";
		}
	}

	/**
	 * Returns true only if the first configuration element named StartDBServer has value "true". A
	 * missing file or a parse error is printed and yields false.
	 */
	public static boolean isBundledPG() {
		boolean isBundled = false;
		try {
			String dbConfigFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"customer-config.xml";
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document doc = docBuilder.parse(dbConfigFile);
			NodeList configNodes=doc.getElementsByTagName("configuration");
			for(int i=0;i<configNodes.getLength();i++)
			{
				Element element=(Element)configNodes.item(i);
				if(element.getAttribute("name").equals("StartDBServer"))
				{
					if("true".equals(element.getAttribute("value"))) {
						isBundled = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			OUT.println("Exception in isBundledPG"+e);
			e.printStackTrace();
		}
		return isBundled;
	}
}
