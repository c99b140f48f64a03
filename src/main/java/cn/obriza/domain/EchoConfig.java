/*
 * Enables annotation-driven transactions and registers a Neo4j transaction manager, built on the
 * injected driver, under the bean name neo4jTransactionManager, so transactional methods can
 * select it by that name.
 */
package cn.obriza.domain;

import org.neo4j.driver.Driver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.neo4j.core.transaction.Neo4jTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class EchoConfig {

	@Bean("neo4jTransactionManager")
	public PlatformTransactionManager neo4jTransactionManager(Driver neo4jDatabase) {
		return new Neo4jTransactionManager(neo4jDatabase);
	}
}
