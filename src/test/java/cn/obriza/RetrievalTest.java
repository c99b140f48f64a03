/*
 * Uploads two files with no words in common before each test. Each test then checks that a query
 * matching one file finds only that file's segment, through the test-retrieval endpoint, the
 * retrieval endpoint, and RetrievalTool called directly.
 */
package cn.obriza;

import cn.obriza.application.RetrievalTool;
import cn.obriza.domain.entity.Dataset;
import cn.obriza.repository.neo4j.DatasetMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;

class RetrievalTest extends IntegrationTest {
    /**
     * The two texts share no word, so under the embeddings server's word hashing their vectors lie
     * nearly at right angles.
     */
    static final String GRAPHS = "Neo4j stores graphs of nodes and relationships";
    static final String FRUIT = "Bananas apples cherries grow on trees";
    @Autowired
    ApplicationContext context;
    @Autowired
    DatasetMapper datasetMapper;
    Dataset dataset;

    @BeforeEach
    void uploadFiles() {
        dataset = create("kb");
        upload(dataset.id(), "graphs.txt", GRAPHS, "fruit.txt", FRUIT);
    }

    @Test
    void testRetrievalFindsTheMatchingSegmentAndRefusesBadInput() {
        // All four query words come from GRAPHS; the response gives the segment texts, their
        // knowledge text and their count.
        Map<?, ?> result = rest.postForObject("/datasets/" + dataset.id() + "/test-retrieval?query=stores graphs of nodes", null, Map.class);
        assertEquals(List.of(GRAPHS), result.get("segments"));
        assertEquals(GRAPHS, result.get("knowledge"));
        assertEquals(1, result.get("count"));

        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/datasets/" + dataset.id() + "/test-retrieval?query= ", null, String.class).getStatusCode());
        // Adding 99 to the created id is taken to name no dataset, which the endpoint answers with
        // 404.
        assertEquals(HttpStatus.NOT_FOUND, rest.postForEntity("/datasets/" + (dataset.id() + 99) + "/test-retrieval?query=x", null, String.class).getStatusCode());
    }

    @Test
    void retrievalAnswersSegmentsAsJson() {
        List<?> segments = rest.getForObject("/retrieval/" + dataset.id() + "?query=bananas apples cherries", List.class);
        Map<?, ?> first = (Map<?, ?>) segments.get(0);
        assertEquals(FRUIT, first.get("text"));
        assertEquals(1, segments.size());
        // The query shares three of FRUIT's six words, so the cosine between the vectors is near 3
        // / √(6 × 3) ≈ 0.71.
        assertEquals(true, (Double) first.get("score") > 0.6);
    }

    @Test
    void retrievalToolReturnsDocuments() {
        // The tool is built by hand for this dataset and then autowired, so its injected fields
        // are filled without it being a bean.
        RetrievalTool tool = new RetrievalTool(datasetMapper, dataset);
        context.getAutowireCapableBeanFactory().autowireBean(tool);
        // All three query words appear in GRAPHS and none in FRUIT, so only the graphs segment
        // comes back.
        assertEquals(List.of(GRAPHS), tool.retrieve("Neo4j graphs relationships").stream().map(Document::getText).toList());
    }
}
