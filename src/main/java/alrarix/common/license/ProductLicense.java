/*
 * Holds one product license (product name, address pattern, user limit, expiration, extra text,
 * key) and checks it. The five-string constructor and set take an existing key and run verifyKey,
 * which decrypts the key with cipherKey and compares it with this license's toString. The
 * constructor taking a Date and extra text goes the other way, building the key by encrypting
 * toString. checkLicenseValidation runs the address, expiration, user and dependency checks in
 * turn, and marks the license active only if none throws. checkRequired looks up other licenses
 * through LicenseManager, so those must have been validated first.
 */
package alrarix.common.license;

import alrarix.common.util.BaseCrypt;
import alrarix.common.util.DataCrypt;
import alrarix.common.util.LicenseException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

public class ProductLicense implements IProductLicense {
	private static final long serialVersionUID = 70000L;
	private static final long version = 70000L;

	public static SimpleDateFormat s_DateFormat = new SimpleDateFormat(
			unscramble(toScrambledChars("")), Locale.US);

	public static String DESTINY_EDM = unscramble(toScrambledChars(""));
	public static String DESTINY_KMS = unscramble(toScrambledChars(""));
	public static String DESTINY_PMS = unscramble(toScrambledChars(""));
	public static String DESTINY_PCM = unscramble(toScrambledChars(""));
	public static String DESTINY_RAM = unscramble(toScrambledChars(""));
	public static String DESTINY_EP = unscramble(toScrambledChars(""));
	public static String DESTINY_ECM = unscramble(toScrambledChars(""));
	public static String DESTINY_ECM_V = unscramble(toScrambledChars(""));
	public static String USER_UNLIMITED = unscramble(toScrambledChars(""));
	public static String IP_ANY = unscramble(toScrambledChars(""));
	public static String EXPIRATION_NEVER = unscramble(toScrambledChars(""));
	/**
	 * Sentinel timestamp for licenses that never expire. getExpirationString and checkExpiration
	 * compare getTime to it exactly, so a parsed date equal to it also reads as never.
	 */
	public static long EXPIRATION_NEVER_LONG = 4102412400000L;

	private String productName;
	private String ip;
	/**
	 * Integer.MAX_VALUE (2147483647) stands for unlimited users throughout this class.
	 */
	private int users;
	private Date expiration;
	private String extra;
	private String key;
	/**
	 * Key for DataCrypt in both directions, taken from strings[0] in the platform default charset.
	 */
	private byte[] cipherKey = strings[0].getBytes();

	/**
	 * Set only by checkLicenseValidation after every check passes; nothing here resets it.
	 */
	protected boolean active = false;

	/**
	 * The key is the encrypted bytes of toString, turned into text with BaseCrypt.
	 */
	private String encryptLicense() throws GeneralSecurityException {
		return BaseCrypt.toString(DataCrypt.encrypt(
				toString().getBytes(), this.cipherKey));
	}

	private String decryptKey() throws GeneralSecurityException {
		byte[] tmpKey = DataCrypt.decrypt(
				BaseCrypt.toByte(this.key),
				this.cipherKey);

		String tmpKeyString = new String(tmpKey);
		return tmpKeyString;
	}

	// the decrypted key must match this license's fields; its last part is the extra data
	private void verifyKey() throws GeneralSecurityException {
		String tmpString = toString();
		String licenseString = decryptKey();

		// If either string lacks ';', lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String licenseKey = tmpString.substring(0, tmpString.lastIndexOf(';'));
		String decryptedKey = licenseString.substring(0,
				licenseString.lastIndexOf(';'));

		if (!licenseKey.equals(decryptedKey)) {
			throw new LicenseException(this.productName + strings[16]);
		}

		// extra is taken from the decrypted key, so after verification it reflects the key rather
		// than any earlier value.
		this.extra = licenseString.substring(
				licenseString.lastIndexOf(';') + 1, licenseString.length());
	}

	private void checkIp() {
		try {
			// IP_ANY skips the network scan. A SocketException while listing interfaces is printed
			// and rethrown as LicenseException.
			if ((!this.ip.equals(IP_ANY)) && (!matchesLocalAddress()))
				throw new LicenseException(strings[17] + this.ip);
		} catch (SocketException e) {
			e.printStackTrace();
			throw new LicenseException(strings[18]);
		}
	}

	private boolean matchesLocalAddress() throws SocketException {
		// Compares the licensed ip with every address of every interface. An address matches by
		// exact text, by prefix up to indexOf(42) in ip, or by using ip as a full-match regular
		// expression.
		boolean flag = false;
		Enumeration eni = NetworkInterface.getNetworkInterfaces();

		while (eni.hasMoreElements()) {
			NetworkInterface networkInt = (NetworkInterface) eni
					.nextElement();

			Enumeration enumIpAddr = networkInt.getInetAddresses();
			while (enumIpAddr.hasMoreElements()) {
				InetAddress inetAddress = (InetAddress) enumIpAddr
						.nextElement();
				if (this.ip.equals(inetAddress.getHostAddress())) {
					flag = true;

					// The break leaves only the inner loop; remaining interfaces are still
					// scanned, but flag stays true.
					break;
				}
				if ((this.ip.indexOf("") >= 0)
						&& (this.ip.indexOf("") < 0)) {
					String tmpIp = this.ip.substring(0, this.ip
							.indexOf(42));

					if (inetAddress.getHostAddress().indexOf(tmpIp) == 0) {
						flag = true;

						break;
					}
				} else if ((this.ip.indexOf("") == 0)
						&& (Pattern.matches(this.ip, inetAddress
								.getHostAddress()))) {
					flag = true;

					break;
				}
			}
		}

		return flag;
	}

	private void checkExpiration() {
		// Allows one day of grace, since 86400000 ms is 24 hours. With expiration at 00:00 of day
		// D, the check passes at 23:00 on D and throws once now passes 00:00 on D+1.
		if ((this.expiration.getTime() != EXPIRATION_NEVER_LONG)
				&& (this.expiration.before(new Date(System
						.currentTimeMillis() - 86400000L))))
			throw new LicenseException(strings[19]
					+ getExpirationString() + "");
	}

	public ProductLicense() {
	}

	public ProductLicense(String productName, String ip,
			String users, String expiration, String key)
			throws GeneralSecurityException {
		this.productName = productName;
		this.ip = ip;

		// users must equal USER_UNLIMITED or parse as an int; otherwise NumberFormatException
		// propagates.
		this.users = (users.equals(USER_UNLIMITED) ? 2147483647
				: Integer.parseInt(users));
		try {
			this.expiration = (expiration.equals(EXPIRATION_NEVER) ? new Date(
					EXPIRATION_NEVER_LONG)
					: s_DateFormat.parse(expiration));
		} catch (ParseException e) {
			// Date parse failures become LicenseException with the exception class name and
			// message.
			throw new LicenseException(e.getClass().getName()
					+ strings[1] + e.getMessage());
		}

		this.key = key;
		// Verifies last, so a key that does not match the given fields throws before the caller
		// gets the object.
		verifyKey();
	}

	public ProductLicense(String productName, String ip,
			String users, Date expiration, String extra)
			throws GeneralSecurityException {
		this.productName = productName;
		this.ip = ip;

		this.users = (users.equals(USER_UNLIMITED) ? 2147483647
				: Integer.parseInt(users));
		this.expiration = expiration;

		this.extra = extra;

		// No verification on this path; the key is derived from the fields, so it always matches
		// them.
		this.key = encryptLicense();
	}

	public void set(String productName, String ip,
			String users, String expiration, String key)
			throws GeneralSecurityException {
		this.productName = productName;
		this.ip = ip;

		this.users = (users.equals(USER_UNLIMITED) ? 2147483647
				: Integer.parseInt(users));
		try {
			this.expiration = (expiration.equals(EXPIRATION_NEVER) ? new Date(
					EXPIRATION_NEVER_LONG)
					: s_DateFormat.parse(expiration));
		} catch (ParseException e) {
			throw new LicenseException(e.getClass().getName()
					+ strings[1] + e.getMessage());
		}

		this.key = key;
		// Fields are assigned before verifyKey, so after a failed check the object keeps the new
		// values with an unverified key.
		verifyKey();
	}

	public String getProductName() {
		return this.productName;
	}

	public String getIP() {
		return this.ip;
	}

	public int gerUsers() {
		return this.users;
	}

	public String gerUsersString() {
		// Inverse of the constructors' mapping: Integer.MAX_VALUE turns back into USER_UNLIMITED.
		return this.users == 2147483647 ? USER_UNLIMITED : String
				.valueOf(this.users);
	}

	public Date getExpiration() {
		return this.expiration;
	}

	public String getExpirationString() {
		if (this.expiration.getTime() == EXPIRATION_NEVER_LONG) {
			return EXPIRATION_NEVER;
		}
		return s_DateFormat.format(this.expiration);
	}

	public String getLicenseMessage() {
		StringBuffer buffer = new StringBuffer();
		// The extra text reaches the message only through LicenseManager.getMsg, keyed by product
		// name.
		buffer.append(strings[2]).append(this.productName).append(
				strings[6]).append(this.ip).append(strings[3]).append(
				gerUsersString()).append(strings[5]).append(getExpirationString())
				.append(strings[4]).append(
						LicenseManager.getMsg(this.productName, this.extra));

		return buffer.toString();
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public String toString() {
		// Field order must match what the key encodes, and extra must stay last because verifyKey
		// splits off the part after the final ';'.
		return this.productName + "" + this.ip + "" + gerUsersString()
				+ "" + getExpirationString() + "" + this.extra;
	}

	public void checkUsers(int userCount) {
		// Equal counts pass: with users 10, a userCount of 10 passes and 11 throws.
		if ((this.users != 2147483647) && (this.users < userCount))
			throw new LicenseException(strings[7] + this.users
					+ strings[9] + userCount + strings[8]);
	}

	public void checkLicenseValidation(int userCount) {
		// Each check throws LicenseException on failure, leaving active false. checkRequired runs
		// last and needs its dependencies already active.
		checkIp();
		checkExpiration();
		checkUsers(userCount);
		checkRequired();

		this.active = true;
	}

	public void initProduct() {
	}

	public String getLicenseKey() {
		return this.productName;
	}

	public String[] getRequiredLicense() {
		// The base class requires nothing. Subclasses can return the license keys of products this
		// one depends on.
		return null;
	}

	public void checkRequired() {
		String[] requiredLicense = getRequiredLicense();

		if ((requiredLicense == null) || (requiredLicense.length < 1)) {
			return;
		}
		int i = 0;

		for (int j = requiredLicense.length; i < j; i++) {
			// The message names the first required license that is missing or not yet active.
			ProductLicense productLicense = LicenseManager
					.getProductLicense(requiredLicense[i]);

			if ((productLicense == null) || (!productLicense.isActive())) {
				throw new LicenseException(strings[11]
						+ requiredLicense[i] + strings[10]);
			}
		}
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isECMLicense() {
		// A prefix test, so any product name starting with DESTINY_ECM, DESTINY_ECM_V included,
		// counts.
		return getProductName().startsWith(DESTINY_ECM);
	}

	public static void main(String[] args) throws Exception {
		// Prints date parsing and formatting results to stdout; it touches no license state.
		Date tmp = s_DateFormat.parse(strings[13]);

		System.out.println(tmp.getTime());

		System.out.println(s_DateFormat.format(new Date(9223372036854775807L)));

		System.out.println(new Date(4102412400000L));

		String tmpString = strings[12];
		String tmpString1 = strings[15];

		System.out.println(Pattern.matches(tmpString1,
				strings[14]));
	}

	private static final String[] strings = {
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")) };

	private static char[] toScrambledChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra XOR before unscramble runs.
		if (chars.length == 1) {
			chars[0] ^= 0x6b;
		}
		return chars;
	}

	private static String unscramble(char[] chars) {
		// Same positional scheme as in LicenseUtil, but with masks 77, 2, 127, 62 and 107 for
		// positions mod 5.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 77;
				break;
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
