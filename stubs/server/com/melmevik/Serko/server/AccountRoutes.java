/*
 * Part of the stand-in for the app's API server (see ApiServer): sign-in tokens, passwords and the
 * expense (Incharge) profile.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.Password;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.requests.PasswordResetReqObj;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.incharge_api.requests.ProfileNotificationUpdateReqObj;

import static com.melmevik.Serko.server.ApiServer.Access.INCHARGE;
import static com.melmevik.Serko.server.ApiServer.Access.ONLINE;
import static com.melmevik.Serko.server.ApiServer.Access.OPEN;
import static com.melmevik.Serko.server.ApiServer.Access.TOKEN;

final class AccountRoutes {
    private static final int MIN_PASSWORD_LENGTH = 8;

    private AccountRoutes() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("POST", "token", OPEN, call -> {
            String grantType = call.form("grant_type");
            String clientId = call.form("client_id");
            if (grantType == null || clientId == null) {
                throw new ApiException(400, "invalid_request", "grant_type and client_id are required.");
            }
            if (store.client(clientId, String.valueOf(call.form("client_secret"))) == null) {
                throw new ApiException(400, "invalid_client", "The client is not known.");
            }
            if (grantType.equals("password")) {
                String scope = call.form("scope");
                UserAccount user = store.user(String.valueOf(call.form("username")));
                String password = user == null || scope == null ? null : user.passwords.get(scope);
                if (password == null || !password.equals(call.form("password"))) {
                    throw new ApiException(400, "invalid_grant", "The user name or password is incorrect.");
                }
                if (!user.scopes.contains(scope)) {
                    throw new ApiException(400, "invalid_scope", "This account may not use this service.");
                }
                return store.issue(user, scope, clientId);
            } else if (grantType.equals("refresh_token")) {
                Token token = store.refresh(call.form("refresh_token"), clientId);
                if (token == null) {
                    throw new ApiException(400, "invalid_grant", "The refresh token is not valid.");
                }
                return token;
            }
            throw new ApiException(400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
        });

        server.route("DELETE", "token", TOKEN, call -> {
            store.revoke(call.bearerToken());
            return new StatusResponse();
        });

        server.route("PUT", "travel/profile/password", ONLINE,
                call -> changePassword(call, ApiServer.SCOPE_ONLINE, call.user.profile));
        server.route("PUT", "expense/password", INCHARGE,
                call -> changePassword(call, ApiServer.SCOPE_INCHARGE, call.user.inchargeProfile));
        server.route("POST", "travel/profile/password/reset", OPEN,
                call -> resetPassword(call, ApiServer.SCOPE_ONLINE));
        server.route("POST", "expense/password/retrieveRequest", OPEN,
                call -> resetPassword(call, ApiServer.SCOPE_INCHARGE));

        server.route("GET", "expense/profile/notifications", INCHARGE, call -> call.user.inchargeProfile);
        server.route("PUT", "expense/profile/notifications", INCHARGE, call -> {
            ProfileNotificationUpdateReqObj request = call.body(ProfileNotificationUpdateReqObj.class);
            Profile profile = call.user.inchargeProfile;
            if (request.email != null && !request.email.isEmpty() && !request.email.equalsIgnoreCase(profile.email)) {
                throw ApiException.badRequest("The e-mail address is not this user's.");
            }
            profile.expenseApprovalNotificationEnabled = request.expenseApprovalNotificationEnabled;
            profile.itineraryApprovalNotificationEnabled = request.itineraryApprovalNotificationEnabled;
            return profile;
        });
    }

    private static Object changePassword(Call call, String scope, Profile profile) {
        Password request = call.body(Password.class);
        String current = call.user.passwords.get(scope);
        if (request.oldPassword == null || !request.oldPassword.equals(current)) {
            throw new ApiException(400, "invalid_password", "The current password is incorrect.");
        }
        if (request.newPassword == null || request.newPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new ApiException(400, "invalid_password",
                    "The new password must be at least " + MIN_PASSWORD_LENGTH + " characters long.");
        }
        if (request.newPassword.equals(current)) {
            throw new ApiException(400, "invalid_password", "The new password must differ from the current one.");
        }
        call.user.passwords.put(scope, request.newPassword);
        if (profile != null) profile.requiresPasswordChange = false;
        return new StatusResponse();
    }

    private static Object resetPassword(Call call, String scope) {
        PasswordResetReqObj request = call.body(PasswordResetReqObj.class);
        if (request.emailAddress == null || !request.emailAddress.contains("@")) {
            throw ApiException.badRequest("A valid e-mail address is required.");
        }
        UserAccount user = call.server.store.user(request.emailAddress);
        if (user == null || !user.scopes.contains(scope)) {
            throw ApiException.notFound("No account uses the e-mail address " + request.emailAddress + ".");
        }
        return new StatusResponse();
    }
}
