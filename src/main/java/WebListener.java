/*
 * Told by BrowserCanvas how a page load goes: state 1 when it starts, 2 while bytes arrive and 64
 * when it ends, with the percent done and, when the load failed, why.
 */
public interface WebListener {
    void onLoadStateChanged(int loadState, int percentComplete, Throwable t);
}
