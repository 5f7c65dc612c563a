/*
 * Jackson model of a friend request that links a sender and a receiver by user id and carries the
 * sender's user name. Absent keys leave fields null, unknown keys are skipped, and null fields are
 * left out when the object is written.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pending friend request sent to the user; senderUserName is what the list shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FriendRequest {

    @JsonProperty("senderId")
    private String senderId;
    @JsonProperty("receiverId")
    private String receiverId;
    @JsonProperty("senderUserName")
    private String senderUserName;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderUserName() {
        return senderUserName;
    }

    public void setSenderUserName(String senderUserName) {
        this.senderUserName = senderUserName;
    }

    /**
     * Lists all three fields, each quoted, so an absent one prints as 'null'.
     */
    @Override
    public String toString() {
        return "FriendRequest{" +
                "senderId='" + senderId + '\'' +
                ", receiverId='" + receiverId + '\'' +
                ", senderUserName='" + senderUserName + '\'' +
                '}';
    }
}
