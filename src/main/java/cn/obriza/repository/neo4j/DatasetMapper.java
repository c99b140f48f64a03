/*
 * Manages dataset nodes and the vector indexes behind their segment search in Neo4j. An index is
 * built over one segment label on the embedding property with cosine similarity. Search queries
 * that index and keeps hits scoring at or above a threshold. Other queries list, update and delete
 * dataset nodes by internal id.
 */
package cn.obriza.repository.neo4j;

import cn.obriza.domain.entity.Dataset;
import cn.obriza.domain.entity.Segment;

import java.util.List;

import org.neo4j.driver.Value;
import org.springframework.data.neo4j.repository.Neo4jRepository;
import org.springframework.data.neo4j.repository.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The index label is spliced in as literal text, and its dimensions must equal the embedding
 * length. For example, 1024-value vectors need dimensions 1024. Search returns up to topK nodes
 * and then drops any below the threshold, so fewer may come back.
 */
@Repository
public interface DatasetMapper extends Neo4jRepository<Dataset, Long> {

    /**
     * 创建向量索引
     */
    @Query("""
        CREATE VECTOR INDEX $indexName IF NOT EXISTS
        FOR (n:`:#{literal(#labelName)}`) ON (n.embedding)
        OPTIONS {indexConfig: {
        `vector.dimensions`: $dimensions,
        `vector.similarity_function`: 'cosine'
        }}
        """)
    void createVectorIndex(String indexName, String labelName, int dimensions);


    /**
     * 删除向量索引
     */
    @Query("""
        DROP INDEX $indexName
        """)
    void deleteVectorIndex(String indexName);


    /**
     * 向量搜索
     */
    @Query("""
        CALL db.index.vector.queryNodes($indexName, $topK, $embeddingValue)
        YIELD node, score
        WHERE score >= $threshold
        RETURN id(node) AS id,node.text AS text, node.createdAt AS createdAt, score
        """)
    List<Segment> similaritySearch(String indexName, int topK, Value embeddingValue, double threshold);

    /**
     * Plain DELETE fails while the node still has relationships, so its files must be removed
     * first. The count is 0 when no dataset matches.
     */
    @Query("""
        MATCH (d:Dataset) WHERE id(d) = $datasetId DELETE d RETURN count(d)""")
    Integer delete(Long datasetId);

    /**
     * OPTIONAL MATCH keeps datasets without files, giving them fileCount 0. Results come newest
     * first by createdAt.
     */
    @Query("""
        MATCH (d:Dataset)
        OPTIONAL MATCH (d)-[r:HAS_FILE]->()
        RETURN d, count(r) AS fileCount
        ORDER BY d.createdAt DESC
        """)
    List<Dataset> listDatasets();

    /**
     * Only name, description and userId are overwritten, read as keys of the given map value.
     */
    @Query("""
        MATCH (d:Dataset)
        WHERE id(d) = $id
        SET d.name = $dataset.name, d.description = $dataset.description , d.userId = $dataset.userId
        RETURN d
        """)
    Dataset update(Long id, Value dataset);
}
