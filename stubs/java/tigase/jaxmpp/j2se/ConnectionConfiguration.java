// Stand-in for the jaxmpp connection settings (server, port, connection type).
package tigase.jaxmpp.j2se;

public class ConnectionConfiguration {
    public enum ConnectionType {
        socket, websocket, bosh
    }

    private volatile String server;
    private volatile int port;
    private volatile String boshService;
    private volatile ConnectionType connectionType = ConnectionType.socket;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBoshService(String boshService) {
        this.boshService = boshService;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
