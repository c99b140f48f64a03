/*
 * Exposes one dataset's vector search as a tool a model can call: retrieve embeds the query, asks
 * the mapper for the closest segments in that dataset's index, and wraps each segment's text as a
 * Document. The mapper and dataset come through the constructor, but the embedding model is
 * field-injected and must be set before retrieve runs.
 */
package cn.obriza.application;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.repository.neo4j.DatasetMapper;

import java.util.List;

import org.neo4j.driver.Values;
import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.beans.factory.annotation.Autowired;

public class RetrievalTool {
    private final Dataset dataset;
    private final DatasetMapper datasetMapper;
    @Autowired
    private EmbeddingModel embeddingModel;

    public RetrievalTool(DatasetMapper datasetMapper, Dataset dataset) {
        this.dataset = dataset;
        this.datasetMapper = datasetMapper;
    }

    /**
     * The description is the text the model sees when deciding whether to call this tool.
     */
    @Tool(description = "Retrieve relative documents from knowledge base")
    public List<Document> retrieve(String query) {
        // Top-k and threshold are fixed here at 5 and 0.6, and the embedding goes to the mapper as
        // a Neo4j driver value.
        return datasetMapper.similaritySearch(dataset.indexName(), 5, Values.value(embeddingModel.embed(query)), 0.6)
                .stream()
                .map(segment -> new Document(segment.text()))
                .toList();
    }

}
