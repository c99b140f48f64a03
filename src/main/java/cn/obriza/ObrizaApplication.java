package cn.obriza;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.neo4j.repository.config.EnableNeo4jRepositories;

/**
 * Starts the service. EchoConfig registers the only transaction manager as
 * "neo4jTransactionManager", so the repositories are pointed at that name.
 */
@SpringBootApplication
@EnableNeo4jRepositories(transactionManagerRef = "neo4jTransactionManager")
public class ObrizaApplication {

    public static void main(String[] args) {
        SpringApplication.run(ObrizaApplication.class, args);
    }
}
