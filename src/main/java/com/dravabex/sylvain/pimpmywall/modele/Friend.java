/*
 * Jackson model of a friend entry with an id, a user name and an image URL, all strings; unknown
 * JSON keys are skipped and null fields are left out on writing.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A friend of the user. Serializable because screens pass it in Bundles and Intents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Friend implements Serializable {

    /**
     * Fixed id that Java serialization checks when it reads an object back, in place of one
     * computed from the class's members; it has to change when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("userId")
    private String userId;
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("imageUrl")
    private String imageUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Each value is quoted, so a missing one prints as 'null'.
     */
    @Override
    public String toString() {
        return "Friend{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
