/*
 * Serves the /datasets REST endpoints for knowledge bases: creating, updating, listing and
 * deleting them, uploading and removing their files, downloading originals and segment XML, and
 * test-querying their index. Storage, paths and search go through DatasetService, lookups by id go
 * through DatasetMapper, and saved uploads are handed to Pipeline, whose long result goes back to
 * the client. The /sse/{batch} endpoint asks Pipeline for a batch's Flux of results and relays
 * each one as a server-sent event. Before the controller builds an upload, listing, segment or
 * download path, it checks the dataset and file names with isPlainName.
 */
package cn.obriza.application;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.FileInfo;
import cn.obriza.domain.entity.Segment;
import cn.obriza.domain.service.DatasetService;
import cn.obriza.domain.service.Pipeline;
import cn.obriza.domain.vo.NewDataset;
import cn.obriza.repository.neo4j.DatasetMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/datasets")
public class DatasetController {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DatasetService datasetService;
    private final DatasetMapper datasetMapper;
    private final Pipeline pipeline;
    /**
     * Upper bound in bytes (10 MiB) for one uploaded file; upload keeps only sizes strictly
     * between 0 and this, so a file of exactly 10,485,760 bytes is skipped.
     */
    private static final int FILE_MAX_SIZE = 10 * 1024 * 1024;
    /**
     * Owner id used wherever a request names no user: creating datasets and resolving listing,
     * segment and download paths.
     */
    private static final int DEFAULT_USER_ID = 0;
    /**
     * Field-injected model that turns text into vectors, passed to the pipeline for uploads and
     * used to embed queries in testRetrieval.
     */
    @Autowired
    private EmbeddingModel embeddingModel;

    @Autowired
    public DatasetController(DatasetService datasetService, Pipeline pipeline, DatasetMapper datasetMapper) {
        this.datasetService = datasetService;
        this.pipeline = pipeline;
        this.datasetMapper = datasetMapper;
    }

    @PostMapping("/")
    public Dataset create(@RequestBody NewDataset dataset) {
        // Every new dataset is created for DEFAULT_USER_ID, and the fixed value 1024 is passed
        // through to the service unchanged.
        return datasetService.create(dataset, DEFAULT_USER_ID, 1024);
    }

    // 更新知识库
    @PutMapping("/{datasetId}")
    public Dataset update(@PathVariable String datasetId, @RequestBody Dataset dataset) {
        Assert.hasText(datasetId, "知识库唯一标识不能为空！");
        Assert.notNull(dataset, "知识库对象不能为空！");
        Assert.hasText(dataset.name(), "知识库名称不能为空！");
        // The body's id must match the path; because the comparison is done on strings, a path of
        // "7" matches id 7, while "07" is refused.
        Assert.isTrue(String.valueOf(dataset.id()).equals(datasetId), "知识库标识不一致！");
        return datasetService.update(dataset);
    }

    @DeleteMapping("/{datasetId}")
    public int delete(@PathVariable Long datasetId) throws IOException {
        // Assert.state throws IllegalStateException for a negative id; zero is accepted.
        Assert.state(datasetId >= 0L, "datasetId不能为空");
        return datasetService.delete(datasetId);
    }

    @GetMapping("/")
    public List<Dataset> list() {
        return datasetService.listDatasets();
    }

    @PostMapping("/files/{datasetId}")
    public long upload(@RequestPart MultipartFile[] files, @PathVariable Long datasetId) throws Exception {
        Assert.state(datasetId >= 0L, "datasetId不能为空");
        Assert.notEmpty(files, "没有上传文件！");
        Optional<Dataset> datasetOptional = datasetMapper.findById(datasetId);
        if (datasetOptional.isEmpty()) {
            throw new IllegalArgumentException("知识库不存在！");
        }
        Dataset dataset = datasetOptional.get();
        // Files that fail a filter are dropped without an error, so the pipeline only sees
        // accepted files; the checks run in this order: size, plain dataset and file names, then
        // an extension the service supports.
        List<Path> paths = Arrays.stream(files)
                .filter(file -> file.getSize() > 0 && file.getSize() < FILE_MAX_SIZE)
                .filter(file -> isPlainName(dataset.name()) && isPlainName(file.getOriginalFilename()))
                .filter(file -> datasetService.isSupportive(StringUtils.getFilenameExtension(file.getOriginalFilename())))
                .map(file -> {
                    // The target path uses the dataset's own user id rather than DEFAULT_USER_ID,
                    // so the file is stored under the dataset's owner.
                    Path path = datasetService.uploadPath(dataset.userId(), dataset.name(), file.getOriginalFilename());
                    try {
                        // transferTo writes the multipart content to the target path; a failure is
                        // only logged and the stream goes on with the next file.
                        file.transferTo(path);
                    } catch (IllegalStateException | IOException e) {
                        logger.error("知识库：{}, 文件：{}，无法保存至本地: ", datasetId, file.getOriginalFilename(), e);
                    }
                    return path;
                })
                .toList();
        // The saved paths and the embedding model go to the pipeline together, and its long result
        // becomes the response body.
        return pipeline.process(datasetId, embeddingModel, paths);
    }

    // 查询知识库的所有文件目录
    @GetMapping("/files/{datasetName}")
    public List<FileInfo> listFiles(@PathVariable String datasetName) throws IOException {
        Assert.isTrue(isPlainName(datasetName), "知识库名称无效！");
        // The listing is resolved under DEFAULT_USER_ID, not under an owner looked up from the
        // name.
        return datasetService.listUploads(DEFAULT_USER_ID, datasetName);
    }

    @DeleteMapping("/files/{datasetId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteFiles(@PathVariable Long datasetId, @RequestBody String[] filenames) throws IOException {
        Assert.state(datasetId >= 0L, "datasetId cannot be empty");
        Assert.notEmpty(filenames, "filenames cannot be empty");
        // The file names go to the service as given, and the response is 204 with no body.
        datasetService.delete(datasetId, filenames);
    }

    // 批次文件处理结果流
    @GetMapping("/sse/{batch}")
    public ResponseEntity<SseEmitter> streamProcessingStatus(@PathVariable Long batch) {
        // The timeout of 600,000 ms is ten minutes, after which the emitter times out if the batch
        // has not finished.
        var emitter = new SseEmitter(600_000L);
        Flux<Pipeline.Result> flux = pipeline.findBatch(batch);
        // A null Flux means the batch is unknown; completing at once gives the client an empty
        // stream that closes.
        if (flux == null) {
            logger.info("batch: {} not found", batch);
            emitter.complete();
        }
        else {
            // Each result becomes one event named success or failure that carries the file name;
            // an error completes the emitter with that error, and normal completion closes it.
            flux.subscribe(result -> {
                logger.info("result: {}", result);
                try {
                    emitter.send(SseEmitter.event()
                            .name(result.success() ? "success" : "failure")
                            .data(result.name()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            },
            throwable -> {
                logger.error("error: {}", throwable);
                emitter.completeWithError(throwable);
            },
            () -> {
                logger.info("complete");
                emitter.complete();
            });
        }
        // The emitter is returned right away; events keep reaching it through the subscription
        // above.
        return ResponseEntity.ok()
                .contentType(new MediaType(MediaType.TEXT_EVENT_STREAM, StandardCharsets.UTF_8))
                .body(emitter);
    }

    @GetMapping("/files/{datasetName}/segments/{fileName}")
    public ResponseEntity<Resource> segments(@PathVariable String datasetName, @PathVariable String fileName) throws IOException {
        if (!isPlainName(datasetName) || !isPlainName(fileName)) {
            return ResponseEntity.badRequest().build();
        }
        // The segment file for a document is served as XML, and a missing one gives 404.
        Path path = datasetService.segmentPath(DEFAULT_USER_ID, datasetName, fileName);
        if (!Files.exists(path)) {
            return ResponseEntity.notFound().build();
        }
        var resource = new FileSystemResource(path);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_XML)
                .body(resource);
    }

    @GetMapping("/files/{datasetName}/{fileName}")
    public ResponseEntity<Resource> download(@PathVariable String datasetName, @PathVariable String fileName) throws IOException {
        if (!isPlainName(datasetName) || !isPlainName(fileName)) {
            return ResponseEntity.badRequest().build();
        }
        Path path = datasetService.uploadPath(DEFAULT_USER_ID, datasetName, fileName);
        var resource = new FileSystemResource(path);
        // Builds a filename* value in the UTF-8'' form so non-ASCII names survive the header;
        // URLEncoder turns "a b.txt" into "UTF-8''a+b.txt".
        var encodedFilename = "UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename*=\"" + encodedFilename + "\"")
                .body(resource);
    }

    /**
     * Accepts only a single relative name that is neither . nor ..: "report.pdf" passes, while
     * "a/b" (two names), "/x" (absolute), "a/" (the parsed name "a" differs from the input), blank
     * text and strings the platform cannot parse as a path all fail.
     */
    private static boolean isPlainName(String name) {
        if (!StringUtils.hasText(name) || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        try {
            Path p = Path.of(name);
            return !p.isAbsolute() && p.getNameCount() == 1 && p.getFileName().toString().equals(name);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * 测试知识库检索
     * @param datasetId 知识库ID
     * @param query 查询文本
     * @param topK 返回topK个结果
     * @param threshold 相似度阈值
     * @return 检索结果
     */
    @PostMapping("/{datasetId}/test-retrieval")
    public ResponseEntity<?> testRetrieval(
            @PathVariable Long datasetId,
            @RequestParam String query,
            @RequestParam(required = false, defaultValue = "3") Integer topK,
            @RequestParam(required = false, defaultValue = "0.7") Double threshold) {
        
        // 参数验证
        if (datasetId < 0L) {
            // Bad input here comes back as a plain-text body with a status instead of a thrown
            // exception.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("datasetId must be greater than or equal to 0");
        }
        if (!StringUtils.hasText(query)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("查询文本不能为空");
        }
        
        // 获取知识库信息
        Optional<Dataset> datasetOptional = datasetMapper.findById(datasetId);
        if (datasetOptional.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("知识库不存在: " + datasetId);
        }
        
        Dataset dataset = datasetOptional.get();
        
        try {
            // 执行相似度检索
            float[] embedding = embeddingModel.embed(query);
            List<Segment> segments = datasetService.similaritySearch(dataset.indexName(), topK, embedding, threshold);
            
            logger.debug("知识库 {} 检索结果数量: {}", datasetId, segments.size());
            
            // 提取文本内容
            List<String> texts = segments.stream()
                    .map(segment -> segment.text())
                    .collect(Collectors.toList());
            
            // 构建返回结果
            Map<String, Object> result = new HashMap<>();
            
            result.put("segments", texts);
            // The knowledge entry joins the texts with the platform line separator, so segments
            // "A" and "B" give "A\nB" on Unix, with count 2.
            result.put("knowledge", texts.stream().collect(Collectors.joining(System.lineSeparator())));
            result.put("count", segments.size());
            
            return ResponseEntity.ok(result);
            
        } catch (Exception e) {
            // Any failure in embedding or search becomes a 500 whose body carries the exception
            // message.
            logger.error("知识库检索失败：{}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("知识库检索失败: " + e.getMessage());
        }
    }
}
