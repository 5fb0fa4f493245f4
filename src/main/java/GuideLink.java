/*
 * One query parameter of a guide page: BrowserCanvas.openGuide sends it as name=value.
 */
class GuideLink {
    String name, value;

    GuideLink(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
