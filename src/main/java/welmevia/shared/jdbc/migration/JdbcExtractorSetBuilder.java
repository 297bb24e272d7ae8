/*
 * Hook for registering table extractors on a JdbcExtractorSet; NULL hands back the given set
 * unchanged.
 */
package welmevia.shared.jdbc.migration;

public interface JdbcExtractorSetBuilder {

    JdbcExtractorSetBuilder NULL = new JdbcExtractorSetBuilder() {
        @Override
        public JdbcExtractorSet defineExtractor(JdbcExtractorSet set) {
            return set;
        }
    };

    JdbcExtractorSet defineExtractor(JdbcExtractorSet set);
}
