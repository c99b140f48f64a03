/*
 * Stores file nodes in Neo4j and writes their segment embeddings into the graph. saveEmbedding
 * walks a file's segments and calls attachEmbedding once per segment, using the label its dataset
 * supplies. deleteFile removes a named file and its segments within one dataset.
 */
package cn.obriza.repository.neo4j;

import cn.obriza.domain.entity.DataFile;
import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.Segment;

import org.neo4j.driver.Value;
import org.neo4j.driver.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.neo4j.repository.Neo4jRepository;
import org.springframework.data.neo4j.repository.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DataFileMapper extends Neo4jRepository<DataFile, Long> {

    /**
     * Interface fields are implicitly static and final, so every caller shares this one logger.
     */
    Logger logger = LoggerFactory.getLogger(DataFileMapper.class);

    default void saveEmbedding(DataFile dataFile) {
        Dataset dataset = dataFile.dataset();
        logger.info("正在保存 {} 的嵌入向量,{}", dataFile.name(), dataFile.segments());
        for (Segment segment : dataFile.segments()) {
            // Each segment needs its id and embedding set before this call, because the query
            // finds the node by internal id.
            attachEmbedding(segment.id(),Values.value(segment.embedding()), dataset.labelName4Segment());
        }
    }

    /**
     * The label is spliced into the query text through SpEL literal() because Cypher cannot take a
     * label as a parameter.
     */
    @Query("MATCH (s:Segment) WHERE id(s) = $id SET s:`:#{literal(#embeddingLabel)}` WITH s CALL db.create.setNodeVectorProperty(s, 'embedding', $embeddingValue) RETURN s")
    void attachEmbedding(Long id, Value embeddingValue, String embeddingLabel);

    /**
     * Scoped by dataset id, so a same-named file in another dataset is untouched.
     */
    @Query("""
        MATCH (d:Dataset)-[:HAS_FILE]->(f:File {name: $filename})-[]->(s:Segment)
        WHERE id(d) = $datasetId
        DETACH DELETE s
        DETACH DELETE f
        """)
    void deleteFile(Long datasetId, String filename);


}
