/*
 * Stand-in launcher, not part of the program: starts the embedded Neo4j and the embeddings
 * stand-in on the ports that application.properties names, then the program itself.
 */
package stubs;

import cn.obriza.ObrizaApplication;

import java.nio.file.Path;

public class LocalServices {

    public static void main(String[] args) throws Exception {
        Neo4jServer.start(Path.of("data", "neo4j"), 7687);
        EmbeddingServer.start(8081);
        ObrizaApplication.main(args);
    }
}
