package basetools;

/**
 * Paging state of a list page: the rows asked for, the limit clause built from them and the total found.
 */
public class PageInfo {

    public int startRow = 0;
    public int rowLimit = 0;
    public int totalRecords = 0;
    public int maxRows = 50;
    public int endRow = 0;
    public boolean counted = false;
    public boolean paginated = false;
    public String limitClause = "";

    /**
     * Lets countTotalRecords read the total with FOUND_ROWS() after the limited query.
     */
    public String getSelectPrefix() {
        return "SQL_CALC_FOUND_ROWS ";
    }
}
