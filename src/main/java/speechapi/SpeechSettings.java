package speechapi;

/**
 * Settings of one recognition run; the local engine reads the language and the model folder; the
 * other options have no effect on it.
 */
public class SpeechSettings {
    private final String language;
    private final String modelPath;

    private SpeechSettings(Builder builder) {
        language = builder.language;
        modelPath = builder.modelPath;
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

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder storeSamples(boolean storeSamples) {
            return this;
        }

        public Builder storeTranscriptions(boolean storeTranscriptions) {
            return this;
        }

        public Builder productTag(String productTag) {
            return this;
        }

        public Builder useLocalEngine(boolean useLocalEngine) {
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
