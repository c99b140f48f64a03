/*
 * Keeps notebook nodes in Neo4j, with derived queries that find or delete them by device, role or
 * model id.
 */
package cn.obriza.repository.neo4j;

import cn.obriza.domain.entity.Notebook;

import java.util.List;
import java.util.Optional;

import org.springframework.data.neo4j.repository.Neo4jRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotebookRepository extends Neo4jRepository<Notebook, Long> {

    /**
     * Empty when no notebook matches this device and role pair.
     */
    Optional<Notebook> findByDeviceIdAndRoleId(String deviceId, Integer roleId);
    List<Notebook> findByDeviceId(String deviceId);
    List<Notebook> findByModelId(int modelId);
    void deleteByDeviceIdAndRoleId(String deviceId, int roleId);

}
