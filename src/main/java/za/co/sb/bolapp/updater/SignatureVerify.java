/*
 * Checks that a jar is fully signed, and that each entry outside META-INF/ has at least one signer
 * whose certificate path chains to the running JRE's cacerts store and names the expected
 * publisher with country ZA. verifyFilesSignature wraps verifyFile and turns any failure into a
 * warning dialog and a process exit. verifyFile reads every entry to the end so the JarFile checks
 * digests and exposes the signers, then hands each entry's signers to checkSigners. Trust material
 * is loaded once, on the first signer check, and signer results are cached, so an instance keeps
 * state across jars.
 */
package za.co.sb.bolapp.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import za.co.sb.bolapp.util.LogUtils;
import za.co.sb.launcher.bolapp.BOLAppLauncher;

public class SignatureVerify {

	/**
	 * Holds each signer's checkSingleSigner result, so a signer shared by many entries or jars is
	 * validated once. A cached false still counts as a result, and a signer whose check threw is
	 * never stored.
	 */
	private Map<CodeSigner, Boolean> checkedSigners = new HashMap<CodeSigner, Boolean>();

	private CertificateFactory certificateFactory;
	private CertPathValidator validator;
	private PKIXParameters pkixParameters;

	/**
	 * Any exception from opening or checking the jar, SecurityException included, ends up here; on
	 * success only an info line is logged.
	 */
	public void verifyFilesSignature(String source) {
		try {
			File file = new File(source);
			verifyFile(file);
			LogUtils.log(Level.INFO, "populate signature validation:" + source);

		} catch (Exception exception) {
			LogUtils.log(Level.SEVERE,
					"An exception has occurred while verifying the jar signature during copying to lib : ", exception);
			JOptionPane.showMessageDialog(new JFrame(), BOLAppLauncher.resbund.getString("VERIFY_JAR_ERROR_MSG"),
					BOLAppLauncher.resbund.getString("VERIFY_JAR_ERROR_MSG_TITLE"), JOptionPane.WARNING_MESSAGE);
			// Any verification failure ends the process after the warning, with a failure status.
			System.exit(1);

		}

	}

	/**
	 * Builds the X.509 factory, PKIX validator and parameters on the first call only; the null
	 * check on certificateFactory makes later calls return at once. Every cacerts alias becomes a
	 * trust anchor, and an alias that fails the cast or anchor construction is logged and skipped.
	 * Revocation checking is turned off.
	 */
	private void loadKeystore() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException,
			InvalidAlgorithmParameterException {
		if (certificateFactory != null) {
			return;
		}
		certificateFactory = CertificateFactory.getInstance("X.509");
		validator = CertPathValidator.getInstance("PKIX");

		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

		KeyStore caks = getCacertsKeyStore();
		if (caks != null) {
			for (Enumeration<String> aliases = caks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				try {
					trustAnchors.add(new TrustAnchor((X509Certificate) caks.getCertificate(alias), null));
				} catch (Exception exc) {
					LogUtils.log(Level.WARNING, "exception reading cacerts", exc);
				}
			}
			pkixParameters = new PKIXParameters(trustAnchors);
			pkixParameters.setRevocationEnabled(false);
		}
	}

	/**
	 * Resolves the running JRE's cacerts path: java.home, then lib, security and cacerts, joined
	 * with the platform separator.
	 */
	private static String getCacerts() {
		String sep = File.separator;
		return System.getProperty("java.home") + sep + "lib" + sep + "security" + sep + "cacerts";
	}

	/**
	 * Returns null when the file does not exist. Otherwise it loads the file as a JKS store with a
	 * null password, which skips the store's integrity check but still reads its certificates.
	 */
	private static KeyStore getCacertsKeyStore()
			throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
		File file = new File(getCacerts());
		LogUtils.log(Level.INFO, " CacertsKeyStore signature validation:" + file);

		if (!file.exists()) {
			return null;
		}

		KeyStore caks = KeyStore.getInstance("jks");
		try (FileInputStream fis = new FileInputStream(file)) {
			caks.load(fis, null);
		}
		return caks;
	}

	/**
	 * Throws SecurityException when the jar has no manifest or when a non-directory entry outside
	 * META-INF/ has no signers. Signers are read only after the first loop, because
	 * JarEntry.getCodeSigners is filled in only once the entry's stream has been read to the end.
	 */
	public void verifyFile(File file) throws IOException {
		try (JarFile jarFile = new JarFile(file)) {

			LogUtils.log(Level.INFO, " verifyJar file:" + jarFile);
			Manifest man = jarFile.getManifest();

			if (man == null) {
				throw new SecurityException(BOLAppLauncher.resbund.getString("JAR_SIGN_EX_MSG"));
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			List<JarEntry> entriesList = new ArrayList<>();
			int entryCount = 0;

			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();

				// Directories have no content and no signers, so they are neither read nor
				// collected.
				if (je.isDirectory()) {
					continue;
				}
				entriesList.add(je);
				// ensure we read all of the file, to securely enumerate
				// signers.
				InputStream is = jarFile.getInputStream(je);
				while (is.read(buffer, 0, buffer.length) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
				++entryCount;
			}
			LogUtils.log(Level.INFO, "Reading in jar entries for {0} entries", entryCount);

			for (JarEntry je : entriesList) {
				CodeSigner[] signers = je.getCodeSigners();
				LogUtils.log(Level.INFO, " codeSigner file:" + signers);

				// Entries under META-INF/, such as the manifest and signature files, are not
				// signed themselves and are exempt. Any other unsigned entry fails the whole jar.
				if (signers == null || signers.length == 0) {
					if (!je.getName().startsWith("META-INF/")) {
						// File is not signed
						throw new SecurityException(BOLAppLauncher.resbund.getString("EXE_CONT_EX_MSG"));
					}
					continue;
				}
				checkSigners(signers, jarFile.getName());
			}
		}
	}

	/**
	 * Passes when at least one signer in the array is the expected publisher; other signers may
	 * also be present. Any exception from loading trust data or validating a signer is rethrown as
	 * SecurityException, so one failing signer fails the entry even if another would match.
	 */
	private void checkSigners(CodeSigner[] signers, String jarName) {
		LogUtils.log(Level.INFO, " checkSigner file:" + signers);
		LogUtils.log(Level.INFO, " checkSigner jarName:" + jarName);
		boolean haveStandardBankSignature = false;
		try {
			loadKeystore();
			for (CodeSigner signer : signers) {
				// A cached signer reuses its stored result. The OR keeps the flag true once any
				// signer has matched.
				if (checkedSigners.containsKey(signer)) {
					haveStandardBankSignature |= checkedSigners.get(signer);
				} else {
					boolean signedByStandardBank = checkSingleSigner(signer);
					LogUtils.log(Level.INFO, " signedByStandardBank :" + signedByStandardBank);
					checkedSigners.put(signer, signedByStandardBank);
					haveStandardBankSignature |= signedByStandardBank;
				}
			}
		} catch (Exception exc) {
			LogUtils.log(Level.SEVERE, "signer check failed for jar:" + jarName, exc);
			throw new SecurityException(exc);
		}
		if (!haveStandardBankSignature) {
			// none of the signers are from the expected publisher
			LogUtils.log(Level.SEVERE, "jar {0} is not signed by Acme Signing Corp", jarName);

			throw new SecurityException(BOLAppLauncher.resbund.getString("JAR_NOT_SIGNED_EX_MSG"));
		}
	}

	/**
	 * Each X.509 certificate in the path, leaf and issuers alike, must be valid at the signing
	 * timestamp if there is one, else now; checkValidity throws otherwise. The publisher match can
	 * come from any certificate in the path, not only the leaf. The match is returned only after
	 * PKIX validation succeeds.
	 */
	private boolean checkSingleSigner(CodeSigner signer)
			throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException {
		List<? extends Certificate> certs = signer.getSignerCertPath().getCertificates();
		LogUtils.log(Level.INFO, "CHECK SINGLE SIGNER : " + certs);
		Timestamp ts = signer.getTimestamp();
		boolean signedByStandardBank = false;
		for (Certificate certificate : certs) {
			if (certificate instanceof X509Certificate) {
				X509Certificate x509Certificate = (X509Certificate) certificate;
				if (ts == null) {
					x509Certificate.checkValidity();
				} else {
					x509Certificate.checkValidity(ts.getTimestamp());
				}
				signedByStandardBank |= isSignedByStandardBank(x509Certificate);
			}
		}
		CertPath cp = certificateFactory.generateCertPath(certs);
		LogUtils.log(Level.INFO, "generateCertPath from certificateFactory : " + cp);
		// This throws if the path does not chain to an anchor from cacerts. That exception becomes
		// a SecurityException in checkSigners. Like the validity checks above, a timestamped path is
		// validated at signing time, else at the current time.
		pkixParameters.setDate(ts == null ? null : ts.getTimestamp());
		validator.validate(cp, pkixParameters);
		return signedByStandardBank;
	}

	/**
	 * Parses the subject DN and keeps the last CN and the last C value seen. For example, C=ZA
	 * with one of the two accepted common names returns true, while the same CN with C=US returns
	 * false. A DN that cannot be parsed is logged and yields false.
	 */
	private static boolean isSignedByStandardBank(X509Certificate certificate) {
		try {
			String dn = certificate.getSubjectDN().getName();
			LdapName ldapDN = new LdapName(dn);
			String commonName = "";
			String country = "";
			for (Rdn rdn : ldapDN.getRdns()) {
				if ("CN".equals(rdn.getType())) {
					commonName = rdn.getValue().toString();
				}
				if ("C".equals(rdn.getType())) {
					country = rdn.getValue().toString();
				}
			}
			return "ZA".equals(country) && ("Acme Signing Corp".equals(commonName)
					|| "The Acme Signing Corp".equals(commonName));
		} catch (InvalidNameException exc) {
			LogUtils.log(Level.WARNING, "error validating subject for " + certificate, exc);
			return false;
		}
	}

}
