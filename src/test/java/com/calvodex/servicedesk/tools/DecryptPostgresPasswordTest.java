/*
 * Checks the DecryptPostgresPassword tool against throwaway server homes, each with a conf folder
 * holding customer-config.xml and database_params.conf. isBundledPG is called in this JVM after
 * the server.home property is pointed at such a home. main is run in a child JVM so that its
 * printed text and exit status can be captured. Every child gets crypto.key=testkey, the key
 * ENCRYPTED was made with.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecryptPostgresPasswordTest {

	// printf %s 'S3cret!pw' | openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:testkey
	private static final String ENCRYPTED = "U2FsdGVkX1/wGCSy4Ms9GeeCB7PPkdAv5ITQSY9gAEI=";
	/**
	 * The tests expect this text both when StartDBServer is false and when the user is neither
	 * sdpadmin nor scpadmin.
	 */
	private static final String NOTICE = "This operation is only supported in bundled postgres";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call makes a fresh folder, so no two cases share configuration or credential files.
	 */
	private File home(String configurations, String username, String password) throws Exception {
		File home = tmp.newFolder();
		Path conf = Files.createDirectory(home.toPath().resolve("conf"));
		Files.writeString(conf.resolve("customer-config.xml"), "<config>"+configurations+"</config>");
		Files.writeString(conf.resolve("database_params.conf"), "username="+username+"\npassword="+password+"\n");
		return home;
	}

	private static String startDb(String value) {
		return "<configuration name=\"StartDBServer\" value=\""+value+"\"/>";
	}

	/**
	 * stderr is merged into stdout, so a message on either stream shows up in the returned text.
	 */
	private String runMain(File home) throws Exception {
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-Dserver.home="+home,
				"-Dcrypto.key=testkey", "-cp", System.getProperty("java.class.path"), DecryptPostgresPassword.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The output is read to end of stream before waitFor, so a child that fills the pipe
		// cannot stall. A nonzero exit fails the test, even in the error and notice cases.
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void isBundledPGReadsFirstStartDBServerOnly() throws Exception {
		// This property stays set in the test JVM after the test ends; runMain is unaffected
		// because each child gets its own -Dserver.home.
		System.setProperty("server.home", home(startDb("true"), "sdpadmin", ENCRYPTED).toString());
		assertTrue(DecryptPostgresPassword.isBundledPG());
		// With false first and true second the answer must be false, so only the first
		// StartDBServer element counts.
		System.setProperty("server.home", home(startDb("false")+startDb("true"), "sdpadmin", ENCRYPTED).toString());
		assertFalse(DecryptPostgresPassword.isBundledPG());
		// An empty home has no customer-config.xml, and isBundledPG must return false rather than
		// throw.
		System.setProperty("server.home", tmp.newFolder().toString());
		assertFalse(DecryptPostgresPassword.isBundledPG());
	}

	@Test
	public void mainPrintsPasswordOfDefaultUsers() throws Exception {
		for(String user : new String[] {"sdpadmin", "scpadmin"}) {
			String out = runMain(home(startDb("true"), user, ENCRYPTED));
			assertTrue(out, out.contains("Postgres user password for "+user+": S3cret!pw\n"));
		}
	}

	@Test
	public void mainPrintsErrorWhenPasswordDoesNotDecrypt() throws Exception {
		// ENCRYPTED cut to 8 bytes of ciphertext, less than one AES block
		String out = runMain(home(startDb("true"), "sdpadmin", "U2FsdGVkX1/wGCSy4Ms9GeeCB7PPkdAv"));
		assertTrue(out, out.contains("Error while fetching password for sdpadmin"));
	}

	@Test
	public void mainPrintsNoticeUnlessBundledDefaultUser() throws Exception {
		String out = runMain(home(startDb("false"), "sdpadmin", ENCRYPTED));
		assertTrue(out, out.contains(NOTICE));
		out = runMain(home(startDb("true"), "postgres", ENCRYPTED));
		assertTrue(out, out.contains(NOTICE));
	}
}
