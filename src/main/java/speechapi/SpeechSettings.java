package speechapi;

/**
 * Settings of one recognition run; the local engine reads the language and the model folder.
 */
public class SpeechSettings {
    private final String language;
    private final String modelPath;
    private final boolean storeSamples;
    private final boolean storeTranscriptions;
    private final String productTag;
    private final boolean useLocalEngine;

    private SpeechSettings(Builder builder) {
        language = builder.language;
        modelPath = builder.modelPath;
        storeSamples = builder.storeSamples;
        storeTranscriptions = builder.storeTranscriptions;
        productTag = builder.productTag;
        useLocalEngine = builder.useLocalEngine;
    }

    public String getLanguage() {
        return language;
    }

    public String getModelPath() {
        return modelPath;
    }

    public static class Builder {
        private String language;
        private String modelPath;
        private boolean storeSamples;
        private boolean storeTranscriptions;
        private String productTag;
        private boolean useLocalEngine;

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder storeSamples(boolean storeSamples) {
            this.storeSamples = storeSamples;
            return this;
        }

        public Builder storeTranscriptions(boolean storeTranscriptions) {
            this.storeTranscriptions = storeTranscriptions;
            return this;
        }

        public Builder productTag(String productTag) {
            this.productTag = productTag;
            return this;
        }

        public Builder useLocalEngine(boolean useLocalEngine) {
            this.useLocalEngine = useLocalEngine;
            return this;
        }

        public Builder modelPath(String modelPath) {
            this.modelPath = modelPath;
            return this;
        }

        public SpeechSettings build() {
            return new SpeechSettings(this);
        }
    }
}
