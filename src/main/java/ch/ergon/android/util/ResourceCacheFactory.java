/*
 * Dagger factory for ResourceCache. get asks the context provider for a context on each call and
 * builds a new cache from it every time, while newInstance builds one directly from a given
 * context.
 */
package ch.ergon.android.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ResourceCacheFactory implements Factory<ResourceCache> {
  private final Provider<Context> contextProvider;

  public ResourceCacheFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ResourceCache get() {
    return newInstance(contextProvider.get());
  }

  public static ResourceCacheFactory create(Provider<Context> contextProvider) {
    return new ResourceCacheFactory(contextProvider);
  }

  public static ResourceCache newInstance(Context context) {
    return new ResourceCache(context);
  }
}
