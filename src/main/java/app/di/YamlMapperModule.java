/*
 * Builds a Jackson YAMLMapper for the dependency graph, with Guava and Kotlin support registered.
 * get() delegates to the static create.
 */
package app.di;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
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
        YAMLMapper mapper = new YAMLMapper();
        // GuavaModule lets the mapper read and write Guava collection types such as immutable
        // lists and maps.
        mapper.registerModule(new GuavaModule());
        // KotlinModule lets Jackson bind Kotlin classes through their constructors and honour
        // default parameter values. Every call builds and configures its own mapper.
        mapper.registerModule(new KotlinModule.Builder().build());
        return mapper;
    }
}
