/*
 * Carries a new dataset's name, description and embedding model, each required non-blank.
 */
package cn.obriza.domain.vo;

import jakarta.validation.constraints.NotBlank;

public record NewDataset(@NotBlank String name, @NotBlank String description, @NotBlank String embeddingModel) {}
