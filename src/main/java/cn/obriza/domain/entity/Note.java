/*
 * Maps a Neo4j Note node holding a piece of text, its creation time and a link to its notebook
 * over an outgoing PART_OF edge.
 */
package cn.obriza.domain.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Id;
import org.springframework.data.neo4j.core.schema.Node;
import org.springframework.data.neo4j.core.schema.Relationship;

@Node("Note")
@NoArgsConstructor
@Data
@Accessors(fluent = true, chain = true)
@ToString
public class Note {

    /**
     * Sets only the text; the id is generated on save, and createdAt and notebook stay null until
     * they are set through the fluent setters.
     */
    public Note(String text) {
        this.text = text;
    }

    @Id
    @GeneratedValue
    @JsonProperty
    private Long id;

    @JsonProperty
    private String text;

    @JsonProperty
    private LocalDateTime createdAt;

    @Relationship(type = "PART_OF", direction = Relationship.Direction.OUTGOING)
    private Notebook notebook;
}
