/*
 * Jackson model of one sent wallpaper: its id, the sender and receiver ids, a message, the image
 * URL, a Date and an ack flag. Reading skips unknown keys, and writing leaves out null fields,
 * though ack is a primitive and so is always written. Being Serializable, every field, the Date
 * included, has to stay serializable for Java serialization to write the object.
 */
package com.dravabex.sylvain.pimpmywall.modele;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A wallpaper sent from one user to another. Serializable because SendWallActivity returns the
 * one it sent through an Intent extra. The date is read as Jackson's default (epoch milliseconds
 * or an ISO-8601 text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Wallpaper implements Serializable {

    /**
     * Fixed serialization id, checked when a serialized Wallpaper is read back.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private String id;
    @JsonProperty("senderId")
    private String senderId;
    @JsonProperty("receiverId")
    private String receiverId;
    @JsonProperty("message")
    private String message;
    @JsonProperty("imageUrl")
    private String imageUrl;
    /**
     * A missing "date" key leaves this null. The getter and setter pass the Date object itself, so
     * changing it afterwards changes this wallpaper.
     */
    @JsonProperty("date")
    private Date date;
    /**
     * True once the receiver's device has set the wallpaper and acknowledged it.
     */
    @JsonProperty("ack")
    private boolean ack;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * A primitive, so a JSON object without "ack" reads as false.
     */
    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    /**
     * The date prints through Date.toString, in the device's default time zone.
     */
    @Override
    public String toString() {
        return "Wallpaper{" +
                "id='" + id + '\'' +
                ", senderId='" + senderId + '\'' +
                ", receiverId='" + receiverId + '\'' +
                ", message='" + message + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", date=" + date +
                ", ack=" + ack +
                '}';
    }
}
