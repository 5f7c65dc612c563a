/*
 * Holds one image search hit: the image and thumbnail URLs plus the width and height of each.
 * Every value is fixed by the constructor, since the class has no setters.
 */
package com.dravabex.sylvain.searchimagepicker.scrap;

/**
 * One image search result: the full image and its thumbnail, with their sizes in pixels.
 */
public class SearchImage
{
    private String imageUrl;
    private String thumbnailUrl;
    private int originalWidth;
    private int originalHeight;
    private int thumbnailWidth;
    private int thumbnailHeight;

    /**
     * Arguments run width before height, and the original size before the thumbnail size.
     */
    public SearchImage(String imageUrl, String thumbnailUrl, int originalWidth, int originalHeight, int thumbnailWidth, int thumbnailHeight)
    {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public int getThumbnailWidth()
    {
        return thumbnailWidth;
    }

    public int getThumbnailHeight()
    {
        return thumbnailHeight;
    }

    @Override
    public String toString()
    {
        // Sizes print as width x height, so a 640 by 480 original shows as original=640x480.
        return "SearchImage{" +
                "imageUrl='" + imageUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", original=" + originalWidth + "x" + originalHeight +
                ", thumbnail=" + thumbnailWidth + "x" + thumbnailHeight +
                '}';
    }
}
