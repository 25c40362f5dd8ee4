/*
 * Stand-in for the ordering backend, which cannot be had here (see README.md, stubs/): a small
 * working server on the JDK's HttpServer, on loopback. The app POSTs form-encoded parameters to
 * /<command> and gets JSON back. Its catalogue (locations, menus, coupons, gift cards, ...) is
 * read from data.json beside this folder; users and what they add are kept in memory as they
 * arrive. Every answer is computed from that data and the request.
 */
package com.lorvaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer
{
    /**
     * One request: its form parameters and the user it comes from (uid 0 = nobody signed in).
     */
    public static class Request
    {
        public final Map<String, String> params;
        public final int uid;

        Request(Map<String, String> params)
        {
            this.params = params;
            this.uid = intParam("uid", 0);
        }

        public String param(String name)
        {
            return params.get(name);
        }

        public int intParam(String name, int def)
        {
            try
            {
                return Integer.parseInt(params.get(name).trim());
            }
            catch (Exception e)
            {
                return def;
            }
        }

        public double doubleParam(String name, double def)
        {
            try
            {
                return Double.parseDouble(params.get(name).trim());
            }
            catch (Exception e)
            {
                return def;
            }
        }
    }

    public interface Command
    {
        JSONObject run(Request request) throws Exception;
    }

    private static StubServer s_server;

    private final HttpServer m_http;
    private final Map<String, Command> m_commands = new HashMap<>();
    /** the catalogue as read from data.json */
    public JSONObject m_data;
    /** users and what they add, kept as they arrive: users, orders, ... */
    public JSONObject m_state;
    /** every command received, oldest first: "cmd?params" */
    public final List<String> m_log = new ArrayList<>();

    /**
     * Starts the server on the port of the given address (http://127.0.0.1:<port>) once per
     * process and returns it.
     */
    public static synchronized StubServer startOnce(String strAddress) throws IOException
    {
        if (s_server == null)
            s_server = new StubServer(URI.create(strAddress).getPort());
        return s_server;
    }

    private StubServer(int port) throws IOException
    {
        reset();
        AccountCommands.register(this);
        LocationCommands.register(this);
        MenuCommands.register(this);
        OrderCommands.register(this);
        AddressCommands.register(this);
        PaymentCommands.register(this);
        HistoryCommands.register(this);

        m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_http.createContext("/", this::handle);
        m_http.start();
    }

    /**
     * Back to the catalogue as data.json has it, with no users.
     */
    public synchronized void reset()
    {
        try
        {
            File file = new File("stubs/server/data.json");
            m_data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            m_state = new JSONObject();
            m_log.clear();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void register(String strCommand, Command command)
    {
        m_commands.put(strCommand, command);
    }

    /**
     * The state array of the given name, created empty on first use.
     */
    public synchronized JSONArray state(String name)
    {
        JSONArray array = m_state.optJSONArray(name);
        if (array == null)
        {
            array = new JSONArray();
            try
            {
                m_state.put(name, array);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return array;
    }

    /**
     * The next free id among the objects of an array ("id" keys).
     */
    public static int nextID(JSONArray array)
    {
        int id = 0;
        for (int i = 0; i < array.length(); i++)
            id = Math.max(id, array.optJSONObject(i).optInt("id", 0));
        return id + 1;
    }

    public static JSONObject findByID(JSONArray array, int id)
    {
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.optJSONObject(i);
                if (o != null && o.optInt("id", 0) == id)
                    return o;
            }
        }
        return null;
    }

    public static JSONObject error(String message) throws Exception
    {
        return new JSONObject().put("error", message);
    }

    public synchronized void commandLogged(String entry)
    {
        m_log.add(entry);
    }

    public synchronized List<String> log()
    {
        return new ArrayList<>(m_log);
    }

    private static Map<String, String> parseForm(String body)
    {
        Map<String, String> params = new HashMap<>();
        if (body == null || body.isEmpty())
            return params;
        for (String pair : body.split("&"))
        {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try
        {
            String path = exchange.getRequestURI().getPath();
            String strCommand = path.startsWith("/") ? path.substring(1) : path;
            String form;
            try (InputStream is = exchange.getRequestBody())
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                is.transferTo(bytes);
                form = bytes.toString(StandardCharsets.UTF_8);
            }
            if (exchange.getRequestURI().getRawQuery() != null)
                form = form.isEmpty() ? exchange.getRequestURI().getRawQuery() : form + "&" + exchange.getRequestURI().getRawQuery();

            Command command = m_commands.get(strCommand);
            if (command == null)
            {
                status = 404;
                body = error("unknown command " + strCommand).toString().getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                commandLogged(strCommand + "?" + form);
                JSONObject reply;
                synchronized (this)
                {
                    reply = command.run(new Request(parseForm(form)));
                }
                if (reply.has("content_type"))
                {
                    type = reply.getString("content_type");
                    body = (byte[]) reply.get("content");
                }
                else
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            status = 500;
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }
}
