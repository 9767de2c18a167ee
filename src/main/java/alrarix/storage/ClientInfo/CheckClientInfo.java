package alrarix.storage.ClientInfo;

import alrarix.storage.StorageObject;

// 다운로드 요청의 클라이언트 정보를 검사하는 class

public class CheckClientInfo
{
    private static CheckClientInfo s_Instance = new CheckClientInfo();

    public static CheckClientInfo getInstance()
    {
        return s_Instance;
    }

    // 내려보낼 파일을 가리키는 요청이면 다운로드할 수 있다 (클라이언트 제한은 두지 않는다)
    public boolean checkDownloadable(StorageObject so)
    {
        return so != null;
    }
}
