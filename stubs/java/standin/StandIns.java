/*
 * Stand-in launcher (not part of the program): starts every stand-in server of stubs/ on
 * 127.0.0.1, each on the port of the URL that application.properties gives for it, serving from
 * a data folder of plain files (default stubs/data).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.contract.ContractServer;

public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data");
        List<AutoCloseable> servers = startAll(data);
        System.out.println(servers.size() + " stand-in servers run on 127.0.0.1 from " + data.toAbsolutePath() + "; Ctrl+C ends them.");
        Thread.currentThread().join();
    }

    /** Starts all stand-ins on the ports of the settings on the classpath; closing each ends it. */
    public static List<AutoCloseable> startAll(Path data) throws Exception {
        Properties settings = settings();
        List<AutoCloseable> servers = new ArrayList<>();
        servers.add(ContractServer.start(data, port(settings, "check.contract.validity.url"), settings));
        servers.add(standin.bea.BeaServer.start(data, port(settings, "bea.server.url")));
        servers.add(standin.ben.XtaServer.start(data, port(settings, "ben.server.url")));
        servers.add(standin.ben.BenRestServer.start(data, port(settings, "ben.um.url"), settings));
        servers.add(standin.ben.VasServer.start(data, port(settings, "ben.server.url")));
        return servers;
    }

    /** The application.properties on the classpath (the test one in tests). */
    public static Properties settings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = StandIns.class.getClassLoader().getResourceAsStream("application.properties")) {
            properties.load(in);
        }
        return properties;
    }

    /** The port of the URL that the setting names. */
    public static int port(Properties settings, String key) {
        return URI.create(settings.getProperty(key)).getPort();
    }
}
