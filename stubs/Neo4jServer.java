/*
 * Stand-in launcher, not part of the program: starts the real Neo4j 5.26 (org.neo4j:neo4j from
 * Maven Central) embedded in this JVM, with its Bolt connector on localhost and its data in a
 * folder, so that the program and its tests have a database on this machine.
 */
package stubs;

import java.nio.file.Path;

import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

public class Neo4jServer {

    public static DatabaseManagementService start(Path folder, int port) {
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(folder)
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(service::shutdown));
        return service;
    }
}
