/*
 * Drives the dataset endpoints over HTTP, covering creation with its vector index, list order,
 * updates and their refusals, file listing, download and deletion, and deletion of a whole
 * dataset. Each test starts from the empty database and folder that IntegrationTest clears. Counts
 * such as fileCount and the number of Segment nodes therefore cover only what that test created.
 */
package cn.obriza;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.FileInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class DatasetJobsTest extends IntegrationTest {

    @Test
    void createsDatasetsWithTheirIndexAndListsThemNewestFirst() {
        Dataset first = create("first");
        Dataset second = create("second");
        assertTrue(indexExists(first.indexName()));
        assertTrue(indexExists(second.indexName()));
        List<Dataset> datasets = Arrays.asList(rest.getForObject("/datasets/", Dataset[].class));
        // "second" was created after "first" yet is listed first, which is the newest-first order
        // this test pins down.
        assertEquals(List.of("second", "first"), datasets.stream().map(Dataset::name).toList());
        assertEquals(0, datasets.get(0).fileCount());
    }

    @Test
    void updatesNameDescriptionAndUserButRefusesBlankNameOrOtherId() {
        Dataset dataset = create("before");
        // The PUT body is the created dataset with its name, description and userId changed;
        // embeddingModel is left alone and must come back as created.
        Dataset changed = rest.exchange("/datasets/" + dataset.id(), HttpMethod.PUT,
                new HttpEntity<>(dataset.name("after").description("changed").userId(3)), Dataset.class).getBody();
        assertEquals(List.of("after", "changed", 3, "text-embedding-3-small"),
                List.of(changed.name(), changed.description(), changed.userId(), changed.embeddingModel()));

        // Each entry maps the error message expected to a body the endpoint must refuse: a blank
        // name under the right id, and an id one past the id in the path.
        Map<String, Dataset> refusals = Map.of("知识库名称不能为空！", new Dataset().id(dataset.id()).name(" "),
                "知识库标识不一致！", new Dataset().id(dataset.id() + 1).name("other"));
        refusals.forEach((message, refused) -> assertTrue(rest.exchange("/datasets/" + dataset.id(), HttpMethod.PUT,
                new HttpEntity<>(refused), String.class).getBody().contains(message)));
        // The stored name is still "after", so neither refused request wrote anything.
        assertEquals("after", rest.getForObject("/datasets/", Dataset[].class)[0].name());
    }

    @Test
    void listsDownloadsAndDeletesFiles() {
        Dataset dataset = create("docs");
        upload(dataset.id(), "a.txt", "alpha text", "b.md", "beta text");
        List<String> names = Arrays.stream(rest.getForObject("/datasets/files/docs", FileInfo[].class)).map(FileInfo::fileName).toList();
        assertEquals(List.of("a.txt", "b.md"), names);

        ResponseEntity<String> download = rest.getForEntity("/datasets/files/docs/a.txt", String.class);
        assertEquals("alpha text", download.getBody());
        // The name is sent in the filename* form with a UTF-8 prefix, which carries names beyond
        // ASCII intact.
        assertEquals("attachment; filename*=\"UTF-8''a.txt\"", download.getHeaders().getFirst("Content-Disposition"));

        var deleted = rest.exchange("/datasets/files/" + dataset.id(), HttpMethod.DELETE, new HttpEntity<>(new String[] {"a.txt"}), Void.class);
        assertEquals(HttpStatus.NO_CONTENT, deleted.getStatusCode());
        assertEquals(1, rest.getForObject("/datasets/files/docs", FileInfo[].class).length);
        // Deleting a.txt also removed its segments XML, so that file's segment URL answers 404.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/datasets/files/docs/segments/a.txt", String.class).getStatusCode());
        assertEquals(1, rest.getForObject("/datasets/", Dataset[].class)[0].fileCount());
        // One Segment node is left, belonging to b.md; a.txt's segments went with its file.
        assertEquals(1L, neo4jClient.query("MATCH (s:Segment) RETURN count(s)").fetchAs(Long.class).one().orElseThrow());
    }

    @Test
    void deletesADatasetWithItsFilesSegmentsIndexAndFolders() {
        Dataset dataset = create("gone");
        upload(dataset.id(), "a.txt", "alpha text");
        assertEquals(1, rest.exchange("/datasets/" + dataset.id(), HttpMethod.DELETE, null, Integer.class).getBody());
        // No node of any label remains, so the dataset, its files and its segments are all gone
        // from the graph.
        assertEquals(0L, neo4jClient.query("MATCH (n) RETURN count(n)").fetchAs(Long.class).one().orElseThrow());
        assertFalse(indexExists(dataset.indexName()));
        // The paths follow DatasetService's layout of tree, then user id, then dataset name, here
        // under user 0.
        assertFalse(Files.exists(folder.resolve("datasets/uploads/0/gone")));
        assertFalse(Files.exists(folder.resolve("datasets/segments/0/gone")));
    }
}
