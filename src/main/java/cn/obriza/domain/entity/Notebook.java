/*
 * Maps a Neo4j Notebook node keyed by device, role and model, and derives from its model id the
 * label, vector index name and constraint name used for its notes.
 */
package cn.obriza.domain.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Id;
import org.springframework.data.neo4j.core.schema.Node;
import org.springframework.util.Assert;

@Node("Notebook")
@Getter
@EqualsAndHashCode
@Builder
@Accessors(fluent = true)
@ToString
public class Notebook {

	/**
	 * Throws on a null notebook, a blank deviceId, or a roleId or modelId that is zero or
	 * negative; Assert.state raises IllegalStateException and the others raise
	 * IllegalArgumentException.
	 */
	public static void eligible(Notebook notebook) {
		Assert.notNull(notebook, "notebook must not be null");
		Assert.hasText(notebook.deviceId(), "deviceId must not be null");
		Assert.state(notebook.roleId() > 0, "roleId must not be null");
		Assert.state(notebook.modelId() > 0, "modelId must not be null");
	}

	/**
	 * For example, modelId 3 gives vector_idx_Note_embedding_3, and every notebook with that model
	 * shares the name.
	 */
	public String indexName() {
		return "vector_idx_Note_embedding_" + modelId;
	}

	public String labelName() {
		return "Note_" + modelId;
	}

	public String constraintName() {
		return "Note_unique_id_" + modelId;
	}

    @Id
    @GeneratedValue
    @JsonProperty
	private Long id;

	@JsonProperty
	private String deviceId;

	@JsonProperty
	private int roleId;

	@JsonProperty
	private int modelId;

	@JsonProperty
	private LocalDateTime createdAt;
}
