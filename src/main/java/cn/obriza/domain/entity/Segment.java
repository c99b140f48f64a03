package cn.obriza.domain.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Id;
import org.springframework.data.neo4j.core.schema.Node;
import org.springframework.data.neo4j.core.schema.Property;
import org.springframework.data.neo4j.core.schema.Relationship;

/**
 * No label is given, so the node label is the class name, Segment.
 */
@Node
@Accessors(fluent = true, chain = true)
@Setter
@EqualsAndHashCode
@ToString
public class Segment  {

	@Id
	@GeneratedValue
	@Getter
	@JsonProperty
	private Long id;

    @Property
	@Getter
	@JsonProperty
    private final String text;

	/**
	 * Left out of toString because the vector can be long.
	 */
	@Getter
	@Property
	@ToString.Exclude
	private float[] embedding;

	@Getter
	@Property
	@JsonProperty
	private LocalDateTime createdAt;

	/**
	 * The same CONTAINS edge that DataFile.segments follows outward; left out of toString, equals
	 * and hashCode, which would otherwise go back and forth between the file and its segments.
	 */
	@Getter
	@Relationship(type = "CONTAINS", direction = Relationship.Direction.INCOMING)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private DataFile dataFile;

	@Getter
	@JsonProperty
	private double score;

	/**
	 * The creation time is stamped at construction, not when the segment is saved.
	 */
	public Segment(String text) {
		this.text = text;
		this.createdAt = LocalDateTime.now();
	}

}
