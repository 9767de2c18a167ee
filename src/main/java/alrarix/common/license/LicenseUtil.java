/*
 * Keeps a registry of class names and turns those whose names contain the marker strings[2] into
 * license objects. It does this by reflectively calling a no-argument static method, named by
 * strings[1], on each class. findClassNames walks the context class loader and its parents,
 * reading a declared ClassLoader field through reflection to list loaded classes under a package
 * prefix. Method, field and marker names all come from the strings table, which unscramble builds
 * at class initialisation.
 */
package alrarix.common.license;

import alrarix.common.util.LicenseException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseUtil {

	/**
	 * Shared registry filled by addClassName and read by getLicenseClass; the contains check keeps
	 * each name once.
	 */
	private static ArrayList<String> classNames = new ArrayList();

	public static void addClassName(String name) {
		if (!classNames.contains(name))
			classNames.add(name);
	}

	/**
	 * The method is invoked with a null target, so it must be static. Any exception, such as a
	 * missing class or method, is swallowed and that name is skipped.
	 */
	public static ArrayList getLicenseClass() throws IOException {
		ArrayList<String> classes = classNames;
		ArrayList enabledProducts = new ArrayList();

		for (String one : classes) {
			if (one.indexOf(strings[2]) > -1) {
				try {
					Method getLicense = Class.forName(one).getMethod(
							strings[1], new Class[0]);

					Object obj = null;

					if (getLicense != null) {
						obj = getLicense.invoke(obj, new Object[0]);
					}

					if ((obj != null) && ((obj instanceof IProductLicense))) {
						IProductLicense productLicense = (IProductLicense) obj;
						String productName = productLicense.getLicenseKey();

						// Licenses with a null or empty key are dropped from the result.
						if ((productName != null) && (productName.length() > 0))
							enabledProducts.add(productLicense);
					}
				} catch (Exception e) {
				}
			}
		}

		// products that others depend on are sorted ahead of them
		Collections.sort(enabledProducts, new RequiredCompare());

		return enabledProducts;
	}

	/**
	 * Reflection failures are rethrown as LicenseException carrying only the original message.
	 */
	protected static ArrayList findClassNames(String packageName) {
		try {
			ArrayList names = new ArrayList();
			collectClassNames(Thread.currentThread().getContextClassLoader(),
					names, packageName);
			return names;
		} catch (Exception e) {
			throw new LicenseException(e.getMessage());
		}
	}

	/**
	 * Adds matching names for this loader, then recurses to its parent until getParent returns
	 * null. Names are not deduplicated here, unlike addClassName. startsWith also matches longer
	 * packages: prefix "a.b" accepts "a.bc.X".
	 */
	protected static void collectClassNames(ClassLoader loader,
			List<String> collectedNames, String packageName)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		if (loader == null) {
			return;
		}

		List classes = (List) getClassesField().get(loader);
		if (classes != null) {
			int i = 0;
			for (int n = classes.size(); i < n; i++) {
				String name;
				if ((name = ((Class) classes.get(i)).getName())
						.startsWith(packageName)) {

					collectedNames.add(name);
				}
			}
		}
		collectClassNames(loader.getParent(), collectedNames, packageName);
	}

	/**
	 * Cached after the first lookup so getDeclaredField and setAccessible run only once.
	 */
	protected static Field classesField = null;

	// reflective access to the class loader's list of loaded classes
	protected static Field getClassesField() throws SecurityException,
			NoSuchFieldException {
		if (classesField == null) {
			classesField = ClassLoader.class.getDeclaredField(strings[0]);

			classesField.setAccessible(true);
		}

		return classesField;
	}

	private static final String[] strings = {
			unscramble(toScrambledChars("")),
			unscramble(toScrambledChars("")),
			unscramble(toScrambledChars("")) };

	private static char[] toScrambledChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra XOR, before unscramble applies its positional
		// masks.
		if (chars.length == 1) {
			chars[0] ^= 0x13;
		}
		return chars;
	}

	private static String unscramble(char[] chars) {
		// Each char is XORed with a mask chosen by position mod 5. Indexes 0, 5, 10 use 63, and
		// index 1 uses 47. The result is interned.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 63;
				break;
			case 1:
				mask = 47;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 48;
				break;
			default:
				mask = 19;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
