package alrarix.common.license;

/**
 * Product별 License 객체 Interface
 * 
 */
public interface IProductLicense {
	/**
	 * 제품 초기화
	 */
	public void initProduct();

	/**
	 * 라이센스 유효성 검사
	 * 
	 */
	public void checkLicenseValidation(int checkNo);

	public String getLicenseKey();
	
	public String[] getRequiredLicense(); 

	/** * @return active */
	public boolean isActive();
	
	public boolean isECMLicense(); 
}
