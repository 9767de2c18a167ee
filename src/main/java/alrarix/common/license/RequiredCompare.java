/*
 * Orders licenses so that one appearing in another's getRequiredLicense list sorts ahead of it.
 */
package alrarix.common.license;

import java.util.Comparator;

class RequiredCompare implements Comparator {
	public int compare(Object obj1, Object obj2) {
		IProductLicense productLicense1 = (IProductLicense) obj1;
		IProductLicense productLicense2 = (IProductLicense) obj2;

		// Only obj2's requirements are consulted.
		String[] requiredLicense = productLicense2.getRequiredLicense();

		if ((requiredLicense != null) && (requiredLicense.length > 0)) {
			int i = 0;
			for (int j = requiredLicense.length; i < j; i++) {
				if (productLicense1.getLicenseKey().equals(requiredLicense[i]))
					return -1;
			}
		}
		// Never returns 0; unrelated pairs compare as 1.
		return 1;
	}
}
