/*
 * Jackson model of a JSON object holding one "message" string; other keys are skipped, and a null
 * message is left out on writing.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Message shown at launch by HomeActivity; null or empty shows nothing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LaunchMessage {

    @JsonProperty("message")
    private String message;

    /**
     * Returns null when the JSON had no "message" key.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LaunchMessage{" +
                "message='" + message + '\'' +
                '}';
    }
}
