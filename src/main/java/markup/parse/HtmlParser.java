package markup.parse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Parses a page's HTML with jsoup; getDocument gives the parsed document.
 */
public class HtmlParser {
    private final Document document;

    private HtmlParser(Document document) {
        this.document = document;
    }

    public static HtmlParser parse(String html) {
        return new HtmlParser(Jsoup.parse(html));
    }

    public Document getDocument() {
        return document;
    }
}
