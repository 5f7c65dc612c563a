/*
 * Adds one WallpaperPage object under "data" to the success flag and status inherited from
 * EmptyEnvelope.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravabex.sylvain.pimpmywall.modele.WallpaperPage;

/**
 * Backend answer carrying one page of wallpapers and the cursor of the next.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WallpapersPageEnvelope extends EmptyEnvelope {

    /**
     * Null when the answer has no "data" key; unknown keys inside it follow WallpaperPage's own
     * mapping.
     */
    @JsonProperty("data")
    private WallpaperPage data;

    public WallpaperPage getData() {
        return data;
    }

    public void setData(WallpaperPage data) {
        this.data = data;
    }

    /**
     * Uses the getters for the inherited fields, which are private to EmptyEnvelope.
     */
    @Override
    public String toString() {
        return "WallpapersPageEnvelope{" +
                "success=" + isSuccess() +
                ", status=" + getStatus() +
                ", data=" + data +
                '}';
    }
}
