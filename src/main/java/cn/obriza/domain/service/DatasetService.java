package cn.obriza.domain.service;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.FileInfo;
import cn.obriza.domain.entity.Segment;
import cn.obriza.domain.vo.NewDataset;
import cn.obriza.repository.neo4j.DataFileMapper;
import cn.obriza.repository.neo4j.DatasetMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.driver.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Datasets, their files on disk and their segments in Neo4j. Uploads and segment files lie under
 * the folder named by obriza.dataset-folder, per user and dataset, in two separate trees so that
 * segment files never show in a dataset's file listing.
 */
@Service
public class DatasetService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The plain-text extensions that the pipeline's TextReader reads.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("txt", "md");
    private final DatasetMapper datasetMapper;
    private final DataFileMapper dataFileMapper;
    private final Path folder;

    public DatasetService(DatasetMapper datasetMapper, DataFileMapper dataFileMapper,
                          @Value("${obriza.dataset-folder}") Path folder) {
        this.datasetMapper = datasetMapper;
        this.dataFileMapper = dataFileMapper;
        this.folder = folder;
    }

    /**
     * Saves the dataset, then creates its vector index in a transaction of its own: Neo4j refuses
     * a schema change in a transaction that has already written.
     */
    public Dataset create(NewDataset dataset, int userId, int dimensions) {
        Dataset saved = datasetMapper.save(new Dataset()
                .name(dataset.name())
                .description(dataset.description())
                .embeddingModel(dataset.embeddingModel())
                .userId(userId)
                .createdAt(LocalDateTime.now()));
        datasetMapper.createVectorIndex(saved.indexName(), saved.labelName4Segment(), dimensions);
        return saved;
    }

    public Dataset update(Dataset dataset) {
        return datasetMapper.update(dataset.id(), Values.parameters(
                "name", dataset.name(), "description", dataset.description(), "userId", dataset.userId()));
    }

    /**
     * Removes the dataset's files and segments, its vector index and its files on disk, then the
     * dataset itself; an unknown id gives 0.
     */
    public int delete(Long datasetId) throws IOException {
        Optional<Dataset> dataset = datasetMapper.findById(datasetId);
        if (dataset.isPresent()) {
            Dataset found = dataset.get();
            delete(datasetId, listUploads(found.userId(), found.name()).stream().map(FileInfo::fileName).toArray(String[]::new));
            datasetMapper.deleteVectorIndex(found.indexName());
            Files.deleteIfExists(datasetFolder("uploads", found.userId(), found.name()));
            Files.deleteIfExists(datasetFolder("segments", found.userId(), found.name()));
        }
        return datasetMapper.delete(datasetId);
    }

    public List<Dataset> listDatasets() {
        return datasetMapper.listDatasets();
    }

    public boolean isSupportive(String extension) {
        return extension != null && SUPPORTED_EXTENSIONS.contains(extension.toLowerCase());
    }

    /**
     * The path of an uploaded file; its folder exists after the call.
     */
    public Path uploadPath(Integer userId, String datasetName, String fileName) {
        return path("uploads", userId, datasetName, fileName);
    }

    /**
     * The path of the XML file that holds an uploaded file's segments; its folder exists after
     * the call.
     */
    public Path segmentPath(Integer userId, String datasetName, String fileName) {
        return path("segments", userId, datasetName, fileName + ".xml");
    }

    private Path path(String tree, Integer userId, String datasetName, String fileName) {
        Path path = datasetFolder(tree, userId, datasetName).resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    private Path datasetFolder(String tree, Integer userId, String datasetName) {
        return folder.resolve(tree).resolve(String.valueOf(userId)).resolve(datasetName);
    }

    /**
     * A dataset with no folder yet has no uploads.
     */
    public List<FileInfo> listUploads(Integer userId, String datasetName) throws IOException {
        Path dir = datasetFolder("uploads", userId, datasetName);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted()
                    .map(file -> {
                        try {
                            return new FileInfo(file.getFileName().toString(), Files.readAttributes(file, BasicFileAttributes.class));
                        } catch (IOException e) {
                            logger.warn("无法读取文件属性：{}", file, e);
                            return new FileInfo(file.getFileName().toString());
                        }
                    })
                    .toList();
        }
    }

    /**
     * Removes the named files of a dataset with their segments, their uploads and segment files.
     */
    public void delete(Long datasetId, String[] filenames) throws IOException {
        Dataset dataset = datasetMapper.findById(datasetId).orElseThrow(() -> new IllegalArgumentException("知识库不存在！"));
        for (String filename : filenames) {
            dataFileMapper.deleteFile(datasetId, filename);
            Files.deleteIfExists(uploadPath(dataset.userId(), dataset.name(), filename));
            Files.deleteIfExists(segmentPath(dataset.userId(), dataset.name(), filename));
        }
    }

    public List<Segment> similaritySearch(String indexName, int topK, float[] embedding, double threshold) {
        return datasetMapper.similaritySearch(indexName, topK, Values.value(embedding), threshold);
    }
}
