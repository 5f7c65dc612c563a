/*
 * Jackson model for a JSON object whose "images" array of strings becomes a list; other keys are
 * skipped on reading, and a null list is left out on writing.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Image URLs offered as profile pictures, read from user_base_url.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefaultImages {

    @JsonProperty("images")
    private List<String> images;

    /**
     * Null when the JSON had no "images" key.
     */
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return "DefaultImages{" +
                "images=" + images +
                '}';
    }
}
