/*
 * Jackson model for one page of wallpapers together with the cursor string returned alongside it,
 * read from and written to JSON through the annotated fields.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown JSON keys are skipped when reading, and null fields are left out when writing, so a page
 * without a cursor serializes with no "cursor" key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WallpaperPage {

    @JsonProperty("wallpaperList")
    private List<Wallpaper> wallpaperList;
    /**
     * The JSON key is "cursor", not the field name.
     */
    @JsonProperty("cursor")
    private String pageCursor;

    public List<Wallpaper> getWallpaperList() {
        return wallpaperList;
    }

    public void setWallpaperList(List<Wallpaper> wallpaperList) {
        this.wallpaperList = wallpaperList;
    }

    public String getPageCursor() {
        return pageCursor;
    }

    public void setPageCursor(String pageCursor) {
        this.pageCursor = pageCursor;
    }

    @Override
    public String toString() {
        return "WallpaperPage{" +
                "wallpaperList=" + wallpaperList +
                ", pageCursor='" + pageCursor + '\'' +
                '}';
    }
}
