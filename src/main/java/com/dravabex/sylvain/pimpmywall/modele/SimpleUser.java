/*
 * Jackson model of a user cut down to an id and a user name; unknown JSON keys are skipped instead
 * of failing the read, and null fields are left out on writing.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user found by the user search: only the id and the name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleUser {

    @JsonProperty("userId")
    private String userId;
    @JsonProperty("userName")
    private String userName;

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

    /**
     * Both fields are quoted, so absent ones print as 'null'.
     */
    @Override
    public String toString() {
        return "SimpleUser{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
