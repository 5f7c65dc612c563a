/*
 * Jackson model of a backend answer holding only a success flag and an int status; the envelope
 * classes with a data field extend it.
 */
package com.dravabex.sylvain.pimpmywall.modele.envelope;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Backend answer with no data. status is ErrorFactory.SUCCESS_CODE (200) on success, otherwise
 * one of the ErrorFactory error codes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmptyEnvelope {

    /**
     * Both are primitives: an answer without "success" reads as false, one without "status" reads
     * as 0, and both are always written.
     */
    @JsonProperty("success")
    private boolean success;
    @JsonProperty("status")
    private int status;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "EmptyEnvelope{" +
                "success=" + success +
                ", status=" + status +
                '}';
    }
}
