package com.valbevan.fusionreactor.instancemanager.internal.edcontrols;

/**
 * A server of the Enterprise Dashboard as stored in the configuration at position count, under
 * "remoting.server.&lt;count&gt;" with the optional ".fruid" and ".script" keys.
 */
public class Server {

    private final int id;
    private final String name;
    private String url;
    private final boolean online;
    private final String password;
    private final String fruid;
    private final String script;
    private final int count;

    public Server(int id, String name, String url, boolean online, String password, String fruid, String script, int count) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.online = online;
        this.password = password;
        this.fruid = fruid;
        this.script = script;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFruid() {
        return fruid;
    }

    public String getScript() {
        return script;
    }

    /**
     * @return the position the server is stored at
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the stored value: id,name,url,online,password
     */
    public String saveString() {
        return id + "," + name + "," + url + "," + online + "," + password;
    }
}
