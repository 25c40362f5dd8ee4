package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The stub server's commands for accounts (see StubServer): users with their profile,
 * notification setting and push token, the app settings, the server log and the web home page.
 * A user is the e-mail address the app signed in with at the sign-in service; the requests name
 * the user by uid, or by e-mail before the app knows its uid.
 */
class AccountCommands
{
    static void register(StubServer server)
    {
        // gu: email -> the user's id, 0 when there is no user with that address
        server.register("gu", r ->
        {
            JSONObject user = findByEmail(server, r.param("email"));
            return new JSONObject().put("user_id", user == null ? 0 : user.getInt("id"));
        });

        // li: login with email (a new address becomes a user), without it as a guest -> the
        // user and the app settings
        server.register("li", r ->
        {
            JSONObject reply = new JSONObject();
            if (r.param("email") != null)
                reply = userReply(findOrCreate(server, r.param("email")));
            else
                reply.put("user_id", 0);
            return reply.put("settings", server.m_data.getJSONObject("settings"));
        });

        // sp: name, note, phone of the user (named by uid, or by email for a new account)
        server.register("sp", r ->
        {
            JSONObject user = r.uid > 0 ? StubServer.findByID(server.state("users"), r.uid) : null;
            if (user == null && r.param("email") != null)
                user = findOrCreate(server, r.param("email"));
            if (user == null)
                return StubServer.error("You aren't logged in!");
            if (r.param("phone") == null || !r.param("phone").matches("[0-9]{10}"))
                return StubServer.error("Please enter a valid ten digit phone number.");
            user.put("name", value(r, "name")).put("note", value(r, "note")).put("phone", r.param("phone"));
            return userReply(user).put("success", true);
        });

        // ce: the signed-in user's new e-mail address, if no other user has it
        server.register("ce", r ->
        {
            JSONObject user = StubServer.findByID(server.state("users"), r.uid);
            if (user == null)
                return StubServer.error("You aren't logged in!");
            String email = value(r, "email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return StubServer.error("This isn't a valid e-mail address!");
            JSONObject other = findByEmail(server, email);
            if (other != null && other != user)
                return StubServer.error("The e-mail address specified is already in use!");
            user.put("email", email);
            return userReply(user).put("success", true);
        });

        // up: name=notifications (value 1|0) or name=fcm_token (the device's push token)
        server.register("up", r ->
        {
            JSONObject user = StubServer.findByID(server.state("users"), r.uid);
            if (user == null)
                return StubServer.error("You aren't logged in!");
            if ("notifications".equals(r.param("name")))
                user.put("notifications", "1".equals(r.param("value")));
            else if ("fcm_token".equals(r.param("name")))
                user.put("fcm_token", value(r, "value"));
            else
                return StubServer.error("Unknown setting " + r.param("name"));
            return new JSONObject().put("success", true);
        });

        // lg: a line for the server's log of the app
        server.register("lg", r ->
        {
            server.state("app_log").put(new JSONObject().put("uid", r.uid).put("did", value(r, "did")).put("line", value(r, "line")));
            return new JSONObject().put("success", true);
        });

        // home: the web home page (GET home?data=<JSON of the app and user>)
        server.register("home", r ->
        {
            JSONObject data = new JSONObject(r.param("data") == null || r.param("data").isEmpty() ? "{}" : r.param("data"));
            JSONObject user = StubServer.findByID(server.state("users"), data.optInt("uid", 0));
            String name = user != null && !user.optString("name").isEmpty() ? user.optString("name") : data.optString("email", "");
            StringBuilder html = new StringBuilder("<html><body><h1>");
            html.append(name.isEmpty() ? "Welcome!" : "Welcome back, " + escape(name) + "!").append("</h1><ul>");
            JSONArray locations = server.m_data.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++)
            {
                JSONObject location = locations.getJSONObject(i);
                html.append(String.format(Locale.US, "<li>%s, %s</li>", escape(location.getString("name")), escape(location.getString("address1"))));
            }
            html.append("</ul></body></html>");
            return new JSONObject().put("content_type", "text/html; charset=utf-8").put("content", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String value(StubServer.Request r, String name)
    {
        return r.param(name) == null ? "" : r.param(name);
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JSONObject findByEmail(StubServer server, String email)
    {
        JSONArray users = server.state("users");
        for (int i = 0; email != null && i < users.length(); i++)
        {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("email").equalsIgnoreCase(email.trim()))
                return user;
        }
        return null;
    }

    private static JSONObject findOrCreate(StubServer server, String email) throws Exception
    {
        JSONObject user = findByEmail(server, email);
        if (user == null)
        {
            JSONArray users = server.state("users");
            user = new JSONObject().put("id", StubServer.nextID(users)).put("email", email.trim())
                    .put("name", "").put("note", "").put("phone", "").put("notifications", false);
            users.put(user);
        }
        return user;
    }

    private static JSONObject userReply(JSONObject user) throws Exception
    {
        return new JSONObject().put("user_id", user.getInt("id")).put("email", user.getString("email"))
                .put("name", user.getString("name")).put("note", user.getString("note"))
                .put("phone", user.getString("phone")).put("notifications", user.getBoolean("notifications"));
    }
}
