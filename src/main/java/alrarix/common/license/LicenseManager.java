/*
 * Holds product licenses in static maps shared by every caller, keyed by product name. loadAll
 * first indexes the ProductLicense objects from LicenseUtil.getLicenseClass by license key. load
 * then reads a license text, from a file or from a classpath resource when the path is null, and
 * parseLicenses cuts it into records. A record whose key matches an indexed object updates that
 * object; otherwise a new ProductLicense is created. generateLicenseFile writes the registry back
 * out as text, main builds one license from command-line arguments and writes it, and getMsg
 * assembles a message from fixed fragments according to the default locale.
 */
package alrarix.common.license;

import alrarix.common.util.LicenseException;
import alrarix.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class LicenseManager {

	// Text written at the very start of every generated license file.
	private static String header = decodeString(decodeToChars(""));
	
	// Product name to ProductLicense; a later put for the same name replaces the earlier entry.
	private static Hashtable productLicenses = new Hashtable();
	// License key to ProductLicense, in insertion order; only loadAll fills it, so load alone
	// always creates new objects.
	private static LinkedHashMap licensesByKey = new LinkedHashMap();
	
	/**
	 * Util 전용 Constructor
	 */
	private LicenseManager() {
	}

	// A null procName is replaced by a default fragment; Korean and Japanese locales get their own
	// fragment order, and every other language falls through to the last form.
	public static String getMsg(String detail, String procName) {
		if (procName == null) {
			procName = messages[17];
		}
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return messages[23] + detail + messages[30] + procName + messages[29] + messages[22] + messages[24];
		}

		if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			return messages[28] + detail + messages[16] + procName + messages[21] + messages[31] + messages[20]
					+ messages[27] + messages[19];
		}

		return messages[26] + detail + messages[25] + messages[15] + procName + messages[18] + messages[14]
				+ messages[13];
	}

	// Licenses with a null or empty key are skipped; indexing must happen before load so parsed
	// records update these objects instead of replacing them.
	public static void loadAll(final String licenseFile) throws IOException {
		ArrayList<ProductLicense> aryLicense = LicenseUtil.getLicenseClass();
		for (ProductLicense lic : aryLicense) {
			String licenseKey = lic.getLicenseKey();
			if (licenseKey != null && licenseKey.length() > 0) {
				licensesByKey.put(lic.getLicenseKey(), lic);
			}
		}
		load(licenseFile);
	}

	/**
	 * 기존에 생성된 License들을 읽어들인다.
	 * 
	 */
	public static void load(final String licenseFile) throws IOException {
		InputStream is = null;

		if (licenseFile == null) {
			Class cl = LicenseManager.class;
			is = cl.getResourceAsStream(messages[32]);
		} else {
			is = new FileInputStream(licenseFile);
		}

		// getResourceAsStream returns null for a missing resource, while FileInputStream throws
		// FileNotFoundException for a missing file.
		if (is == null)
			throw new LicenseException(messages[33]);

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		CharArrayWriter aw = new CharArrayWriter();

		int offset = 0;
		char[] buffer = new char[2048];
		// Copies the whole input in 2048-character chunks until read returns -1, so the parser
		// sees the complete text at once.
		while ((offset = br.read(buffer)) != -1) {
			aw.write(buffer, 0, offset);
		}

		buffer = aw.toCharArray();
		parseLicenses(new String(buffer));
	}

	// Keeps only the text between the start and end markers, then loops taking one record at a
	// time from the front, extracting five named fields from it.
	private static void parseLicenses(String block) {
		try {

			int offset = block.indexOf(messages[36]);
			int endoffset = block.indexOf(messages[7]);
			block = block.substring(offset + messages[36].length(), endoffset);

			while (true) {
				int start = block.indexOf("");
				offset = block.indexOf(messages[39]);
				// The loop ends as soon as no record terminator remains in the block.
				if ((start != -1) && (offset != -1)) {

					String license = block.substring(start + 1, offset);
					ProductLicense pl = null;

					String licenseKey = extractField(license, messages[40]);
					String productName = extractField(license, messages[37]);
					String ip = extractField(license, messages[41]);
					String numUsers = extractField(license, messages[34]);
					String expiresat = extractField(license, messages[35]);

					// Reusing the indexed object keeps any existing references to it valid after
					// load.
					if (licensesByKey.get(licenseKey) != null) {
						pl = (ProductLicense) licensesByKey.get(licenseKey);
						pl.set(productName, ip, numUsers, expiresat, licenseKey);
					} else {
						pl = new ProductLicense(productName, ip, numUsers, expiresat, licenseKey);
					}

					productLicenses.put(pl.getProductName(), pl);

					// Drops the parsed record and two characters from the terminator position
					// before looking for the next record.
					block = block.substring(offset + 2, block.length());

				} else {
					break;
				}
			}

			// A file that parses to no licenses at all is an error.
			if (productLicenses.size() == 0) {
				throw new LicenseException(messages[38]);
			}
		} catch (Exception excp) {
			if (excp instanceof LicenseException) {
				throw (LicenseException) excp;
			}
			excp.printStackTrace();
			throw new LicenseException(messages[42]);
		}
	}

	private static String extractField(String line, String name) {
		// The value starts right after the first occurrence of the field name.
		int start = line.indexOf(name) + name.length();
		int end = line.indexOf("", start);
		return line.substring(start, end);
	}

	/**
	 * 기존에 생성된 라이센스정보를 Text파일 형태로 생성합니다.
	 */
	public static void generateLicenseFile() throws IOException {
		generateLicenseFile(null);
	}

	/**
	 * 기존에 생성된 라이센스정보를 Text파일 형태로 지정한 디렉토리에 파일형태로 생성합니다.
	 * 
	 * @param dir
	 */
	public static void generateLicenseFile(String dir) throws IOException {
		// Layout: header, start marker, one record per product in Hashtable iteration order, which
		// is unspecified, and then the end marker.
		StringBuffer output = new StringBuffer(header);
		output.append(messages[3]);
		for (ProductLicense pl : (Collection<ProductLicense>) productLicenses.values()) {
			output.append(messages[8])
					.append(pl.getProductName()) // Product이름
					.append(messages[1])
					.append(messages[6])
					.append(pl.getIP())
					.append(messages[5])
					.append(pl.gerUsersString())
					.append(messages[9])
					.append(pl.getExpirationString())
					.append(messages[1])
					.append(messages[2])
					.append(pl.getKey())
					.append(messages[1])
					.append(messages[4]);
		}

		output.append(messages[7]);

		PrintWriter writer = null;
		String fName = null;
		try {
			// When StringUtil.isNull reports dir as null, the bare file name resolves against the
			// working directory.
			if (StringUtil.isNull(dir)) {
				fName = messages[0];
			} else {
				fName = dir + File.separator + messages[0];
			}

			// FileOutputStream overwrites an existing file; the writer is closed in finally even
			// when print fails.
			writer = new PrintWriter(new FileOutputStream(fName), true);
			writer.print(output.toString());
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * ProductLicense 반환
	 * 
	 * @param productName
	 * @return
	 */
	public static ProductLicense getProductLicense(String productName) {
		return (ProductLicense) productLicenses.get(productName);
	}

	/**
	 * ProductLicense 설정
	 * 
	 * @param license
	 */
	public static void setProductLicense(ProductLicense license) {
		// Replaces any license already registered under the same product name.
		productLicenses.put(license.getProductName(), license);
	}

	/**
	 * productname 에 대응하는 productlicense 가 존재하고, 속한 product 가 active 이면 true 를 return 한다.
	 * 
	 * @param productName
	 * @return
	 */
	public static boolean isActive(String productName) {
		ProductLicense productLicense = getProductLicense(productName);

		// Returns false both for an unknown product and for an inactive one.
		return productLicense != null && productLicense.isActive();
	}

	/**
	 * 전체 라이센스정보 SIZE 반환 (활성/비활성 제외)
	 * 
	 * @return
	 */
	public static int size() {
		return productLicenses.size();
	}

	/**
	 * 전체 제품에 대한 License명 배열.
	 * 
	 * @return
	 */
	public static String[] getAllProductLicenseNames() {
		// Sorted by RequiredCompare, and the array holds license keys, not product names.
		String[] licenseNames = new String[productLicenses.size()];
		int index = 0;
		List l = Collections.list(productLicenses.elements());
		Collections.sort(l, new RequiredCompare());
		Iterator it = l.iterator();
		while (it.hasNext())
			licenseNames[index++] = ((ProductLicense) it.next()).getLicenseKey();
		return licenseNames;
	}

	/**
	 * 등록된 ProductLicense 중 활성화된 것에 대해 모두 initProduct()을 한다 .
	 */
	public static void initProduct() {
		// Calls initProduct only on active licenses, in Hashtable iteration order.
		Iterator it = LicenseManager.productLicenses.values().iterator();
		while (it.hasNext()) {
			ProductLicense pl = (ProductLicense) it.next();
			if (pl.isActive()) {
				pl.initProduct();
			}
		}
	}

	// Expects exactly five arguments: product name, IP, user count, expiry and key; any other
	// count prints a usage message and returns.
	public static void main(String[] args) throws Exception {
		if ((args == null) || (args.length != 5)) {
			System.out.println(messages[10]);
			return;
		}

		String productName = args[0];
		String ip = args[1];
		String numUsers = args[2];
		Date expiresAt = null;
		// One keyword maps to ProductLicense.EXPIRATION_NEVER_LONG; anything else is parsed with a
		// fixed SimpleDateFormat pattern, and a ParseException ends main.
		if (args[3].equals(messages[12])) {
			expiresAt = new Date(ProductLicense.EXPIRATION_NEVER_LONG);
		} else {
			SimpleDateFormat df = new SimpleDateFormat(messages[11]);
			expiresAt = df.parse(args[3]);
		}

		String key = args[4];

		ProductLicense pl = new ProductLicense(productName, ip, numUsers, expiresAt, key);
		productLicenses.put(pl.getProductName(), pl);

		// Writes to the working directory, together with any licenses already in the map.
		generateLicenseFile();
	}

	private static final String[] messages = new String[] {
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")), decodeString(decodeToChars("")),
			decodeString(decodeToChars("")) };
	
	// A one-character input gets an extra XOR with 18 before decodeString runs.
	private static char[] decodeToChars(String codeString) {
		char[] code = codeString.toCharArray();
		if (code.length == 1) {
			code[0] ^= 18;
		}
		return code;
	}
	
	// XORs character i with a key picked by i mod 5, in place, and interns the result.
	private static String decodeString(char[] rawString) {
		char[] code = rawString;
		for (int i = 0, len = code.length; len > i; i++) {
			// XOR key cycles through five values
			int key;
			switch (i % 5) {
			case 0:
				key = 78;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 48;
				break;
			default:
				key = 18;
				break;
			}
			code[i] ^= key;
		}
		return new String(code).intern();
	}
}
