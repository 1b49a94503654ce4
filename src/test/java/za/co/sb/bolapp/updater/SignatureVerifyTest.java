/*
 * Checks SignatureVerify both through BOLAppLauncher.main, which must return normally, and through
 * verifyFile, which must throw SecurityException with a given bundle message or cause. setUp must
 * run first because every test signs jars with keys.p12 in the shared temp directory. All tools
 * run with that directory as their working directory, so bare file names such as "keys.p12" or a
 * jar name resolve there. The timestamp server exists only while the timestamped jar is being
 * signed.
 */
package za.co.sb.bolapp.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import za.co.sb.launcher.bolapp.BOLAppLauncher;

// Makes a test CA, signer certificates and jars with the JDK's keytool and jarsigner, and points
// java.home at a mirror of the JDK whose lib/security/cacerts holds only the test CA.
class SignatureVerifyTest {

	/**
	 * Read at class load, before setUp replaces java.home, so run still finds the real keytool and
	 * jarsigner and tearDown can restore the property.
	 */
	private static final String REAL_HOME = System.getProperty("java.home");
	private static final String MANIFEST = "META-INF/MANIFEST.MF";
	private static final String CLASS = "a/A.class";

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// A failure then throws HeadlessException instead of opening the dialog and exiting.
		System.setProperty("java.awt.headless", "true");
		Path home = dir.resolve("home");
		Path security = Files.createDirectories(home.resolve("lib/security"));
		// Each level is linked entry by entry except the one path step being replaced, so all of
		// the JDK stays a symlink except lib/security/cacerts, which becomes a new file.
		mirror(Path.of(REAL_HOME), home, "lib");
		mirror(Path.of(REAL_HOME, "lib"), home.resolve("lib"), "security");
		mirror(Path.of(REAL_HOME, "lib/security"), security, "cacerts");

		// The CA must be valid at the time of the timestamped jar's signature too.
		keytool("-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=Test CA, C=ZA", "-ext", "bc:c", "-startdate",
				"-5d");
		keytool("-exportcert", "-alias", "ca", "-file", "ca.pem");
		// Creates the mirror's cacerts as a fresh JKS store with the default password, and
		// -noprompt skips the trust question.
		run("keytool", "-importcert", "-keystore", security.resolve("cacerts").toString(), "-storetype", "jks",
				"-storepass", "changeit", "-alias", "ca", "-file", "ca.pem", "-noprompt");
		issue("acme", "CN=Acme Signing Corp, C=ZA");
		issue("the-acme", "CN=The Acme Signing Corp, C=ZA");
		issue("other", "CN=Other Corp, C=ZA");
		issue("acme-us", "CN=Acme Signing Corp, C=US");
		// This certificate is valid from 3 days ago until 2 days ago, inside the CA's window,
		// which starts 5 days ago.
		issue("expired", "CN=Acme Signing Corp, C=ZA", "-startdate", "-3d", "-validity", "1");
		// Self-signed with an accepted subject but no chain to the test CA, which the verifier
		// must reject on the certificate path.
		keytool("-genkeypair", "-keyalg", "EC", "-alias", "self", "-dname", "CN=Acme Signing Corp, C=ZA");
		// Extended key usage timeStamping, marked critical, for the local timestamp server.
		keytool("-genkeypair", "-keyalg", "EC", "-alias", "tsa", "-dname", "CN=Test TSA, C=ZA", "-ext", "eku:c=timeStamping");
		// Set only after the mirror and keys are complete.
		System.setProperty("java.home", home.toString());
	}

	@AfterAll
	static void tearDown() {
		// Restores the real home so later test classes in the same JVM use the real JDK.
		System.setProperty("java.home", REAL_HOME);
	}

	@Test
	void launcherAcceptsJarsSignedByAcme() throws Exception {
		// The expired certificate passes on a jar timestamped while it was valid.
		File timestamped = jar("timestamped.jar", null, MANIFEST, CLASS);
		// 60 * 60 * 60 * 1000 ms is 60 hours, or 2.5 days ago, which falls inside the expired
		// certificate's 3-to-2-days-ago window.
		HttpServer tsa = timestampAuthority(new Date(System.currentTimeMillis() - 60 * 60 * 60 * 1000L));
		try {
			run("jarsigner", "-keystore", "keys.p12", "-storepass", "changeit", "-tsa",
					"http://127.0.0.1:" + tsa.getAddress().getPort(), timestamped.getName(), "expired");
		} finally {
			// Stopped in finally so the server thread does not outlive a failed jarsigner run.
			tsa.stop(0);
		}
		// Any exception thrown for any of the four jars fails the test.
		BOLAppLauncher.main(new String[] { jar("acme1.jar", "acme", MANIFEST, CLASS).getPath(),
				jar("acme2.jar", "acme", MANIFEST, CLASS).getPath(),
				jar("the-acme.jar", "the-acme", MANIFEST, CLASS).getPath(), timestamped.getPath() });
	}

	@Test
	void rejectsJarWithoutManifestOrWithUnsignedEntry() throws Exception {
		assertRejected("JAR_SIGN_EX_MSG", jar("no-manifest.jar", null, CLASS));
		assertRejected("EXE_CONT_EX_MSG", jar("unsigned.jar", null, MANIFEST, CLASS));
		// An entry whose name only begins with META-INF but sits outside that directory must still
		// count as content that needs a signature.
		assertRejected("EXE_CONT_EX_MSG", jar("meta-inf-name.jar", null, MANIFEST, "META-INF.class"));
	}

	@Test
	void rejectsSignerThatIsNotAcmeInZA() throws Exception {
		assertRejected("JAR_NOT_SIGNED_EX_MSG", jar("other.jar", "other", MANIFEST, CLASS));
		assertRejected("JAR_NOT_SIGNED_EX_MSG", jar("acme-us.jar", "acme-us", MANIFEST, CLASS));
	}

	@Test
	void rejectsAcmeCertificateThatIsUntrustedOrExpired() throws Exception {
		// The SecurityException carries the underlying certificate failure as its cause.
		assertInstanceOf(CertPathValidatorException.class,
				rejected(jar("self.jar", "self", MANIFEST, CLASS)).getCause());
		assertInstanceOf(CertificateExpiredException.class,
				rejected(jar("expired.jar", "expired", MANIFEST, CLASS)).getCause());
	}

	@Test
	void rejectsEntryChangedAfterSigning() throws Exception {
		File jar = jar("changed.jar", "acme", MANIFEST, CLASS);
		// Rewrites the entry in place through a zip filesystem, leaving the signature files as
		// they were, so the stored digest no longer matches.
		try (FileSystem zip = FileSystems.newFileSystem(jar.toPath())) {
			Files.writeString(zip.getPath(CLASS), "changed");
		}
		assertTrue(rejected(jar).getMessage().contains("digest"));
	}

	private static void assertRejected(String key, File jar) {
		// Expects exactly the text that the launcher's own bundle holds for the key.
		assertEquals(BOLAppLauncher.resbund.getString(key), rejected(jar).getMessage());
	}

	private static SecurityException rejected(File jar) {
		return assertThrows(SecurityException.class, () -> new SignatureVerify().verifyFile(jar));
	}

	private static File jar(String name, String signer, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve(name)))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// The manifest gets a minimal main section ended by a blank CRLF line, and every
				// other entry holds its own name as content.
				out.write((MANIFEST.equals(entry) ? "Manifest-Version: 1.0\r\n\r\n" : entry).getBytes());
			}
		}
		// A null signer leaves the jar unsigned, and the bare name works because jarsigner runs in
		// dir.
		if (signer != null) {
			run("jarsigner", "-keystore", "keys.p12", "-storepass", "changeit", name, signer);
		}
		return dir.resolve(name).toFile();
	}

	// A time-stamping authority on this machine that stamps each request with the given time.
	private static HttpServer timestampAuthority(Date time) throws Exception {
		// Uses the tsa key and certificate that keytool created in setUp.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(dir.resolve("keys.p12")), "changeit".toCharArray());
		X509Certificate cert = (X509Certificate) keys.getCertificate("tsa");
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA",
						(PrivateKey) keys.getKey("tsa", "changeit".toCharArray()), cert),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		// Puts the TSA certificate in each token so the certificate that signed it can be found
		// from the jar itself.
		tokens.addCertificates(new JcaCertStore(List.of(cert)));
		// Port 0 lets the system pick a free port, which the caller reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// Every reply uses serial number 1 and the fixed time, not the clock, so the
				// signature appears to have been made in the past.
				byte[] reply = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
						.generate(new TimeStampRequest(exchange.getRequestBody()), BigInteger.ONE, time).getEncoded();
				exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			} catch (TSPException exc) {
				// Wrapped because the handler may throw only IOException.
				throw new IOException(exc);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Creates a key pair, has the ca key sign its request with any extra gencert options such as
	 * the expired dates, then imports the reply under the same alias so the key carries a
	 * CA-issued certificate.
	 */
	private static void issue(String alias, String dname, String... gencert) throws Exception {
		keytool("-genkeypair", "-keyalg", "EC", "-alias", alias, "-dname", dname);
		keytool("-certreq", "-alias", alias, "-file", alias + ".csr");
		keytool(Stream.concat(Stream.of("-gencert", "-alias", "ca", "-infile", alias + ".csr", "-outfile", alias + ".pem"),
				Stream.of(gencert)).toArray(String[]::new));
		keytool("-importcert", "-alias", alias, "-file", alias + ".pem");
	}

	private static void keytool(String... args) throws Exception {
		// Appends the keystore and password to every call so all keys live in dir/keys.p12.
		run("keytool", Stream.concat(Stream.of(args), Stream.of("-keystore", "keys.p12", "-storepass", "changeit"))
				.toArray(String[]::new));
	}

	private static void run(String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(REAL_HOME, "bin", tool).toString()));
		command.addAll(List.of(args));
		// Merges stderr into stdout and reads it all before waitFor so a full pipe cannot block
		// the tool, and a nonzero exit shows that output as the failure message.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	private static void mirror(Path real, Path copy, String except) throws Exception {
		try (Stream<Path> children = Files.list(real)) {
			// The cast lets a for-each loop walk the stream, which try-with-resources then closes.
			for (Path child : (Iterable<Path>) children::iterator) {
				if (!child.getFileName().toString().equals(except)) {
					Files.createSymbolicLink(copy.resolve(child.getFileName()), child);
				}
			}
		}
	}

}
