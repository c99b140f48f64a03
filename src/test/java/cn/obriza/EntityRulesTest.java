/*
 * Checks entity rules without starting the application: which notebooks Notebook.eligible accepts,
 * the exception it throws for each missing part, the names a notebook derives from its model id,
 * and the limits the MemorySettings builder enforces.
 */
package cn.obriza;

import cn.obriza.domain.entity.MemorySettings;
import cn.obriza.domain.entity.Notebook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class EntityRulesTest {

    @Test
    void notebookIsEligibleWithDeviceRoleAndModel() {
        Notebook.eligible(Notebook.builder().deviceId("device").roleId(1).modelId(3).build());
        assertThrows(IllegalArgumentException.class, () -> Notebook.eligible(null));
        assertThrows(IllegalArgumentException.class, () -> Notebook.eligible(Notebook.builder().deviceId(" ").roleId(1).modelId(3).build()));
        // A missing role or model gives IllegalStateException, while a null notebook or a blank
        // device id gives IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> Notebook.eligible(Notebook.builder().deviceId("device").modelId(3).build()));
        assertThrows(IllegalStateException.class, () -> Notebook.eligible(Notebook.builder().deviceId("device").roleId(1).build()));

        Notebook notebook = Notebook.builder().modelId(3).build();
        // Model id 3 ends each derived name, so notebooks of different models get their own index,
        // label and constraint.
        assertEquals(List.of("vector_idx_Note_embedding_3", "Note_3", "Note_unique_id_3"),
                List.of(notebook.indexName(), notebook.labelName(), notebook.constraintName()));
    }

    @Test
    void memorySettingsKeepTheirRulesThroughTheBuilder() {
        // Changing only messageLimit from DEFAULT gives (30, 6000, 12, 60), so the builder keeps
        // DEFAULT's other three values.
        assertEquals(new MemorySettings(30, 6000, 12, 60), MemorySettings.DEFAULT.builder().messageLimit(30).build());
        // batchSize 21 and tokenLimit 0 lie outside what build accepts, so each throws.
        assertThrows(IllegalArgumentException.class, () -> MemorySettings.DEFAULT.builder().batchSize(21).build());
        assertThrows(IllegalArgumentException.class, () -> MemorySettings.DEFAULT.builder().tokenLimit(0).build());
    }
}
