/*
 * Dagger factory that builds an NfcConnectionManager from five providers: the intent-to-tag
 * resolver, the event-log handler, the TagHandlerSelector, the DeviceConfigAccessor and the
 * connection settings. The constructor and create only store the providers. get resolves all five
 * on every call and hands them to newInstance, so a fresh manager is built each time unless the
 * providers themselves return shared instances.
 */
package mp.tunnel;

import app.connection.ConnectionSettings;
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MpMessageProviderFactory implements Factory<NfcConnectionManager> {
  private final Provider<TagFromIntentResolver> tagFactoryProvider;

  private final Provider<AssistantEventLogEventHandler> eventLogHandlerProvider;

  /**
   * Supplies the TagHandlerSelector, which picks the MpReaderWriter for each tag and is passed on
   * as the manager's reader-writer argument.
   */
  private final Provider<TagHandlerSelector> readerWriterProvider;

  /**
   * Supplies the same DeviceConfigAccessor type that ConnectionProviderFactory builds.
   */
  private final Provider<DeviceConfigAccessor> nfcDeviceComProvider;

  private final Provider<ConnectionSettings> settingsProvider;

  public MpMessageProviderFactory(Provider<TagFromIntentResolver> tagFactoryProvider,
      Provider<AssistantEventLogEventHandler> eventLogHandlerProvider,
      Provider<TagHandlerSelector> readerWriterProvider,
      Provider<DeviceConfigAccessor> nfcDeviceComProvider,
      Provider<ConnectionSettings> settingsProvider) {
    this.tagFactoryProvider = tagFactoryProvider;
    this.eventLogHandlerProvider = eventLogHandlerProvider;
    this.readerWriterProvider = readerWriterProvider;
    this.nfcDeviceComProvider = nfcDeviceComProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public NfcConnectionManager get() {
    // Providers are resolved in constructor-argument order, matching the parameter order of
    // newInstance.
    return newInstance(tagFactoryProvider.get(), eventLogHandlerProvider.get(), readerWriterProvider.get(), nfcDeviceComProvider.get(), settingsProvider.get());
  }

  public static MpMessageProviderFactory create(Provider<TagFromIntentResolver> tagFactoryProvider,
      Provider<AssistantEventLogEventHandler> eventLogHandlerProvider,
      Provider<TagHandlerSelector> readerWriterProvider,
      Provider<DeviceConfigAccessor> nfcDeviceComProvider,
      Provider<ConnectionSettings> settingsProvider) {
    return new MpMessageProviderFactory(tagFactoryProvider, eventLogHandlerProvider, readerWriterProvider, nfcDeviceComProvider, settingsProvider);
  }

  public static NfcConnectionManager newInstance(TagFromIntentResolver tagFactory,
      AssistantEventLogEventHandler eventLogHandler, TagHandlerSelector readerWriter,
      DeviceConfigAccessor nfcDeviceCom, ConnectionSettings settings) {
    return new NfcConnectionManager(tagFactory, eventLogHandler, readerWriter, nfcDeviceCom, settings);
  }
}
