package alrarix.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ObjectPool {

    private long m_lExpirationTime = 7200000;// 2시간
    private int m_nMaxObjects = Integer.MAX_VALUE;
    private int m_nMinObjects = 0;

    private final HashMap m_hmLocked;
    private final HashMap m_hmUnlocked;

    abstract Object create() throws Exception;

    abstract boolean validate(Object object);

    abstract void expire(Object object);

    /**
     * ObjectPool Constructor
     */
    public ObjectPool() {
        m_hmLocked = new HashMap();
        m_hmUnlocked = new HashMap();

        m_lExpirationTime = Long.getLong(
                strings[2], Long.MAX_VALUE).longValue();
        m_nMaxObjects = Integer.getInteger(
                strings[1], Integer.MAX_VALUE).intValue();
        m_nMinObjects = Integer.getInteger(
                strings[3], 0).intValue();
    }

    /**
     * ObjectPool Constructor
     *
     * @param lExpirationTime
     * @param nMaxObjects
     * @param nMinObjects
     */
    public ObjectPool(long lExpirationTime, int nMaxObjects, int nMinObjects) {
        m_hmLocked = new HashMap();
        m_hmUnlocked = new HashMap();

        m_lExpirationTime = lExpirationTime;
        m_nMaxObjects = nMaxObjects;
        m_nMinObjects = nMinObjects;
    }

    /**
     * Object의 유효기간을 설정한다.<br>
     *      해당 유효기간이 지나면 Object는 Pool에서 사라진다.
     *
     * @param lExpirationTime 유효기간
     */
    public final void setExpirationTime(long lExpirationTime) {
        m_lExpirationTime = (lExpirationTime > 0) ? lExpirationTime : Long.MAX_VALUE;
    }

    /**
     * Object의 최대 생성 갯수를 설정한다.<br>
     *
     * @param nMaxObjects Object의 최대 갯수
     */
    public final void setMaxObjectNum(int nMaxObjects) {
        m_nMaxObjects = (nMaxObjects > 0 && nMaxObjects >= m_nMinObjects) ? nMaxObjects : Integer.MAX_VALUE;
    }

    /**
     * Object의 최소 생성 갯수를 설정한다.<br>
     *
     * @param nMinObjects Object의 최소 갯수
     */
    public final void setMinObjectNum(int nMinObjects) {
        m_nMinObjects = (nMinObjects >= 0 && nMinObjects <= m_nMaxObjects) ? nMinObjects : 0;
    }

    /**
     * Object의 유효기간을 반환한다.<br>
     *      해당 유효기간이 지나면 Object는 Pool에서 사라진다.
     *
     * @return 유효기간
     */
    public final long getExpirationTime() {
        return m_lExpirationTime;
    }

    /**
     * Pool에서 관리하는 Object의 최대 갯수를 반환한다.
     *
     * @return Object의 최대 갯수
     */
    public final int getMaxObjects() {
        return m_nMaxObjects;
    }

    /**
     * Pool에서 관리하는 Object의 최소 갯수를 반환한다.
     *
     * @return Object의 최소 갯수
     */
    public final int getMinObjects() {
        return m_nMinObjects;
    }

    /**
     * Pool 에서 관리하는 사용중/미사용중 Object의 갯수를 반환한다.
     *
     * @return [사용중 object 갯수, 미사용중 object 갯수] 형태의 배열
     */
    public final synchronized int[] getObjectPoolInfo() {
        int[] rInfo = new int[2];
        rInfo[0] = m_hmLocked.size();
        rInfo[1] = m_hmUnlocked.size();

        return rInfo;
    }

    /**
     * Pool에서 관리하는 Object의 숫자를 반환한다.
     *
     * @return Object의 숫자
     */
    public final synchronized int getTotalObjNumInPool() {
        return m_hmLocked.size() + m_hmUnlocked.size();
    }

    /**
     * Pool에서 사용되지 않는 Object의 숫자를 반환한다.
     *
     * @return Object의 숫자
     */
    public final int getUnusedObjNumInPool() {
        return m_hmUnlocked.size();
    }

    /**
     * Pool에서 사용중인 Object의 숫자를 반환한다.
     *
     * @return Object의 숫자
     */
    public final int getUsedObjNumInPool() {
        return m_hmLocked.size();
    }

    /**
     * Object Pool 을 초기화한다.<br>
     *      사용중인 목록에 있는 object는 목록에서 제거하고, 미사용중인 object는 <code>expire()</code>를 호출한다.
     */
    public synchronized void reset() {
        Set set = m_hmUnlocked.keySet();
        Object item;

        for (java.util.Iterator keys = set.iterator(); keys.hasNext(); ) {
            item = keys.next();

            expire(item);
        }

        m_hmUnlocked.clear();
        m_hmLocked.clear();
    }

    /**
     * Object Pool에서 Object을 하나 얻어온다.<br>
     * 사용 가능한 Object가 없으면 반환될 때까지 기다린다.
     *
     * @return Object
     */
    public final synchronized Object checkOut() throws Exception {
        Object key = null;

        Object invalidObject = null;

        while (true) {
            // 미사용중인 항목이 있는지 조사한다.
            if (m_hmUnlocked.size() > 0) {
                Iterator iterator = m_hmUnlocked.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    key = entry.getKey();

                    iterator.remove();

                    if (validate(key) == false) {
                        expire(key);

                        continue;
                    }

                    m_hmLocked.put(key, new Long(System.currentTimeMillis()));

                    return key;
                }
            }

            // 미사용중인 항목이 없으면, 최대 만들수 있는 개수를 초과하지 않으면 생성한다.
            if (m_hmLocked.size() + m_hmUnlocked.size() < m_nMaxObjects) {
                key = create();
                m_hmLocked.put(key, new Long(System.currentTimeMillis()));

                return key;
            }

            // 여기서 기다림.
            try {
                wait();
            }
            catch (InterruptedException ie) {

            }
        }
    }

    /**
     * 해당 Object를 Object Pool로 되돌린다.<br>
     * 만일 해당 Object가 Pool과 관련된 Object가 아니라면 해당 Object에 <code>expire()</code>를 호출한다.
     *
     * @param object 되돌리고자 하는 Object
     */
    public final synchronized void checkin(Object object) {
        if (object != null) {
            //S: 입력되는 Object가 사용중 항목에 속하는지를 검사한다.
            if (m_hmLocked.containsKey(object) == true) {
                m_hmLocked.remove(object);

                m_hmUnlocked.put(object, new Long(System.currentTimeMillis()));
            } else {
                expire(object);
            }

            notify();
        } else {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    /**
     * Object Pool에 속해 있는 Object의 유효기간이 지난것들을 정리하고,<br>
     * 최소 보장 객체 수만큼 생성해 준다.
     */
    private final synchronized void cleanUp() {
        long now = System.currentTimeMillis();
        Object key = null;

        if (m_lExpirationTime != Long.MAX_VALUE) {
            // 유효기간이 지난 항목들의 정리
            Object invalidObject = null;
            Iterator iterator = m_hmUnlocked.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                key = entry.getKey();

                if (now - ((Long) entry.getValue()).longValue() > m_lExpirationTime) {
                    iterator.remove();

                    expire(key);

                    key = null;
                }
            }
        }

        // 최소 생성 개수를 보장하는 객체 생성.
        while (m_hmLocked.size() + m_hmUnlocked.size() < m_nMinObjects) {
            try {
                m_hmUnlocked.put(create(), new Long(now));
            }
            catch (Exception ex) {
                System.err.println(new Date() + strings[4] + ex.getMessage());
                ex.printStackTrace();
                break;
            }
        }
    }

    /**
     * ObjectPool 관리를 위한 Clean-up Thread를 시작시킨다.
     *
     * @param interval 주기
     */
    public final void startCleanUpThread(final long interval) {
        final ObjectPool pool = this;

        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    pool.cleanUp();

                    try {
                        sleep(interval);
                    }
                    catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        };

        thread.setName(strings[5]);
        thread.setDaemon(true);
        thread.start();
    }

    private static final String[] strings = new String[]{


            decodeString(
                    toKeyedChars("")),

            decodeString(
                    toKeyedChars("")),

            decodeString(
                    toKeyedChars("")),

            decodeString(
                    toKeyedChars("")),

            decodeString(
                    toKeyedChars("")),

            decodeString(
                    toKeyedChars(""))
    };

    private static char[] toKeyedChars(String data) {
        char[] chars = data.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '#';
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= '/';
                    break;
                case 1:
                    chars[i] ^= 'o';
                    break;
                case 2:
                    chars[i] ^= '\016';
                    break;
                case 3:
                    chars[i] ^= '?';
                    break;
                case 4:
                default:
                    chars[i] ^= '#';
                    break;
            }
        }
        return new String(chars).intern();
    }

}
