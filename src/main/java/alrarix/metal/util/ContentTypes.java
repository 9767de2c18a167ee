package alrarix.metal.util;

import alrarix.metal.HttpRequest;
import alrarix.metal.IRequestHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

/**
 * Parses the values of the Content-Type, Accept-Language and Cookie headers.
 */
public class ContentTypes {

	/**
	 * @return the charset parameter of a Content-Type value, or null
	 */
	public static String parseCharset(String szContentType) {
		if (szContentType == null)
			return null;
		StringTokenizer st = new StringTokenizer(szContentType, ";");
		while (st.hasMoreTokens()) {
			String szParam = st.nextToken().trim();
			if (szParam.regionMatches(true, 0, "charset=", 0, 8)) {
				String szCharset = szParam.substring(8).trim();
				if (szCharset.length() > 1 && szCharset.startsWith("\"") && szCharset.endsWith("\""))
					szCharset = szCharset.substring(1, szCharset.length() - 1);
				return szCharset.length() == 0 ? null : szCharset;
			}
		}
		return null;
	}

	public static String getCharacterEncoding(String szContentType) {
		return parseCharset(szContentType);
	}

	/**
	 * @return the locales of the Accept-Language header by falling quality,
	 *         or the default locale when the header names none
	 */
	public static Enumeration parseLocales(HttpRequest req) {
		List alLocales = new ArrayList();
		List alQuality = new ArrayList();
		String szValue = req.getHeader(IRequestHeader.ACCEPT_LANGUAGE);
		StringTokenizer st = new StringTokenizer(szValue == null ? "" : szValue, ",");
		while (st.hasMoreTokens()) {
			String szEntry = st.nextToken().trim();
			double dQuality = 1.0;
			int iSemi = szEntry.indexOf(';');
			if (iSemi != -1) {
				String szQ = szEntry.substring(iSemi + 1).trim();
				szEntry = szEntry.substring(0, iSemi).trim();
				try {
					if (szQ.startsWith("q="))
						dQuality = Double.parseDouble(szQ.substring(2));
				} catch (NumberFormatException e) {
					dQuality = 0;
				}
			}
			if (szEntry.length() == 0 || szEntry.equals("*") || dQuality <= 0)
				continue;
			int iDash = szEntry.indexOf('-');
			Locale locale = (iDash == -1) ? new Locale(szEntry)
					: new Locale(szEntry.substring(0, iDash), szEntry.substring(iDash + 1));
			int i = 0;
			while (i < alQuality.size() && ((Double) alQuality.get(i)).doubleValue() >= dQuality)
				i++;
			alQuality.add(i, new Double(dQuality));
			alLocales.add(i, locale);
		}
		if (alLocales.isEmpty())
			alLocales.add(Locale.getDefault());
		return Collections.enumeration(alLocales);
	}

	/**
	 * Adds the cookies of a Cookie header value ("name=value; name2=value2")
	 * to the list; attributes ($Version, $Path, $Domain) and bad names are skipped.
	 */
	public static void parseCookies(String szHeader, ArrayList alCookies) {
		if (szHeader == null)
			return;
		StringTokenizer st = new StringTokenizer(szHeader, ";,");
		while (st.hasMoreTokens()) {
			String szPair = st.nextToken().trim();
			int iEq = szPair.indexOf('=');
			if (iEq <= 0 || szPair.charAt(0) == '$')
				continue;
			String szValue = szPair.substring(iEq + 1).trim();
			if (szValue.length() > 1 && szValue.startsWith("\"") && szValue.endsWith("\""))
				szValue = szValue.substring(1, szValue.length() - 1);
			try {
				alCookies.add(new Cookie(szPair.substring(0, iEq).trim(), szValue));
			} catch (IllegalArgumentException e) {
				// not a cookie name (RFC 2109 token)
			}
		}
	}
}
