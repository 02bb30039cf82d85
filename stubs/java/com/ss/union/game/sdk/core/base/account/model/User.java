// Stand-in for the game SDK's user; it is not the SDK. It holds its values.
package com.ss.union.game.sdk.core.base.account.model;

public class User {
    public String open_id;
    public String token;

    public User(String open_id, String token) {
        this.open_id = open_id;
        this.token = token;
    }

    @Override
    public String toString() {
        return "User{open_id=" + open_id + "}";
    }
}
