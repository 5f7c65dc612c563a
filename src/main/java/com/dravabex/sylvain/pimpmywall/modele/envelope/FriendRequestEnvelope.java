/*
 * Adds a "data" list of FriendRequest objects to the success flag and status inherited from
 * EmptyEnvelope.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravabex.sylvain.pimpmywall.modele.FriendRequest;

import java.util.List;

/**
 * Backend answer carrying the friend requests sent to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FriendRequestEnvelope extends EmptyEnvelope {

    /**
     * A missing "data" key leaves this null rather than an empty list.
     */
    @JsonProperty("data")
    private List<FriendRequest> data;

    public List<FriendRequest> getData() {
        return data;
    }

    public void setData(List<FriendRequest> data) {
        this.data = data;
    }

    /**
     * Reads success and status through the getters because those fields are private to
     * EmptyEnvelope.
     */
    @Override
    public String toString() {
        return "FriendRequestEnvelope{" +
                "success=" + isSuccess() +
                ", status=" + getStatus() +
                ", data=" + data +
                '}';
    }
}
