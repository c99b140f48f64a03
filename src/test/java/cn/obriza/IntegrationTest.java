/*
 * Base class for the HTTP tests. The static block brings up Neo4j and the embeddings server before
 * Spring asks for the dynamic properties, and those properties point the application at both
 * servers and at a dataset folder under the temporary directory. Subclasses share the rest client,
 * the Neo4j client and the helpers that create a dataset, upload files and check for an index.
 */
package cn.obriza;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.vo.NewDataset;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.neo4j.core.Neo4jClient;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

import stubs.EmbeddingServer;
import stubs.Neo4jServer;

/**
 * Runs the program as it starts, against the embedded Neo4j and the embeddings stand-in, both
 * started once for all tests on free ports; every test begins with an empty database and folder.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class IntegrationTest {
    static final Path folder;
    static final int neo4jPort;
    static final int embeddingPort;

    static {
        // A static block runs when the class loads, before the context starts, so both ports are
        // known when properties is called.
        try {
            folder = Files.createTempDirectory("obriza");
            // Neo4jServer.start takes a fixed port, so a free one is found by opening a socket on
            // port 0 and reading the port it got before closing it.
            try (ServerSocket socket = new ServerSocket(0)) {
                neo4jPort = socket.getLocalPort();
            }
            Neo4jServer.start(folder.resolve("neo4j"), neo4jPort);
            // EmbeddingServer binds port 0 itself, and the real port is read back from the running
            // server.
            embeddingPort = EmbeddingServer.start(0).getAddress().getPort();
        } catch (IOException e) {
            // A static initialiser cannot throw the checked IOException, so it is wrapped; the
            // class then fails to load and every subclass test fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.neo4j.uri", () -> "bolt://localhost:" + neo4jPort);
        registry.add("spring.ai.openai.base-url", () -> "http://localhost:" + embeddingPort);
        // Datasets live in their own subfolder, so clear can delete it without touching the neo4j
        // data folder beside it.
        registry.add("obriza.dataset-folder", () -> folder.resolve("datasets").toString());
    }

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected Neo4jClient neo4jClient;

    @BeforeEach
    void clear() throws IOException {
        // DETACH DELETE also removes relationships, without which deleting a connected node fails;
        // vector indexes are not nodes and stay in place.
        neo4jClient.query("MATCH (n) DETACH DELETE n").run();
        // deleteRecursively returns false rather than throwing when the folder does not exist yet,
        // as before the first test.
        FileSystemUtils.deleteRecursively(folder.resolve("datasets"));
    }

    protected Dataset create(String name) {
        return rest.postForObject("/datasets/", new NewDataset(name, "about " + name, "text-embedding-3-small"), Dataset.class);
    }

    /**
     * Uploads files given as name and text pairs, then follows the batch to its end and returns
     * the events it streamed.
     */
    protected String upload(Long datasetId, String... namesAndTexts) {
        var files = new LinkedMultiValueMap<String, Object>();
        // Arguments alternate between name and text, so i steps by two; an odd count makes the
        // last namesAndTexts[i + 1] go out of bounds.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            String name = namesAndTexts[i];
            // A ByteArrayResource has no file name of its own, so the subclass supplies one for
            // the multipart part.
            files.add("files", new ByteArrayResource(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return name;
                }
            });
        }
        Long batch = rest.postForObject("/datasets/files/" + datasetId, files, Long.class);
        // The GET reads the event stream to its end, so the batch's files have all been processed
        // when upload returns.
        return rest.getForObject("/datasets/sse/" + batch, String.class);
    }

    protected boolean indexExists(String indexName) {
        // count(*) > 0 yields one boolean row even when no index matches, so one() always has a
        // row.
        return neo4jClient.query("SHOW INDEXES YIELD name WHERE name = $name RETURN count(*) > 0")
                .bind(indexName).to("name").fetchAs(Boolean.class).one().orElseThrow();
    }
}
