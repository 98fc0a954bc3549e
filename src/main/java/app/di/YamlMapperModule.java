package app.di;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import dagger.internal.Factory;

public final class YamlMapperModule implements Factory<YAMLMapper> {
    private final DisplayModule module;

    private YamlMapperModule(DisplayModule module) {
        this.module = module;
    }

    public static YamlMapperModule provide(DisplayModule module) {
        return new YamlMapperModule(module);
    }

    @Override
    public YAMLMapper get() {
        return create(module);
    }

    public static YAMLMapper create(DisplayModule module) {
        return new YAMLMapper();
    }
}
