/*
 * Adds a "data" list of Wallpaper objects to the success flag and status inherited from
 * EmptyEnvelope.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravabex.sylvain.pimpmywall.modele.Wallpaper;

import java.util.List;

/**
 * Backend answer carrying the wallpapers exchanged with a friend.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WallpapersEnvelope extends EmptyEnvelope {

    /**
     * A missing "data" key leaves this null rather than an empty list.
     */
    @JsonProperty("data")
    private List<Wallpaper> data;

    public List<Wallpaper> getData() {
        return data;
    }

    public void setData(List<Wallpaper> data) {
        this.data = data;
    }

    /**
     * Reads success and status through the getters because those fields are private to
     * EmptyEnvelope.
     */
    @Override
    public String toString() {
        return "WallpapersEnvelope{" +
                "success=" + isSuccess() +
                ", status=" + getStatus() +
                ", data=" + data +
                '}';
    }
}
