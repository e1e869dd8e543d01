/*
 * Mutable holder for the description of one report page: its type, the id of its database entry,
 * the entries it lists and their type, and a base path and an item path. The constructor sets all
 * six values, and each value has a plain getter and setter with no validation. The list is stored
 * by reference, so later changes the caller makes to it show through getPageItems.
 */
package torrotro.reports.testLog;

import java.nio.file.Path;
import java.util.List;

import torrotro.reports.reporterV2.db.DbEntry;

public class PageProperties {
    private String pageType;
    private int pageEntryId;
    private List<DbEntry> pageItems;
    private String pageItemsType;

    private Path basePath;
    private Path itemPath;

    public PageProperties(String pageType, int pageEntryId,
            List<DbEntry> pageItems, String pageItemsType,
            Path basePath, Path itemPath) {
        this.pageType = pageType;
        this.pageEntryId = pageEntryId;
        this.pageItems = pageItems;
        this.pageItemsType = pageItemsType;
        this.basePath = basePath;
        this.itemPath = itemPath;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public int getPageEntryId() {
        return pageEntryId;
    }

    public void setPageEntryId(int pageEntry) {
        this.pageEntryId = pageEntry;
    }

    public List<DbEntry> getPageItems() {
        return pageItems;
    }

    public void setPageItems(List<DbEntry> pageItems) {
        this.pageItems = pageItems;
    }

    public String getPageItemsType() {
        return pageItemsType;
    }

    public void setPageItemsType(String pageItemsType) {
        this.pageItemsType = pageItemsType;
    }

    public Path getBasePath() {
        return basePath;
    }

    public void setBasePath(Path basePath) {
        this.basePath = basePath;
    }

    public Path getItemPath() {
        return itemPath;
    }

    public void setItemPath(Path itemPath) {
        this.itemPath = itemPath;
    }
}
