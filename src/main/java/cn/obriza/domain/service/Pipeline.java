package cn.obriza.domain.service;

import cn.obriza.domain.entity.DataFile;
import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.Segment;
import cn.obriza.repository.neo4j.DataFileMapper;
import cn.obriza.repository.neo4j.DatasetMapper;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.reader.TextReader;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * Turns uploaded files into segments with their vectors. Each upload is one batch, processed in
 * the background; its results are replayed to whoever follows the batch later.
 */
@Service
public class Pipeline {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DatasetService datasetService;
    private final DatasetMapper datasetMapper;
    private final DataFileMapper dataFileMapper;
    /**
     * Starts from the clock, so a batch id held from before a restart names no new batch.
     */
    private final AtomicLong batches = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Flux<Result>> results = new ConcurrentHashMap<>();

    public Pipeline(DatasetService datasetService, DatasetMapper datasetMapper, DataFileMapper dataFileMapper) {
        this.datasetService = datasetService;
        this.datasetMapper = datasetMapper;
        this.dataFileMapper = dataFileMapper;
    }

    /**
     * The outcome for one file of a batch, named by the file.
     */
    public record Result(String name, boolean success) {}

    /**
     * Returns the new batch's id at once; the files are processed one after another in the
     * background, and a file that fails does not stop the others.
     */
    public long process(Long datasetId, EmbeddingModel embeddingModel, List<Path> paths) {
        long batch = batches.incrementAndGet();
        Flux<Result> flux = Flux.fromIterable(paths)
                .map(path -> process(datasetId, embeddingModel, path))
                .subscribeOn(Schedulers.boundedElastic())
                .cache();
        results.put(batch, flux);
        flux.subscribe();
        return batch;
    }

    /**
     * The batch's results, replaying those already emitted; null for an unknown batch.
     */
    public Flux<Result> findBatch(Long batch) {
        return results.get(batch);
    }

    private Result process(Long datasetId, EmbeddingModel embeddingModel, Path path) {
        String name = path.getFileName().toString();
        try {
            Dataset dataset = datasetMapper.findById(datasetId).orElseThrow();
            // Keeps short texts too: by default the splitter drops chunks of five characters or fewer.
            List<Segment> segments = TokenTextSplitter.builder().withMinChunkLengthToEmbed(0).build().apply(new TextReader(new FileSystemResource(path)).get())
                    .stream()
                    .map(document -> new Segment(document.getText()))
                    .toList();
            List<float[]> embeddings = embeddingModel.embed(segments.stream().map(Segment::text).toList());
            for (int i = 0; i < segments.size(); i++) {
                segments.get(i).embedding(embeddings.get(i));
            }
            DataFile dataFile = dataFileMapper.save(new DataFile(name, dataset, segments));
            dataFileMapper.saveEmbedding(dataFile);
            writeSegments(datasetService.segmentPath(dataset.userId(), dataset.name(), name), name, dataFile.segments());
            return new Result(name, true);
        } catch (Exception e) {
            logger.error("知识库：{}, 文件：{}，处理失败: ", datasetId, name, e);
            return new Result(name, false);
        }
    }

    private static void writeSegments(Path path, String name, List<Segment> segments) throws Exception {
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("segments");
            xml.writeAttribute("file", name);
            for (Segment segment : segments) {
                xml.writeStartElement("segment");
                xml.writeAttribute("id", String.valueOf(segment.id()));
                xml.writeCharacters(segment.text());
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
    }
}
