// Stand-in for Facebook's Graph API server, which can't be had here: an in-memory server with
// accounts, friendships (and which accounts installed the app), permissions, issued access
// tokens and app requests. A test seeds it with addAccount, addFriend and
// addRequest; the SDK stand-in logs in (logIn), sends game requests (sendRequest) and answers
// GraphRequests (answer) through it.
package com.facebook;

import android.os.Bundle;

import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import standin.Network;

public final class GraphServer {
    private static final String GRAPH_URL = "https://graph.facebook.com/v2.8/";
    private static final int DEFAULT_PAGE_SIZE = 25;
    private static final Random random = new Random();

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    // Account id -> ids of its friends.
    static final Map<String, Set<String>> friends = new HashMap<>();
    // Ids of the accounts that installed the app.
    static final Set<String> installedAccounts = new HashSet<>();
    // Account id -> permission -> "granted" or "declined".
    static final Map<String, Map<String, String>> permissions = new HashMap<>();
    // Issued token string -> account id.
    static final Map<String, String> tokens = new HashMap<>();
    // Request id -> recipient id -> {id, from, to, data}.
    static final Map<String, Map<String, JSONObject>> requests = new LinkedHashMap<>();

    private static final class Account {
        final String id;
        final String name;
        final String email;
        final String pictureUrl;

        Account(String id, String name, String email, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.pictureUrl = pictureUrl;
        }
    }

    private GraphServer() {
    }

    public static void addAccount(String id, String name, String email, String pictureUrl) {
        accounts.put(id, new Account(id, name, email, pictureUrl));
    }

    public static void addFriend(String userId, String friendId, boolean installed) {
        friendsOf(userId).add(friendId);
        friendsOf(friendId).add(userId);
        if (installed) {
            installedAccounts.add(friendId);
        } else {
            installedAccounts.remove(friendId);
        }
    }

    public static String addRequest(String fromId, String toId, String data) {
        return sendRequest(fromId, Collections.singletonList(toId), data);
    }

    // Logs the account in through the app: records the status of each requested permission and
    // issues a new token carrying every permission granted to the account so far.
    public static LoginResult logIn(String userId, Collection<String> requested, Collection<String> declined) {
        account(userId);
        Map<String, String> statuses = permissionsOf(userId);
        Set<String> recentlyGranted = new HashSet<>();
        for (String permission : requested) {
            boolean granted = !declined.contains(permission);
            if (granted && !"granted".equals(statuses.get(permission))) {
                recentlyGranted.add(permission);
            }
            statuses.put(permission, granted ? "granted" : "declined");
        }
        Set<String> granted = new HashSet<>();
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            if (entry.getValue().equals("granted")) {
                granted.add(entry.getKey());
            }
        }
        installedAccounts.add(userId);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return new LoginResult(new AccessToken(token, userId, granted), recentlyGranted);
    }

    // Stores one app request, under one new id, for each recipient.
    public static String sendRequest(String fromId, List<String> toIds, String data) {
        Account from = account(fromId);
        if (toIds.isEmpty()) {
            throw new FacebookException("No recipients");
        }
        String requestId;
        do {
            requestId = String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
        } while (requests.containsKey(requestId));
        Map<String, JSONObject> entries = new LinkedHashMap<>();
        try {
            for (String toId : toIds) {
                Account to = account(toId);
                JSONObject request = new JSONObject();
                request.put("id", requestId);
                request.put("from", new JSONObject().put("id", from.id).put("name", from.name));
                request.put("to", new JSONObject().put("id", to.id).put("name", to.name));
                request.put("data", data);
                entries.put(toId, request);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        requests.put(requestId, entries);
        return requestId;
    }

    static GraphResponse answer(AccessToken accessToken, String graphPath, String httpMethod, Bundle parameters) {
        if (!Network.isOnline()) {
            return error("No network connection");
        }
        String userId = accessToken == null ? null : tokens.get(accessToken.getToken());
        if (userId == null) {
            return error("Invalid OAuth access token");
        }
        try {
            String[] path = graphPath.replaceFirst("^/", "").split("/");
            if (path[0].equals("me")) {
                path[0] = userId;
            }
            Set<String> fields = fieldNames(parameters.getString("fields"));
            if (path.length == 1 && httpMethod.equals("DELETE")) {
                return new GraphResponse(deleteRequest(path[0], userId), null);
            }
            if (path.length == 1 && path[0].equals(userId)) {
                return new GraphResponse(user(userId, fields), null);
            }
            if (path.length == 1) {
                return new GraphResponse(readRequest(path[0], userId), null);
            }
            if (path.length == 2 && path[0].equals(userId) && path[1].equals("friends")) {
                return new GraphResponse(friendsPage(userId, accessToken.getToken(), "friends", true, fields, parameters), null);
            }
            if (path.length == 2 && path[0].equals(userId) && path[1].equals("invitable_friends")) {
                // Each friend listed here carries the account's real id, unlike the Graph API,
                // where the id of an invitable friend is an invite token rather than a user id.
                return new GraphResponse(friendsPage(userId, accessToken.getToken(), "invitable_friends", false, fields, parameters), null);
            }
            if (path.length == 2 && path[0].equals(userId) && path[1].equals("permissions")) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> entry : permissionsOf(userId).entrySet()) {
                    data.put(new JSONObject().put("permission", entry.getKey()).put("status", entry.getValue()));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
            // Any path or method not matched above ends here as an error in this stub, while the
            // real Graph API serves many more nodes and edges.
            return error("Unsupported request: " + httpMethod + " " + graphPath);
        } catch (FacebookException e) {
            return error(e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            return error(e.toString());
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    private static Account account(String id) {
        Account account = id == null ? null : accounts.get(id);
        if (account == null) {
            throw new FacebookException("Unknown Facebook account: " + id);
        }
        return account;
    }

    private static Set<String> friendsOf(String userId) {
        Set<String> set = friends.get(userId);
        if (set == null) {
            set = new LinkedHashSet<>();
            friends.put(userId, set);
        }
        return set;
    }

    private static Map<String, String> permissionsOf(String userId) {
        Map<String, String> statuses = permissions.get(userId);
        if (statuses == null) {
            statuses = new LinkedHashMap<>();
            permissions.put(userId, statuses);
        }
        return statuses;
    }

    private static boolean isGranted(String userId, String permission) {
        return "granted".equals(permissionsOf(userId).get(permission));
    }

    // "picture.type(square),id,name" -> {picture, id, name}; null when no fields were asked.
    private static Set<String> fieldNames(String fields) {
        if (fields == null) {
            return null;
        }
        Set<String> names = new HashSet<>();
        for (String field : fields.split(",")) {
            names.add(field.trim().split("[.({]")[0]);
        }
        return names;
    }

    private static boolean wants(Set<String> fields, String name) {
        return fields.contains(name);
    }

    private static JSONObject profile(Account account, Set<String> fields) throws JSONException {
        JSONObject object = new JSONObject();
        if (wants(fields, "id")) {
            object.put("id", account.id);
        }
        if (wants(fields, "name")) {
            object.put("name", account.name);
        }
        if (wants(fields, "picture")) {
            object.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.pictureUrl)));
        }
        return object;
    }

    private static JSONObject user(String userId, Set<String> fields) throws JSONException {
        Account account = account(userId);
        JSONObject object = profile(account, fields);
        if (wants(fields, "email") && account.email != null && isGranted(userId, "email")) {
            object.put("email", account.email);
        }
        return object;
    }

    // One page of the friends who installed the app (installed true) or did not. Without the
    // user_friends permission the list is empty.
    private static JSONObject friendsPage(String userId, String token, String edge, boolean installed,
                                          Set<String> fields, Bundle parameters) throws JSONException {
        List<Account> list = new ArrayList<>();
        if (isGranted(userId, "user_friends")) {
            for (String friendId : friendsOf(userId)) {
                if (accounts.containsKey(friendId) && installedAccounts.contains(friendId) == installed) {
                    list.add(accounts.get(friendId));
                }
            }
        }
        int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(DEFAULT_PAGE_SIZE)));
        if (limit <= 0) {
            limit = DEFAULT_PAGE_SIZE;
        }
        int start = Integer.parseInt(parameters.getString("offset", "0"));
        String after = parameters.getString("after");
        if (after != null) {
            start = Integer.parseInt(new String(Base64.getUrlDecoder().decode(after), StandardCharsets.UTF_8));
        }
        JSONArray data = new JSONArray();
        for (int i = Math.max(start, 0); i < list.size() && i < start + limit; i++) {
            JSONObject friend = profile(list.get(i), fields);
            if (wants(fields, "installed")) {
                friend.put("installed", installed);
            }
            data.put(friend);
        }
        JSONObject page = new JSONObject().put("data", data);
        int next = start + limit;
        if (next < list.size()) {
            String cursor = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(String.valueOf(next).getBytes(StandardCharsets.UTF_8));
            String url = GRAPH_URL + userId + "/" + edge + "?access_token=" + token
                    + (parameters.getString("fields") == null ? "" : "&fields=" + parameters.getString("fields"))
                    + "&limit=" + limit + "&offset=" + next + "&after=" + cursor;
            page.put("paging", new JSONObject().put("next", url));
        }
        return page;
    }

    // A recipient reads its own entry of the request.
    private static JSONObject readRequest(String requestId, String userId) throws JSONException {
        return new JSONObject(entriesFor(requestId, userId).get(userId).toString());
    }

    // A recipient deletes its own entry of the request.
    private static JSONObject deleteRequest(String requestId, String userId) throws JSONException {
        Map<String, JSONObject> entries = entriesFor(requestId, userId);
        entries.remove(userId);
        if (entries.isEmpty()) {
            requests.remove(requestId);
        }
        return new JSONObject().put("success", true);
    }

    // The entries of a request that this user received.
    private static Map<String, JSONObject> entriesFor(String requestId, String userId) {
        Map<String, JSONObject> entries = requests.get(requestId);
        if (entries == null || !entries.containsKey(userId)) {
            throw new FacebookException("Object with ID '" + requestId + "' does not exist");
        }
        return entries;
    }
}
