package com.melmevik.Serko.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Body of the OAuth "token" endpoint (password and refresh_token grants), in the OWIN bearer
 * token form:
 * {"access_token", "token_type", "expires_in" (seconds), "refresh_token", "as:client_id",
 * ".issued", ".expires"}. The two dates are HTTP dates (RFC 1123, GMT), parsed by the Date
 * adapter of JsonUtils.defaultGson(). The token is stored (encrypted) as JSON written by the same
 * Gson, so it reads back with the same names.
 */
public class Token {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("as:client_id")
    private String clientId;

    @SerializedName(".issued")
    private Date issued;

    @SerializedName(".expires")
    private Date expires;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientId() {
        return clientId;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }
}
