package app.desfire;

import mp.tunnel.MpTunnel;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Each get() builds a new DesfireReader with a tunnel fetched from the provider at that moment.
 */
public final class DesfireReaderProvider implements Factory<DesfireReader> {

  private final Provider<MpTunnel> provider;

  public DesfireReaderProvider(Provider<MpTunnel> provider) {
    this.provider = provider;
  }

  public static DesfireReaderProvider of(Provider<MpTunnel> provider) {
    return new DesfireReaderProvider(provider);
  }

  /**
   * Static creator used by get(). It calls the constructor directly.
   */
  public static DesfireReader newReader(MpTunnel mpTunnel) {
    return new DesfireReader(mpTunnel);
  }

  @Override
  public DesfireReader get() {
    return newReader(provider.get());
  }
}
