/*
 * Maps a Neo4j Dataset node whose fields are serialized to JSON one by one, and derives from its
 * generated id the label for its segment nodes and the name of their vector index.
 */
package cn.obriza.domain.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.PositiveOrZero;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Node;
import org.springframework.data.neo4j.core.schema.Property;

@Node("Dataset")
@Data
@Accessors(fluent = true, chain = true)
@ToString
@EqualsAndHashCode
public class Dataset {

    @Id
    @GeneratedValue
    @JsonProperty
    private Long id;

    @Property("name")
    @JsonProperty
    private String name;

    @Property("description")
    @JsonProperty
    private String description;

    @NotBlank
    @Property("embeddingModel")
    @JsonProperty
    private String embeddingModel;

    @PositiveOrZero
    @Property("userId")
    @JsonProperty
    private Integer userId;

    @Property("createdAt")
    @JsonProperty
    private LocalDateTime createdAt;

    /**
     * Primitive, so it reads 0 rather than null when unset.
     */
    @PositiveOrZero
    @Property
    @JsonProperty
    private int fileCount;

    /**
     * Builds the label from the id, e.g. id 7 gives Segment_7; the id is only set once the node is
     * saved.
     */
    public String labelName4Segment() {
        return "Segment_" + id;
    }

    /**
     * For id 7 this yields vector_idx_Segment_7.
     */
    public String indexName() {
        return "vector_idx_" + labelName4Segment();
    }
}
