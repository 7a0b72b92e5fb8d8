package fenvaza.ivory.server.license;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps only the key path across serialization. The license is rebuilt by activate() when the
 * object is read back.
 */
public class LicenseManager2 implements Serializable {
	private static final long serialVersionUID = 440L;
	private transient LicenseInfo license = null;

	// serialized vars
	private String keyText = null;

	public LicenseManager2() {
	}

	/**
	 * Loads the license at keyTxt, writes a trial key the first time a valid trial has none, and
	 * returns a message when the license is invalid or expired, or null when it is usable.
	 */
	public String activate(String keyTxt) {
		keyText = keyTxt;

		String statusMsg = null;

		LicenseManager manager = new LicenseManager();
		manager.setLicensePath(keyTxt);
		// Later calls dereference license, so this assumes load() never returns null.
		license = manager.load();

		// check trial key, if no key exists, create one
		if (license.getStatus() == LicenseInfo.STATUS_LABEL
				&& license.isTrial() && !license.getKey().hasKey()) {
			if (!license.getKey().create(keyTxt)) {
				return "Cannot write trial information to key. Trial is not extendable. "
						+ "Most likely cause is a permissions problem or the key file is read only.";
			}
		}
		
		if ((license.getStatus() != LicenseInfo.STATUS_LABEL) || license.isExpired()) {
			statusMsg = license.getMessage();
		}

		return statusMsg;
	}

	/**
	 * Returns true if the current date is after the expiry date but still
	 * within the following period.
	 * 
	 * @return boolean true if within the period after the expiry date
	 */
	public boolean isTrialActive() {
		return license.isTrialActive();
	}

	/**
	 * Returns the expiry date in text format.
	 * 
	 * @return String date of expiry
	 */
	public String getExpiryText() {
		return license.getExpiryText();
	}

	public String getCompany() {
		return license.getCompany();
	}

	public String getMachine() {
		return license.getMachine();
	}

	public boolean isSite() {
		return license.isSite();
	}

	public boolean hasFeature() {
		return license.hasFeature();
	}

	public int getFeatureLimit() {
		return license.getFeatureLimit();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// Reactivates after deserialization because license is transient and would otherwise be
		// null.
		activate(keyText);
	}
}
