/*
 * Creates one SignatureVerify and runs verifyFilesSignature on each command-line argument in
 * order, and exposes the launcher's message bundle for lookup.
 */
package za.co.sb.launcher.bolapp;

import java.util.ResourceBundle;

import za.co.sb.bolapp.updater.SignatureVerify;

public class BOLAppLauncher {

	public static ResourceBundle resbund = ResourceBundle.getBundle("za.co.sb.launcher.bolapp.messages");

	public static void main(String[] args) {
		SignatureVerify signatureVerify = new SignatureVerify();
		for (String source : args) {
			signatureVerify.verifyFilesSignature(source);
		}
	}

}
