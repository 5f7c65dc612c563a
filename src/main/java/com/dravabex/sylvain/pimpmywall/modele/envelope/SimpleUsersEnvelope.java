/*
 * Adds a "data" list of SimpleUser objects to the success flag and status inherited from
 * EmptyEnvelope.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravabex.sylvain.pimpmywall.modele.SimpleUser;

import java.util.List;

/**
 * Backend answer carrying the users found by a search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleUsersEnvelope extends EmptyEnvelope {

    /**
     * A missing "data" key leaves this null rather than an empty list.
     */
    @JsonProperty("data")
    private List<SimpleUser> data;

    public List<SimpleUser> getData() {
        return data;
    }

    public void setData(List<SimpleUser> data) {
        this.data = data;
    }

    /**
     * Reads success and status through the getters because those fields are private to
     * EmptyEnvelope.
     */
    @Override
    public String toString() {
        return "SimpleUsersEnvelope{" +
                "success=" + isSuccess() +
                ", status=" + getStatus() +
                ", data=" + data +
                '}';
    }
}
