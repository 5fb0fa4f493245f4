/*
 * One page of the browser's history. The icon flag is set by BrowserCanvas.getHistoryEntries while
 * the entry's page is held in the cache.
 */
class HistoryEntry {
    String url, title;
    boolean cached;

    HistoryEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }

    boolean hasIcon() {
        return cached;
    }
}
