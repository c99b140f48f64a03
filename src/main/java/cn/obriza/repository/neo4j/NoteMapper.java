/*
 * Reads and writes note nodes in Neo4j, with paged lookup of notes by notebook id.
 */
package cn.obriza.repository.neo4j;

import cn.obriza.domain.entity.Note;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.neo4j.repository.Neo4jRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NoteMapper extends Neo4jRepository<Note, Long> {

    /**
     * Query derived from the method name, returning one page chosen by pageable.
     */
    Page<Note> findByNotebookId(Long notebookId, Pageable pageable);

}
