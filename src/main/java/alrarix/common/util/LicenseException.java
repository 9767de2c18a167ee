package alrarix.common.util;

/**
 * 어플리케이션을 돌리기 위한 라이센스가 존재하지 않을때 발생하는 런타임 Exception이다.
 */
  
public class LicenseException extends CRuntimeException {

    public LicenseException() {
        super();
    }
    public LicenseException(String reason) {
        super(reason);
    } 
}
