/*
 * Jackson model of a full user account: id, email, password, user name, image URL and a list of
 * Friend objects nested under "friends". Reading skips unknown keys. Writing leaves out null
 * fields, so a User built with the five-argument constructor is written with no "friends" key.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The signed-in user as the backend knows it. DataManager.sendEditUser writes it back whole, so
 * every field here is sent. Null fields are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {

    @JsonProperty("userId")
    private String userId;
    @JsonProperty("email")
    private String email;
    /**
     * Kept and written as given; when it is not null it is part of any JSON produced from this
     * object.
     */
    @JsonProperty("password")
    private String password;
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("imageUrl")
    private String imageUrl;
    /**
     * Each element is read with Friend's own mapping; a missing key leaves the list null, not
     * empty.
     */
    @JsonProperty("friends")
    private List<Friend> friends;

    /**
     * Jackson uses this no-argument constructor to create the object before it fills the fields
     * from JSON.
     */
    public User() {
    }

    /**
     * Leaves friends null; setFriends has to be called for a list to be included.
     */
    public User(String userId, String email, String password, String userName, String imageUrl) {
        this.userId = userId;
        this.email = email;
        this.password = password;
        this.userName = userName;
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public List<Friend> getFriends() {
        return friends;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    /**
     * The password is left out, because UserProvider logs this text.
     */
    @Override
    public String toString() {
        return "User{" +
                "userId='" + userId + '\'' +
                ", email='" + email + '\'' +
                ", userName='" + userName + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", friends=" + friends +
                '}';
    }
}
