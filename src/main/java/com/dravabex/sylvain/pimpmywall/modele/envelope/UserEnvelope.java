/*
 * Adds a single User under "data" to the success flag and status inherited from EmptyEnvelope.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravabex.sylvain.pimpmywall.modele.User;

/**
 * Backend answer carrying the signed-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserEnvelope extends EmptyEnvelope {

    /**
     * Null when the answer has no "data" key, which can happen even when success is true.
     */
    @JsonProperty("data")
    private User data;

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }

    /**
     * Uses the getters for the inherited fields, which are private to EmptyEnvelope.
     */
    @Override
    public String toString() {
        return "UserEnvelope{" +
                "success=" + isSuccess() +
                ", status=" + getStatus() +
                ", data=" + data +
                '}';
    }
}
