/*
 * Runs GoogleImageScraper.startScraping on the AsyncTask background thread, using the term and
 * size given to the constructor. onPostExecute then passes the list to the Listener. The scraper
 * catches its own failures, so the listener still receives an empty or partial list.
 */
package com.dravabex.sylvain.searchimagepicker.scrap;

import android.os.AsyncTask;

import java.util.List;

public class GoogleImageScraperTask extends AsyncTask<Void, String, List<SearchImage>>
{
    private String search;
    private GoogleImageScraper.ImageSize imageSize;
    private Listener listener;

    public GoogleImageScraperTask(String search, GoogleImageScraper.ImageSize imageSize, Listener listener)
    {
        this.search = search;
        this.imageSize = imageSize;
        this.listener = listener;
    }

    @Override
    protected List<SearchImage> doInBackground(Void... voids)
    {
        return new GoogleImageScraper().startScraping(search, imageSize);
    }

    @Override
    protected void onPostExecute(List<SearchImage> result)
    {
        super.onPostExecute(result);
        listener.onImagesFound(result);
    }

    public interface Listener
    {
        void onImagesFound(List<SearchImage> result);
    }
}
