/*
 * Dagger factory with no dependencies. The provider itself is one shared instance held in a nested
 * class, but each get() still creates a new UiProfileRegistry.
 */
package ch.evvarix.nfcapp.profile;

public final class UiProfileRegistryProvider implements dagger.internal.Factory<UiProfileRegistry> {
  @Override
  public UiProfileRegistry get() {
    return createUiProfileRegistry();
  }

  public static UiProfileRegistryProvider getInstance() {
    return Holder.instance;
  }

  public static UiProfileRegistry createUiProfileRegistry() {
    return new UiProfileRegistry();
  }

  // Lazily created shared provider instance.
  private static final class Holder {
    static final ch.evvarix.nfcapp.profile.UiProfileRegistryProvider instance = new UiProfileRegistryProvider();
  }
}
