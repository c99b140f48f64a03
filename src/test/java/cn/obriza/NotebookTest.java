/*
 * Checks NotebookRepository's derived finders and deletion and NoteMapper's paging against the
 * test Neo4j. The three notebooks give each finder cases to tell apart: two on device-1 that
 * differ only in role, and one on device-2 with its own model.
 */
package cn.obriza;

import cn.obriza.domain.entity.Note;
import cn.obriza.domain.entity.Notebook;
import cn.obriza.repository.neo4j.NoteMapper;
import cn.obriza.repository.neo4j.NotebookRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class NotebookTest extends IntegrationTest {
    @Autowired
    NotebookRepository notebookRepository;
    @Autowired
    NoteMapper noteMapper;

    Notebook save(String deviceId, int roleId, int modelId) {
        return notebookRepository.save(Notebook.builder().deviceId(deviceId).roleId(roleId).modelId(modelId).build());
    }

    @Test
    void findsNotebooksAndPagesTheirNotes() {
        Notebook first = save("device-1", 1, 7);
        save("device-1", 2, 7);
        save("device-2", 1, 8);
        // Device and role together pick out the first notebook from the two on device-1.
        assertEquals(first.id(), notebookRepository.findByDeviceIdAndRoleId("device-1", 1).orElseThrow().id());
        assertEquals(2, notebookRepository.findByDeviceId("device-1").size());
        assertEquals(List.of("device-2"), notebookRepository.findByModelId(8).stream().map(Notebook::deviceId).toList());

        for (String text : List.of("one", "two", "three")) {
            noteMapper.save(new Note(text).notebook(first));
        }
        // Page 0 of size 2 over three notes reports a total of 3 while holding only 2.
        Page<Note> page = noteMapper.findByNotebookId(first.id(), PageRequest.of(0, 2));
        assertEquals(3, page.getTotalElements());
        assertEquals(2, page.getContent().size());
        // An id that belongs to no notebook gives an empty page rather than an error.
        assertTrue(noteMapper.findByNotebookId(-1L, PageRequest.of(0, 2)).isEmpty());

        notebookRepository.deleteByDeviceIdAndRoleId("device-1", 1);
        assertTrue(notebookRepository.findByDeviceIdAndRoleId("device-1", 1).isEmpty());
        // Only the notebook with device-1 and role 1 was deleted; the other two remain.
        assertEquals(2, notebookRepository.count());
    }
}
