/*
 * Wraps Parse's blocking logIn in a Result, either Success with the user's object id and username
 * or Error with the ParseException; logout ends the Parse session.
 */
package com.torlalix.voicemash.data;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.torlalix.voicemash.data.model.LoggedInUser;

/**
 * Signs in and out through Parse.
 */
public class LoginDataSource {

    public Result<LoggedInUser> login(String username, String password) {
        try {
            // A synchronous network call, so it must run off the main thread.
            ParseUser user = ParseUser.logIn(username, password);
            return new Result.Success<>(new LoggedInUser(user.getObjectId(), user.getUsername()));
        } catch (ParseException e) {
            return new Result.Error<>(e);
        }
    }

    public void logout() {
        ParseUser.logOut();
    }
}
