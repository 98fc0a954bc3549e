/*
 * Supplies the TagFromIntentResolver as a new IntentTagResolver on each get(). Callers are typed
 * only to the interface, and create is the one place that picks the implementation.
 */
package app.modules;

import mp.tunnel.IntentTagResolver;
import mp.tunnel.TagFromIntentResolver;
import dagger.internal.Factory;

public final class TagResolverModule implements Factory<TagFromIntentResolver> {
    private final AppModule module;

    private TagResolverModule(AppModule module) {
        this.module = module;
    }

    public static TagResolverModule provide(AppModule module) {
        return new TagResolverModule(module);
    }

    @Override
    public TagFromIntentResolver get() {
        return create(module);
    }

    public static TagFromIntentResolver create(AppModule module) {
        return new IntentTagResolver();
    }
}
