/*
 * Maps a Neo4j File node: the file's name, its creation time, the segments it points to over
 * outgoing CONTAINS edges, and the dataset that reaches it through an incoming HAS_FILE edge.
 */
package cn.obriza.domain.entity;

import java.time.LocalDateTime;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Id;
import org.springframework.data.neo4j.core.schema.Node;
import org.springframework.data.neo4j.core.schema.Relationship;

@Accessors(fluent = true, chain = true)
@Setter
@ToString
@EqualsAndHashCode
@Node("File")
public class DataFile {

    public DataFile(String name) {
        this.name = name;
    }

    public DataFile(String name, Dataset dataset, List<Segment> segments) {
        this.name = name;
        this.dataset = dataset;
        this.segments = segments;
    }

    /**
     * Null until the node is saved and Neo4j generates it.
     */
    @Id
    @GeneratedValue
    @Getter
    private Long id;

    /**
     * Final, so the class-level setter skips it; the name is fixed by whichever constructor is
     * used.
     */
    @Getter
    private final String name;

    @Getter
    @Relationship(type = "CONTAINS", direction = Relationship.Direction.OUTGOING)
    private List<Segment> segments;

    @Getter
    private LocalDateTime createdAt;

    @Getter
    @Relationship(type = "HAS_FILE", direction = Relationship.Direction.INCOMING)
    private Dataset dataset;

}
