package com.dravabex.sylvain.searchimagepicker.scrap;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleImageScraper
{
    private static final String TAG = GoogleImageScraper.class.getSimpleName();

    // Referrer sent with the search request.
    private static final String GOOGLE_COM_URL = "https://www.google.com/";

    /**
     * %s takes the search term, encoded; the size parameter from ImageSize is appended after the
     * whole string. The system property sip.search_url, when set, replaces it.
     */
    private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?site=imghp&tbm=isch&source=hp&q=%s&gws_rd=cr";

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";

    public List<SearchImage> startScraping(String searchTerm, ImageSize imageSize)
    {
        String url = String.format(System.getProperty("sip.search_url", GOOGLE_SEARCH_URL), Uri.encode(searchTerm));
        // ALL contributes an empty string, so no size filter is added.
        url += imageSize.getParam();

        List<SearchImage> images = new ArrayList<>();

        try {
            // Fetching HTML Document from Google Search Results
            Document document = Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .referrer(GOOGLE_COM_URL)
                    .get();

            //Elements matching CSS Class rg_meta selected by Jsoup
            Elements elements = document.select("div.rg_meta");

            // Only div.rg_meta elements are read; if none match, the returned list is empty.
            for(Element e : elements) {
                // Elements with no child are skipped; the first child holds the image metadata as
                // JSON text.
                if(e.childNodeSize() > 0) {

                    // Unescape the quotes, then parse the Json object
                    String json = e.childNode(0).toString();
                    // The child text still carries &quot; entities; replacing them gives parseable
                    // JSON.
                    json = json.replaceAll("&quot;", "\"");

                    JsonObject imageJson = (JsonObject) new JsonParser().parse(json);

                    // All six keys must be present; for a missing key get returns null and the
                    // next call throws.
                    String originalUrl = imageJson.get("ou").getAsString();
                    String thumbnailUrl = imageJson.get("tu").getAsString();
                    int originalWidth = imageJson.get("ow").getAsInt();
                    int originalHeight = imageJson.get("oh").getAsInt();
                    int thumbnailWidth = imageJson.get("tw").getAsInt();
                    int thumbnailHeight = imageJson.get("th").getAsInt();

                    SearchImage image = new SearchImage(originalUrl, thumbnailUrl, originalWidth, originalHeight, thumbnailWidth, thumbnailHeight);
                    images.add(image);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only printed; the caller gets the list built so far, possibly empty,
            // never null.
            e.printStackTrace();
        }

        return images;
    }

    public enum ImageSize
    {
        /**
         * Each param is appended verbatim to the search URL.
         */
        ALL(""), MEDIUM("&tbs=isz:m"), LARGE("&tbs=isz:l"), ICON("&tbs=isz:i");

        private String param;

        ImageSize(String param)
        {
            this.param = param;
        }

        String getParam()
        {
            return param;
        }
    }
}
