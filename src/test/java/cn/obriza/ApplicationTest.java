/*
 * Starts the whole application against the test Neo4j and embeddings servers, checks that each
 * listed bean type resolves, and checks that a fresh database lists no datasets.
 */
package cn.obriza;

import cn.obriza.application.DatasetController;
import cn.obriza.application.RetrievalController;
import cn.obriza.repository.neo4j.DataFileMapper;
import cn.obriza.repository.neo4j.DatasetMapper;
import cn.obriza.repository.neo4j.NoteMapper;
import cn.obriza.repository.neo4j.NotebookRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationTest extends IntegrationTest {
    @Autowired
    ApplicationContext context;

    @Test
    void startsWithItsBeansAndListsNoDatasets() {
        for (Class<?> type : new Class<?>[] {ChatClient.class, EmbeddingModel.class, DatasetMapper.class, DataFileMapper.class,
                NotebookRepository.class, NoteMapper.class, DatasetController.class, RetrievalController.class}) {
            // getBean throws when no bean, or more than one, of the type exists, so the loop fails
            // on a missing or ambiguous bean; the returned bean itself is not used.
            context.getBean(type);
        }
        assertEquals("[]", rest.getForObject("/datasets/", String.class));
    }
}
