package com.melmevik.Serko.data.model;

/**
 * The signed-in user an expense belongs to. Room embeds it as the id and userName columns.
 */
public class UserDetail {

    private Integer id;
    private String userName;

    public UserDetail() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
