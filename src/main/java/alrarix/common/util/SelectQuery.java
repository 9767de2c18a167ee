/*
 * Builds SQL SELECT text for several database dialects from clause fragments that callers add one
 * at a time, and keeps the bind values for its placeholders in the order they were added. Each add
 * method appends to its own list, and toString joins the lists in a fixed order: select, from,
 * where, paging bound, join conditions, group by, order by, lock. A paged query is wrapped in
 * generated outer queries: a row-number window for Oracle and three nested TOP layers for SQL
 * Server. Every keyword and separator comes by index from a string table built when the class
 * loads, and the dialect constant picks which fragments and branches apply.
 */
package alrarix.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instances are mutable builders, and toString reads their state without changing it. A nested
 * query added by addWhereInCondition is held by reference, so changes made to it later still show
 * up in the text of its parent.
 */
public class SelectQuery {
    /**
     * Cycled by decodeToString: the character at position i is XORed with keys[i % 5], so position
     * 5 uses the first key again.
     */
    private static final int keys[] = { 50, 100, 22, 64, 79 };
    public static final int ORDER_BY_ASC = 1;
    public static final int ORDER_BY_DESC = 2;
    public HashMap m_hmContext = null;
    /**
     * The constructors and setDBSource replace this default, and every dialect branch compares
     * against it, so set it before adding tables or order items that depend on the dialect.
     */
    protected int m_nDBSource = DBSource.ORACLE8X;
    protected Connection m_conn = null;
    protected ArrayList m_alSelectClause = new ArrayList();
    protected ArrayList m_alFromClause = new ArrayList();
    /**
     * Holds Strings and nested SelectQuery objects. getConcatenatedString appends each through
     * StringBuffer.append(Object), so a nested query is rendered by its own toString.
     */
    protected ArrayList m_alWhereClause = new ArrayList();
    /**
     * Rendered after the where clause and the Oracle row bound, and joined with the lookup string
     * at index 25 instead of the where join keyword.
     */
    protected ArrayList m_alWhereJoinClause = new ArrayList();
    /**
     * Each entry is stored as the item, a space and its direction, not as the bare item.
     */
    protected ArrayList m_alOrderByClause = new ArrayList();
    protected ArrayList m_alGroupByClause = new ArrayList();
    /**
     * Bind values in insertion order. getWherePSObject returns them in that order, so they line up
     * with the placeholders only if each value is added together with its condition.
     */
    protected ArrayList m_alSelectPSObject = new ArrayList();
    protected String m_szSelectIndexHint = "";
    protected String m_szFromIndexHint = "";
    protected String m_szDistinct = "";
    protected boolean m_bUseIndexHint = true;
    protected boolean m_bUseOrderBy = true;
    protected boolean m_bLockRows = false;
    protected boolean m_bLockNoWait = true;
    protected String m_szLockedColumn = "";
    /**
     * Filled only while the source is SQL Server or Sybase, with each item's direction flipped.
     * getOrderByClause reads it when bAsc is false.
     */
    private ArrayList reversedOrderByItems = new ArrayList();
    /**
     * Mirrors m_alFromClause only for tables added while the source is already SQL Server. It
     * never receives index hints, because setFromIndexHintString rewrites only m_alFromClause.
     */
    private ArrayList sqlServerFromTables = new ArrayList();
    private ArrayList orderByItems = new ArrayList();
    /**
     * setPage sets this to page times page size.
     */
    protected int m_nMaxRow;
    
    /**
     * A page number that starts at 1: page 1 starts at row 1. Zero turns off both paging branches
     * in toString.
     */
    protected int m_nPage;
    protected int m_nPageMaxRow;
    /**
     * When positive, it replaces the page size in the Oracle upper row bound.
     */
    protected int m_nFetchCount;
    
    /**
     * When nonzero, getSelectClause writes the lookup string at index 30 and this count after the
     * hint.
     */
    protected int m_nTop = 0;
    
    /**
     * A non-null value marks this query as nested in another query's where clause. toString then
     * puts the column and the lookup string at index 46 or 45 in front, depending on m_bInSelect,
     * and appends the lookup string at index 37 after.
     */
    protected String m_szInColumnName = null;
    protected boolean m_bInSelect;
    // For SQL SERVER ONLY
    private String joinTableSqlServer;
    /**
     * The SQL Server paging branch of toString uses this column, or the lookup string at index 42
     * when it is unset, to join the outer page back to the base tables.
     */
    private String joinColumnSqlServer;
    private String additionalWhereSqlServer;
    /**
     * When positive, getCurrentPageRowCount uses it to shrink the last page.
     */
    private int totalRows;
    /**
     * Filled by the static initializer; SQL fragments are taken from this table by index.
     */
    private static final String lookupStrings[];

    public SelectQuery() {
    }

    public SelectQuery(int nDBSource) {
        m_nDBSource = nDBSource;
    }

    /**
     * Reads the dialect from the connection through DBUtils. If that throws SQLException, it
     * prints the stack trace and falls back to ORACLE8X, but still keeps the connection.
     */
    public SelectQuery(Connection conn) {
        try {
            m_conn = conn;
            m_nDBSource = DBUtils.getDBSource(conn);
        } catch(SQLException se) {
            se.printStackTrace();
            m_nDBSource = DBSource.ORACLE8X;
        }

    }

    public boolean IsSQLServer() {
        return m_nDBSource == DBSource.SQLSERVER;
    }

    public boolean IsSybase() {
        return m_nDBSource == DBSource.SYBASE;
    }

    /**
     * Splits the argument with StringUtil's tokenizer and adds each trimmed token. A null or empty
     * result adds nothing.
     */
    public void addSelectColumn(String szSelectColumn) {
        String strSelectClause[] = StringUtil.getTokenizedTrimmedStringsWithDelimiter(szSelectColumn, "");

        if (strSelectClause == null || strSelectClause.length == 0) {
            return;
        }

        for (int i = 0; i < strSelectClause.length; ++i) {
            addSelectOneColumn(strSelectClause[i]);
        }
    }

    /**
     * Adds the value as given, with no null or duplicate check, unlike addFromTable.
     */
    public void addSelectOneColumn(String szSelectColumn) {
        m_alSelectClause.add(szSelectColumn);
    }

    public void removeAllSelectColumn() {
        m_alSelectClause.clear();
    }

    public boolean existFromTable(String szTable) {
        return m_alFromClause.contains(szTable);
    }

    /**
     * Null, empty and duplicate names are rejected. The null test comes first, so contains and
     * length never run on null.
     */
    public void addFromTable(String szFromTable) {
        if (szFromTable != null && !m_alFromClause.contains(szFromTable) && szFromTable.length() > 0) {
            m_alFromClause.add(szFromTable);
            if (IsSQLServer())
                sqlServerFromTables.add(szFromTable);
        }
    }

    /**
     * Duplicate text is ignored here, but the overload that takes a bind value adds duplicates, so
     * the placeholder count stays matched with its values.
     */
    public void addWhereCondition(String szWhereCondition) {
        if (szWhereCondition != null && szWhereCondition.length() > 0 && !m_alWhereClause.contains(szWhereCondition)) {
            m_alWhereClause.add(szWhereCondition);
        }
    }

    /**
     * No duplicate check, so repeated join conditions are all rendered.
     */
    public void addWhereJoinCondition(String szWhereJoinCondition) {
        if (szWhereJoinCondition != null && szWhereJoinCondition.length() > 0) {
            m_alWhereJoinClause.add(szWhereJoinCondition);
        }
    }

    /**
     * Builds the join condition text from the master and slave columns, then places it by dialect.
     * For ORACLE8X, the lookup string at index 16 is appended to the slave side. SQL Server,
     * UNISQL, ALTIBASE and CUBRID fold the whole join into one FROM entry. Every other dialect
     * adds both tables separately and puts the condition in the join clause.
     */
    public void addWhereOuterJoinCondition(String szMasterTable, String szMasterColumn, String szSlaveTable, String szSlaveColumn) {
        String sign = "";
        String comma = "";
        String actualJoin = "";
        String masterJoin = szMasterTable + "" + szMasterColumn;
        String slaveJoin = szSlaveTable + "" + szSlaveColumn;
        if(m_nDBSource == DBSource.ORACLE8X)
            slaveJoin += lookupStrings[16];
        else if(m_nDBSource == DBSource.SYBASE)
            actualJoin = "" + actualJoin;
        if(m_nDBSource == DBSource.SQLSERVER || m_nDBSource == DBSource.UNISQL || m_nDBSource == DBSource.ALTIBASE || m_nDBSource == DBSource.CUBRID) {
            String actualWhere = masterJoin + actualJoin + slaveJoin;
            String outerJoin = szMasterTable + lookupStrings[18] + szSlaveTable + lookupStrings[17] + actualWhere;
            addFromTable(outerJoin);
        } else {
            addFromTable(szMasterTable);
            addFromTable(szSlaveTable);
            m_alWhereJoinClause.add(masterJoin + " " + actualJoin + " " + slaveJoin);
        }
    }

    /**
     * A null bind value drops the condition as well, so no placeholder is left without a value.
     * The condition is not checked for duplicates.
     */
    public void addWhereCondition(String szWhereCondition, Object obj) {
        if (szWhereCondition == null || szWhereCondition.length() <= 0 || obj == null) {
            return;
        } else {
            m_alWhereClause.add(szWhereCondition);
            m_alSelectPSObject.add(obj);

            return;
        }
    }

    /**
     * Appends the condition once and then every array element in order, so a condition with
     * several placeholders gets its values in sequence.
     */
    public void addWhereCondition(String szWhereCondition, Object obj[]) {
        if ((!m_alSelectClause.contains(szWhereCondition) || szWhereCondition.indexOf("") != -1) && szWhereCondition != null && szWhereCondition.length() > 0 && obj != null) {
            m_alWhereClause.add(szWhereCondition);
            for (int i = 0; i < obj.length; i++) {
                m_alSelectPSObject.add(obj[i]);
            }
        }
    }

    /**
     * Adds the value even when it is null, and without any condition, so the caller keeps the
     * placeholder order.
     */
    public void addSelectPSObject(Object obj) {
        m_alSelectPSObject.add(obj);
    }

    public void addSelectPSObject(Object obj[]) {
        if (obj == null) {
            return;
        } else {
            for (int i = 0; i < obj.length; i++) {
                m_alSelectPSObject.add(obj[i]);
            }
	    return;
        }
    }

    public void setDBSource(int nDBSource) {
        m_nDBSource = nDBSource;
    }

    /**
     * Toggles: a second call clears distinct. getSelectClause emits it only when the query is not
     * paged, so an Oracle paged query carries it over to its outer wrapper.
     */
    public void setDistinct() {
        if (m_szDistinct.length() == 0) {
            m_szDistinct = lookupStrings[3];
        } else {
            m_szDistinct = "";
        }
    }

    /**
     * Uses the lookup string at index 4 as the hint option. When hints are disabled, nothing
     * changes. Only one select hint is kept, so a later call replaces an earlier one.
     */
    public void setIndexHint(String szTable, String szIndex) {
        if (m_bUseIndexHint) {
            m_szSelectIndexHint = getSelectIndexHintString(szTable, szIndex, lookupStrings[4]);

            setFromIndexHintString(szTable, szIndex);
        }
    }

    public void setIndexHint(String szTable, String szIndex, String szOption) {
        if (m_bUseIndexHint) {
            m_szSelectIndexHint = getSelectIndexHintString(szTable, szIndex, szOption);
            setFromIndexHintString(szTable, szIndex);
        }
    }

    /**
     * The hint is appended only if the table was added before and its entry still equals the plain
     * name, so a table that was already suffixed is not found again.
     */
    protected void setFromIndexHintString(String szTable, String szIndex) {
        String szTableHint = getFromIndexHintString(szIndex);
        int index = m_alFromClause.indexOf(szTable);

        if (index != -1) {
            String szProcessdTable = (String)m_alFromClause.get(index);
            m_alFromClause.set(index, szProcessdTable + szTableHint);
        }
    }

    public void addWhereInCondition(SelectQuery subQuery, String szColumnName) {
        addWhereInCondition(subQuery, szColumnName, true);
    }

    /**
     * A query that is already nested is rejected with IllegalArgumentException. The subquery
     * object itself is stored, and its bind values are not copied into this query's list.
     */
    public void addWhereInCondition(SelectQuery subQuery, String szColumnName, boolean bInSelect) {
        if (subQuery.isInSubQuery()) {
            throw new IllegalArgumentException(lookupStrings[24]);
        }
        subQuery.m_bInSelect = bInSelect;
        subQuery.m_szInColumnName = szColumnName;
        m_alWhereClause.add(subQuery);
    }

    public void setUseOrderBy(boolean bVal) {
        m_bUseOrderBy = bVal;
    }

    /**
     * ORDER_BY_DESC maps to the lookup string at index 22; any other value, including
     * ORDER_BY_ASC, maps to index 21.
     */
    public void addOrderByItem(String item, int type) {
        addOrderByItem(item, type == ORDER_BY_DESC ? lookupStrings[22] : lookupStrings[21]);
    }

    /**
     * Ignored entirely while setUseOrderBy(false) is in effect. The bare item also goes to
     * orderByItems, and for SQL Server or Sybase a reversed copy goes to reversedOrderByItems.
     */
    public void addOrderByItem(String item, String type) {
        if (!m_bUseOrderBy)
            return;
        if(!m_alOrderByClause.contains(item)) {
            m_alOrderByClause.add(item + " " + type);
        }
        if((IsSQLServer() || IsSybase()) && !reversedOrderByItems.contains(item))
            reversedOrderByItems.add(item + " " + (type.equals(lookupStrings[4]) ? lookupStrings[54] : lookupStrings[4]));
        if(!orderByItems.contains(item))
            orderByItems.add(item);
    }

    /**
     * Null, empty and duplicate items are rejected.
     */
    public void addGroupByItem(String item) {
        if(item != null && item.length() > 0 && !m_alGroupByClause.contains(item)) {
            m_alGroupByClause.add(item);
        }
    }

    public boolean isInSubQuery() {
        return m_szInColumnName != null;
    }

    public void setFetchCount(int fetchCount) {
        m_nFetchCount = fetchCount;
    }
    public int getFetchCount() {
        return m_nFetchCount;
    }
    public boolean isFetchCount() {
        return m_nFetchCount > 0;
    }
    @Override
    public String toString() {
        String strTemp = "";
        String strRownum = "";
        // Oracle paging window: page 3 with 10 rows per page gives rows 21 to 31 here. With a
        // fetch count of 5, the upper bound becomes 26.
        if (m_nPage != 0 && m_nDBSource == DBSource.ORACLE8X) {
            int nMinRoNumber = (m_nPage - 1) * m_nPageMaxRow + 1;
            int nMaxRoNumber = (nMinRoNumber + m_nPageMaxRow);

            if(isFetchCount()) nMaxRoNumber = nMinRoNumber + getFetchCount();

            // The row bound starts with the lookup string at index 50 when a where clause exists
            // and index 48 when none does. This keeps the text joined correctly either way.
            if(m_alWhereClause.size() > 0)
                strRownum = lookupStrings[50];
            else
                strRownum = lookupStrings[48];
            strRownum += lookupStrings[44] + nMaxRoNumber;

            strTemp = lookupStrings[38];
        }

        SelectQuery subQuery = null;

        StringBuffer szQuery = new StringBuffer();

        if (m_szInColumnName != null && m_bInSelect) {
            szQuery.append(" ").append(m_szInColumnName).append(lookupStrings[46]);
        } else
        if (m_szInColumnName != null && !m_bInSelect) {
            szQuery.append(" ").append(m_szInColumnName).append(lookupStrings[45]);
        }

        szQuery.append(getSelectClause()).append(strTemp).append(getFromClause(true)).append(getWhereClause(true)).append(strRownum).append(getWhereJoinClause(true)).append(getGroupByClause()).append(getOrderByClause()).append(getForUpdateClause());
        if (m_szInColumnName != null) {
            szQuery.append(lookupStrings[37]);
        }
        // Wraps the inner query as a FROM item of a new, unpaged query that applies the lower
        // bound 21 from the example. The outer query selects the columns without their prefixes
        // and copies the distinct flag.
        if (m_nPage != 0 && m_nDBSource == DBSource.ORACLE8X) {
            int nMinRoNumber = (m_nPage - 1) * m_nPageMaxRow + 1;
            int nMaxRoNumber = nMinRoNumber + m_nPageMaxRow;

            subQuery = new SelectQuery();

            if (m_szDistinct.length() > 0)
                subQuery.setDistinct();

            subQuery.addSelectColumn(getSelectColumn2());
            subQuery.addFromTable(lookupStrings[47] + szQuery.toString() + "");
            subQuery.addWhereCondition(lookupStrings[49] + nMinRoNumber);

            return subQuery.toString();
        }
        // Three layers for SQL Server. First, TOP page times size rows of the full query. Next,
        // TOP current page row count of those, in reversed order, which picks the last rows. Last,
        // a join back to the base tables and a re-sort in the original order, prefixed with the
        // join table.
        if (m_nPage != 0 && IsSQLServer()) {
            int nMaxRoNumber = (m_nPage - 1) * m_nPageMaxRow + 1 + m_nPageMaxRow;

            StringBuffer firstQuery = setTopKeyWord(szQuery, m_nPageMaxRow * m_nPage);
            String tmpAlias = lookupStrings[43];

            String actualFromClause= getFromClauseWithoutIndex(false);
            String secondOrderClause =  getOrderByClause(getJoinTable_SQLSERVER(actualFromClause)+ "", true);
            String thirdOrderClause = getOrderByClause(null, false);


            subQuery = new SelectQuery();
            subQuery.addSelectColumn(getSelectColumn2());
            subQuery.addFromTable(""  + firstQuery.toString() + lookupStrings[39] + tmpAlias);

            // With page 3, 10 rows and totalRows 25, the first layer takes TOP 30 and this layer
            // takes TOP 5, which are rows 26 to 30 of the candidates.
            firstQuery = setTopKeyWord(new StringBuffer(subQuery.toString()), getCurrentPageRowCount());
            firstQuery.append(thirdOrderClause);

            subQuery = new SelectQuery();
            subQuery.addSelectColumn(getSelectColumn());
            subQuery.addFromTable(""  + firstQuery.toString() + lookupStrings[39] + tmpAlias);

            firstQuery = new StringBuffer(subQuery.toString());
            // Uses sqlServerFromTables, so the re-join has no index hints. It is empty unless
            // tables were added while the dialect was SQL Server.
            firstQuery.append(lookupStrings[1] +actualFromClause );

            String JoinColumn = getJoinColumn_SQLSERVER();
            if(JoinColumn==null || JoinColumn.length()<=0)
                JoinColumn=lookupStrings[42];
            firstQuery.append(lookupStrings[41] + getJoinTable_SQLSERVER(actualFromClause)+ "" + JoinColumn + lookupStrings[40] + JoinColumn +" ");
            // Because of its setter, the additional condition is either empty or non-null here.
            if(additionalWhereSqlServer!=null && additionalWhereSqlServer.length()>0)
                firstQuery.append(lookupStrings[25] + getAdditionalWhereCondition_SQLSERVER() +" ");
            firstQuery = setTopKeyWord(firstQuery
                                       , getCurrentPageRowCount());
            firstQuery.append(secondOrderClause);

            return firstQuery.toString();
        } else {

            return szQuery.toString();
        }
    }

    public void setJoinTable_SQLSERVER(String joinTable)
    {
        this.joinTableSqlServer=joinTable;
    }
    /**
     * Falls back to the caller's default when no join table is set or it is empty.
     */
    protected String getJoinTable_SQLSERVER(String strDefaultTablename)
    {
        if(joinTableSqlServer!=null && joinTableSqlServer.length()>0)
            return joinTableSqlServer;
        else
            return strDefaultTablename;
    }
    public void setJoinColumn_SQLSERVER(String joinColumn)
    {
        this.joinColumnSqlServer=joinColumn;
    }
    protected String getJoinColumn_SQLSERVER()
    {
        return joinColumnSqlServer;
    }
    public void setTotalRows(int rows)
    {
        this.totalRows=rows;
    }
    protected int getTotalRows()
    {
        return this.totalRows;
    }
    /**
     * With 10 rows per page on page 3 and totalRows 25, this returns 10 - (30 - 25) = 5. When
     * totalRows is zero or reaches page times size, it returns the full page size.
     */
    protected int getCurrentPageRowCount() {
        if(totalRows>0 && totalRows<m_nPageMaxRow*m_nPage)
            return m_nPageMaxRow-(m_nPageMaxRow*m_nPage-totalRows);
        return m_nPageMaxRow;
    }
    public void setAdditionalWhereCondition_SQLSERVER(String x)
    {
        // Null is stored as an empty string, so toString's length check skips the clause.
        if(x==null) additionalWhereSqlServer ="";
        else additionalWhereSqlServer=x;
    }
    public String getAdditionalWhereCondition_SQLSERVER()
    {
        return additionalWhereSqlServer;
    }

    /**
     * Looks for the lookup string at index 35, then index 34. At seven characters past the start
     * of the first match, it inserts the lookup string at index 30, the count and a space. It
     * changes the buffer passed in and returns that same buffer, unchanged if there is no match.
     */
    protected StringBuffer setTopKeyWord(StringBuffer query, int topCount) {
        int index = query.toString().indexOf(lookupStrings[35]);
        if(index==-1)
            index=query.toString().indexOf(lookupStrings[34]);
        if(index==-1)
            index=query.toString().indexOf(lookupStrings[35]);
        if(index!=-1)
            query.insert(index+7,lookupStrings[30] + topCount + " ");
        return query;
    }

    protected void setTop(int topCount) {
        this.m_nTop = topCount;
    }

    /**
     * Holds the rendered query followed by one line per bind value, with its position.
     */
    public String getDebugInfo(String szInfo) {
        StringBuffer szDebugInfo = new StringBuffer();

        szDebugInfo.append(szInfo);

        szDebugInfo.append(lookupStrings[15] + toString() + "\n");
        Object wherePSObject[] = getWherePSObject();

        for (int i = 0; wherePSObject != null && i < wherePSObject.length; i++) {
            szDebugInfo.append(lookupStrings[13] + i + lookupStrings[14] + wherePSObject[i] + "\n");
        }

        return szDebugInfo.toString();
    }

    /**
     * Emits the keyword, distinct (only when not paged), the select hint, the top count and then
     * the columns. With no columns it throws IllegalArgumentException.
     */
    public String getSelectClause() {

        StringBuffer szSelectClause = new StringBuffer(lookupStrings[31]);
        if (m_nPage == 0) {
            szSelectClause.append(m_szDistinct);
        }
        szSelectClause.append(m_szSelectIndexHint);

        if (m_alSelectClause.size() == 0)
            throw new IllegalArgumentException(lookupStrings[2]);
        if ( m_nTop != 0 )
            szSelectClause.append(lookupStrings[30] + m_nTop + " ");
        szSelectClause.append(getConcatenatedString(m_alSelectClause.iterator(), lookupStrings[1]));

        return szSelectClause.toString();
    }

    public String getSelectColumn() {
        StringBuffer szSelectColumn = new StringBuffer();

        if (m_alSelectClause.size() == 0)
            throw new IllegalArgumentException(lookupStrings[2]);
        else
            szSelectColumn.append(getConcatenatedString(m_alSelectClause.iterator(), lookupStrings[1]));

        return szSelectColumn.toString();
    }

    /**
     * Like getSelectColumn, but each column goes through getConcatenatedStringWithoutPrefix, which
     * keeps only the last space-separated word, so aliases are kept and prefixes dropped for outer
     * wrappers.
     */
    public String getSelectColumn2() {
        StringBuffer szSelectColumn = new StringBuffer();

        if (m_alSelectClause.size() == 0)
            throw new IllegalArgumentException(lookupStrings[2]);
        else
            szSelectColumn.append(getConcatenatedStringWithoutPrefix(m_alSelectClause.iterator(), lookupStrings[1]));

        return szSelectColumn.toString();
    }

    /**
     * Returns a new array in insertion order; an empty query gives an empty array.
     */
    public Object[] getWherePSObject() {
        return m_alSelectPSObject.toArray();
    }

    public String getFromClause(boolean bIncludeKeyword) {
        if (m_alFromClause.size() == 0)
            return "";
        StringBuffer szFromClause = new StringBuffer();

        if (bIncludeKeyword)
            szFromClause.append(lookupStrings[36]);
        szFromClause.append(getConcatenatedString(m_alFromClause.iterator(), lookupStrings[1]));

        return szFromClause.toString();
    }
    /**
     * Starts with the lookup string at index 12 instead of index 36, and reads the hint-free SQL
     * Server table list.
     */
    public String getFromClauseWithoutIndex(boolean bIncludeKeyword) {
        if (sqlServerFromTables.size() == 0)
            return "";
        StringBuffer szFromClause = new StringBuffer();

        if (bIncludeKeyword)
            szFromClause.append(lookupStrings[12]);
        szFromClause.append(getConcatenatedString(sqlServerFromTables.iterator(), lookupStrings[1]));

        return szFromClause.toString();
    }

    public String getWhereClause(boolean bIncludeKeyword) {
        return getWhereClause(bIncludeKeyword, lookupStrings[0]);
    }

    /**
     * joinType is padded with spaces on both sides before the where items are joined.
     */
    public String getWhereClause(boolean bIncludeKeyword, String joinType) {
        if (m_alWhereClause.size() == 0)
            return "";
        StringBuffer szWhereClause = new StringBuffer();

        if (bIncludeKeyword)
            szWhereClause.append(lookupStrings[23]);

        joinType = " " + joinType + " ";
        szWhereClause.append(getConcatenatedString(m_alWhereClause.iterator(), joinType));

        return szWhereClause.toString();
    }

    /**
     * With no where clause, the join conditions start it with the lookup string at index 23.
     * Otherwise they are connected to it with index 25.
     */
    public String getWhereJoinClause(boolean bIncludeKeyword) {
        if (m_alWhereJoinClause.size() == 0)
            return "";
        String szWherePrefix = "";

        if (bIncludeKeyword)
            szWherePrefix = m_alWhereClause.size() == 0 ? lookupStrings[23] : lookupStrings[25];

        StringBuffer szJoinJoinClause = new StringBuffer(szWherePrefix);
        szJoinJoinClause.append(getConcatenatedString(m_alWhereJoinClause.iterator(), lookupStrings[25]));

        return szJoinJoinClause.toString();
    }

    public String getOrderByClause() {
        return getOrderByClause(null, true);
    }

    /**
     * bAsc picks the stored order items or their reversed copies. With a join table name, each
     * whole item, direction included, is prefixed with that name.
     */
    protected String getOrderByClause(String joinTableName, boolean bAsc) {
        if (m_alOrderByClause.size() == 0)
            return "";
        StringBuffer szOrderByClause = new StringBuffer(lookupStrings[55]);
        ArrayList workingClause =  bAsc?m_alOrderByClause:reversedOrderByItems;
        if (joinTableName != null && joinTableName.length() > 0) {
            szOrderByClause.append(concatenateWithReplacedPrefix(workingClause.iterator(), lookupStrings[32], joinTableName, false));
        } else {
            szOrderByClause.append(getConcatenatedString(workingClause.iterator(), lookupStrings[32]));
        }

        return szOrderByClause.toString();
    }

    /**
     * Returns null, not an empty string, when there are no order items. The lookup strings at
     * indexes 6 and 5 are removed from the joined text.
     */
    protected String getOrderByColumn(boolean bIncludePrefix) {
        if (m_alOrderByClause.size() == 0)
            return null;
        String szOrderByItem = "";
        String orderCause=null;
        if(bIncludePrefix)
            orderCause=getConcatenatedString(m_alOrderByClause.iterator(), lookupStrings[1]);
        else
            orderCause=getConcatenatedStringWithoutPrefix(m_alOrderByClause.iterator(), lookupStrings[1],false);
        orderCause=StringUtil.replace(orderCause,lookupStrings[6],"");
        orderCause=StringUtil.replace(orderCause,lookupStrings[5],"");
        return orderCause;
	}

    public String getGroupByClause() {
        if (m_alGroupByClause.size() == 0)
            return "";
        StringBuffer szOrderByClause = new StringBuffer(lookupStrings[33]);
        szOrderByClause.append(getConcatenatedString(m_alGroupByClause.iterator(), lookupStrings[32]));

        return szOrderByClause.toString();
    }

    public void setMaxRow(int nMaxRow) {
        m_nMaxRow = nMaxRow;
    }

    /**
     * Also sets the max row count: page 2 with 20 rows per page gives 40.
     */
    public void setPage(int nPage, int nPageMaxRow) {
        m_nPage = nPage;
        m_nPageMaxRow = nPageMaxRow;
        setMaxRow(nPage * nPageMaxRow);

    }

    public int getMaxRow() {
        return m_nMaxRow;
    }

    public int getDBSource() {
        return m_nDBSource;
    }

    public void setUseIndexHint(boolean useIndex) {
        m_bUseIndexHint = useIndex;
    }

    public boolean useIndexHint() {
        return m_bUseIndexHint;
    }

    public void setLockRows(boolean isLockRows) {
        m_bLockRows = isLockRows;
    }

    /**
     * Naming a column turns row locking on as well.
     */
    public void setLockRows(String szColumnName)
    {
        m_bLockRows = true;
        m_szLockedColumn=szColumnName;
    }

    public void setLockRowsNoWait(boolean isNoWait) {
        m_bLockNoWait = isNoWait;
    }

    /**
     * Starts with the lookup string at index 53, adds the column after index 52 if one was set,
     * then index 51. Because m_bLockNoWait starts true, index 51 is added unless
     * setLockRowsNoWait(false) was called.
     */
    public String getForUpdateClause() {
        if (!m_bLockRows)
            return "";
        StringBuffer szForUpdateClause = new StringBuffer();

        szForUpdateClause.append(lookupStrings[53]);
        if (m_szLockedColumn != null && m_szLockedColumn.length() > 0) {
            szForUpdateClause.append(lookupStrings[52]).append(m_szLockedColumn);
        }
        if (m_bLockNoWait) {
            szForUpdateClause.append(lookupStrings[51]);
        }

        return szForUpdateClause.toString();
    }

    /**
     * The first item has no separator and each later item is preceded by joinKeyword, so one item
     * gives just that item and an empty iterator gives an empty string.
     */
    protected String getConcatenatedString(Iterator it, String joinKeyword) {
        StringBuffer szConcanatedItem = new StringBuffer();

        if (it.hasNext())
            szConcanatedItem.append( it.next());
        while (it.hasNext()) {
            szConcanatedItem.append(joinKeyword).append(it.next());
        }

        return szConcanatedItem.toString();
    }

    protected String getConcatenatedStringWithoutPrefix(Iterator it, String joinKeyword) {
        return getConcatenatedStringWithoutPrefix(it, joinKeyword, true);
    }

    /**
     * With bBlank true, each item keeps only its last space-separated word. With bBlank false, an
     * item that contains a space keeps the text before its first space, and any other item is kept
     * whole.
     */
    protected String getConcatenatedStringWithoutPrefix(Iterator it, String joinKeyword, boolean bBlank) {
        StringBuffer szConcanatedItem = new StringBuffer();

        boolean bFirst = true;
        String nextItemName = null;
        while (it.hasNext()) {
            if (!bFirst) {
                szConcanatedItem.append(joinKeyword);
            } else {
                bFirst = false;
            }

            nextItemName = it.next().toString().trim();
            nextItemName = nextItemName.substring(nextItemName.indexOf("") + 1);
            if (!bBlank && nextItemName.indexOf(" ") != -1) {
                szConcanatedItem.append(nextItemName.substring(0, nextItemName.indexOf(" ")));
            } else {
                szConcanatedItem.append(nextItemName.substring(nextItemName.lastIndexOf(" ") + 1));
            }
        }

        return szConcanatedItem.toString();
    }

    /**
     * Puts the prefix in front of every item, the first included.
     */
    public String getConcatenatedStringWithPrefix(Iterator it, String joinKeyword, String prefix) {
        StringBuffer szConcanatedItem = new StringBuffer();

        if (it.hasNext())
            szConcanatedItem.append(prefix).append(it.next());
        while (it.hasNext()) {
            szConcanatedItem.append(joinKeyword).append(prefix).append(it.next());
        }

        return szConcanatedItem.toString();
    }

    /**
     * ORACLE8X and ALTIBASE wrap the option between the lookup strings at indexes 10 and 9; other
     * dialects get an empty hint. The lookup strings at indexes 7 and 11 in the hint are then
     * replaced with the table and index names.
     */
    protected String getSelectIndexHintString(String szTable, String szIndex, String szOption) {
        String indexHint = "";
        if (m_nDBSource == DBSource.ORACLE8X || m_nDBSource == DBSource.ALTIBASE) {
            indexHint = lookupStrings[10] + szOption + lookupStrings[9];
        } else if (m_nDBSource == DBSource.ALTIBASE) {
            indexHint = lookupStrings[8] + szOption + lookupStrings[9];
        }


        if (szTable != null) {
                indexHint = StringUtil.replace(indexHint, lookupStrings[7], szTable);
        }
        if (szIndex != null) {
            indexHint = StringUtil.replace(indexHint, lookupStrings[11], szIndex);
        }

        return indexHint;
    }

    /**
     * Sybase and SQL Server use different templates; any other dialect gets an empty suffix, so
     * setFromIndexHintString leaves the table unchanged.
     */
    protected String getFromIndexHintString(String szIndex) {
        String szIndexHint = "";

        if (m_nDBSource == DBSource.SYBASE) {
            szIndexHint = lookupStrings[20];
        } else if (m_nDBSource == DBSource.SQLSERVER) {
            szIndexHint = lookupStrings[19];
        }

        if (szIndex != null) {
                szIndexHint = StringUtil.replace(szIndexHint, lookupStrings[11], szIndex);
        }

        return szIndexHint;
    }

    protected String getConcatenatedStringWithReplacePrefix(Iterator it, String joinKeyword, String prefix) {
        return concatenateWithReplacedPrefix(it, joinKeyword, prefix, true);
    }

    /**
     * With bBlankLastWord true, only the last space-separated word of each item follows the
     * prefix. With false, the whole item follows it, which is how getOrderByClause keeps each
     * direction.
     */
    private String concatenateWithReplacedPrefix(Iterator it, String joinKeyword, String prefix, boolean bBlankLastWord) {
        StringBuffer szConcanatedItem = new StringBuffer();

        boolean bFirst = true;
        String nextItemName = null;
        while (it.hasNext()) {
            if (!bFirst) {
                szConcanatedItem.append(joinKeyword);
            } else {
                bFirst = false;
            }

            nextItemName = it.next().toString().trim();
            nextItemName = nextItemName.substring(nextItemName.indexOf("") + 1);
            if(bBlankLastWord)
                szConcanatedItem.append(prefix+"").append(nextItemName.substring(nextItemName.lastIndexOf(" ") + 1));
            else
                szConcanatedItem.append(prefix+"").append(nextItemName);
        }

        return szConcanatedItem.toString();
    }

    /**
     * Prints a sample: two fixed items joined with the lookup string at index 1, each with the
     * prefix at index 26 and its direction kept.
     */
    public static void main(String args[]) {
        SelectQuery q = new SelectQuery();

        ArrayList al = new ArrayList();
        al.add(lookupStrings[27]);
        al.add(lookupStrings[28]);

        String test = q.concatenateWithReplacedPrefix(al.iterator(), lookupStrings[1], lookupStrings[26], false);

        System.out.println(lookupStrings[29] + test);
    }


    /**
     * Only a one-character string has its character XORed with 'O'; longer strings pass through
     * unchanged.
     */
    private static char [] toXorCharArray(String s)
     {
       char [] chars = s.toCharArray();
       if ( chars.length == 1 )
          chars[0] ^= 'O';
       return chars;
     }

    /**
     * Changes the passed array in place and returns an interned String made from it.
     */
    private static String decodeToString (char [] s) {
        String str = null;
        int n = s.length;
        char ss[] = s;
        for (int i = 0; i < n; i++) {
            int k = keys[i % keys.length];
            ss[i] = (char) (ss[i] ^ k);
        }
        str = new String(ss);
         return str.intern();
    }

    static {
        // Each entry is built by toXorCharArray and then decodeToString, and the table is filled
        // before any instance or the main method can use it.
        lookupStrings = new String[] {
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray ("")),
            decodeToString (toXorCharArray (""))
        };
    }
}
