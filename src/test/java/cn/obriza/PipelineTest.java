/*
 * Runs uploads through the pipeline end to end, then checks the streamed events, the stored
 * uploads, the segments XML and the embeddings saved in Neo4j.
 */
package cn.obriza;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.FileInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class PipelineTest extends IntegrationTest {

    @Test
    void processesSupportedUploadsIntoSegmentsAndStreamsTheirResults() {
        // The files cover each case: plain text, text with XML special characters, a markdown file
        // of one short word, whitespace-only text, and a png extension.
        Dataset dataset = create("kb");
        String events = upload(dataset.id(), "graphs.txt", "Neo4j stores graphs of nodes.", "fruit.txt", "Bananas & apples <ripe>.",
                "word.md", "alpha", "blank.txt", " \n ", "image.png", "not text");
        // image.png gets no event at all and blank.txt fails, so only the other three count as
        // files of the dataset.
        assertEquals("event:success\ndata:graphs.txt\n\nevent:success\ndata:fruit.txt\n\nevent:success\ndata:word.md\n\n"
                + "event:failure\ndata:blank.txt\n\n", events);
        assertEquals(3, rest.getForObject("/datasets/", Dataset[].class)[0].fileCount());
        // blank.txt stays among the uploads even though its processing failed, while image.png is
        // never stored; the listing is sorted by name.
        assertEquals(List.of("blank.txt", "fruit.txt", "graphs.txt", "word.md"),
                Arrays.stream(rest.getForObject("/datasets/files/kb", FileInfo[].class)).map(FileInfo::fileName).toList());

        ResponseEntity<String> segments = rest.getForEntity("/datasets/files/kb/segments/fruit.txt", String.class);
        assertEquals(MediaType.APPLICATION_XML, segments.getHeaders().getContentType());
        // The escaped ampersand and angle brackets show that the segment text is written as
        // character data, which the XML writer escapes.
        assertTrue(segments.getBody().contains("Bananas &amp; apples &lt;ripe&gt;."), segments.getBody());
        // Three vectors are stored, one segment for each file that succeeded.
        assertEquals(3L, neo4jClient.query("MATCH (s:Segment) WHERE s.embedding IS NOT NULL RETURN count(s)")
                .fetchAs(Long.class).one().orElseThrow());
    }

    @Test
    void anUnknownBatchEndsAtOnce() {
        // Batch ids start from the clock, so 42 names no batch; the stream ends at once with an
        // empty body, which reads as null.
        assertEquals(null, rest.getForObject("/datasets/sse/42", String.class));
    }
}
