/*
 * Exposes one GET endpoint that embeds a query string and returns the matching segments from the
 * index of the dataset named by id.
 */
package cn.obriza.application;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.Segment;
import cn.obriza.domain.service.DatasetService;
import cn.obriza.repository.neo4j.DatasetMapper;

import java.util.List;
import java.util.Optional;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/retrieval")
public class RetrievalController {
    private final DatasetService datasetService;
    private final DatasetMapper datasetMapper;
    @Autowired
    private EmbeddingModel embeddingModel;

    @Autowired
    public RetrievalController(DatasetService datasetService, DatasetMapper datasetMapper) {
        this.datasetService = datasetService;
        this.datasetMapper = datasetMapper;
    }

    @GetMapping("/{datasetId}")
    public List<Segment> retrieve(@PathVariable Long datasetId, @RequestParam String query) {
        Optional<Dataset> dataset = datasetMapper.findById(datasetId);
        // Uses a fixed topK of 5 and threshold of 0.6, unlike testRetrieval's defaults of 3 and
        // 0.7; Optional.get throws NoSuchElementException for an unknown id, and whole segments
        // are returned, not just their text.
        return datasetService.similaritySearch(dataset.get().indexName(), 5, embeddingModel.embed(query), 0.6);
    }
}
