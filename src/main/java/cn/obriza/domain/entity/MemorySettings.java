/*
 * Holds validated limits for message memory; the compact constructor rejects non-positive values
 * and a batch larger than the message limit, and the builder starts from DEFAULT and overrides
 * single fields.
 */
package cn.obriza.domain.entity;

import org.springframework.util.Assert;

public record MemorySettings(int messageLimit, int tokenLimit, int batchSize, int batchSeconds) {

    public MemorySettings {
        Assert.isTrue(messageLimit > 0, "messageLimit must be greater than 0");
        Assert.isTrue(tokenLimit > 0, "tokenLimit must be greater than 0");
        Assert.isTrue(batchSize > 0, "batchSize must be greater than 0");
        Assert.isTrue(batchSeconds > 0, "batchSeconds must be greater than 0");
        // Assert.isTrue throws IllegalArgumentException, so a record that breaks a rule is never
        // created.
        Assert.isTrue(batchSize <= messageLimit, "batchSize must be less than or equal to messageLimit");
    }

    /**
     * Meets every check, since a batchSize of 12 is at most the messageLimit of 20.
     */
    public final static MemorySettings DEFAULT = new MemorySettings(20, 6000, 12, 60);


    public static class Builder {

        private int messageLimit = DEFAULT.messageLimit();

        private int tokenLimit = DEFAULT.tokenLimit();

        private int batchSize = DEFAULT.batchSize();

        private int batchSeconds = DEFAULT.batchSeconds();

        public Builder messageLimit(int messageLimit) {
            this.messageLimit = messageLimit;
            return this;
        }

        public Builder tokenLimit(int tokenLimit) {
            this.tokenLimit = tokenLimit;
            return this;
        }

        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder batchSeconds(int batchSeconds) {
            this.batchSeconds = batchSeconds;
            return this;
        }

        /**
         * Goes through the checking constructor, so, for example, calling messageLimit(10) alone
         * fails because the default batchSize of 12 exceeds 10; lower batchSize as well.
         */
        public MemorySettings build() {
            return new MemorySettings(this.messageLimit, this.tokenLimit, this.batchSize, this.batchSeconds);
        }
    }

    public Builder builder() {
        return new Builder();
    }
}
