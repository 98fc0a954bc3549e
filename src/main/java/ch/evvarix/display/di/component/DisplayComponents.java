/*
 * Builds the display application's object graph with Dagger's runtime classes. The builder takes
 * the Application, and ComponentImpl wires every provider once in initialize. The nested factory
 * and injector pairs then fill the members of DisplayActivity, SettingsActivity,
 * RequestDebugPermissionsActivity and EvvarixDirectoryContentProvider from those shared providers.
 * Providers wrapped in DoubleCheck give one cached instance for the life of the component; the
 * others are asked again on each get(). The DispatchingAndroidInjector maps each of those four
 * classes to its factory, so a framework injection request is routed to the matching injector
 * below.
 */
package ch.evvarix.display.di.component;

import app.di.AnalyticsModule;
import app.di.AppHelperModule;
import app.di.BleCentralModule;
import app.di.BluetoothAdapterModule;
import app.di.ByteWrapperModule;
import app.di.ClockModule;
import app.di.CodeRegistryModule;
import app.di.ConnectionSettingsModule;
import app.di.ContextModule;
import app.di.DisplayActivitySubcomponent;
import app.di.DisplayModule;
import app.di.JavaScriptExecutorModule;
import app.di.JavascriptMetadataModule;
import app.di.MainHandlerModule;
import app.di.ProfileDescriptorModule;
import app.di.ProfileFileLoaderModule;
import app.di.ProfileLoaderModule;
import app.di.ProfileModificationTrackerModule;
import app.di.ProfileResourceModule;
import app.di.ProfileValidatorModule;
import app.di.RequestDebugPermissionsSubcomponent;
import app.di.ResourcesModule;
import app.di.SchedulerModule;
import app.di.SettingsSubcomponent;
import app.di.SharedPreferencesModule;
import app.di.UnitConverterModule;
import app.di.UnitResolverModule;
import app.di.ValidatorFactoryModule;
import app.di.VibratorModule;
import app.di.ViewModelStoreModule;
import app.di.YamlMapperModule;

import app.display.DebugActivityMembers;
import app.display.DisplayActivityMembers;
import app.display.DisplayConfigLoader;
import app.display.NfcSessionMembers;
import app.display.PinEntryController;
import app.display.SettingsMembers;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Vibrator;

import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;

import ams.AmsDevice;
import app.ams.AmsDeviceModule;
import app.bytes.ByteWrapperFactory;
import app.tunnel.MpTunnelHelper;
import app.cache.CacheFactory;
import app.cache.CacheFactoryModule;
import app.cache.CacheModule;
import app.codes.CodeRegistry;
import app.config.ConfigurationMembers;
import app.config.DisplayValueConverterModule;
import app.connection.ConfigurationReader;
import app.connection.ConnectionSettings;
import app.connection.DeviceAccessor;
import app.desfire.DesfireReader;
import app.desfire.DesfireReaderProvider;
import app.directory.DirectorySubcomponent;
import nfc.eeprom.TunnelEepromDevice;
import app.eeprom.EepromDeviceModule;
import app.errors.DefaultErrorHandler;
import app.feedback.ReportGenerator;
import app.feedback.ReportGeneratorModule;
import app.feedback.Vibrator2Impl;
import app.feedback.Vibrator2Module;
import dagger.internal.DelegateFactory;
import dagger.internal.Preconditions;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;
import dagger.internal.DoubleCheck;
import app.javascript.InputMapPreparationModule;
import script.lint.JavaScriptExecutor;
import script.lint.JavaScriptInputMapPreparation;
import script.lint.JavascriptMetadata;
import app.modules.AppModule;
import app.modules.ConfigurationReaderModule;
import app.modules.DeviceAccessorModule;
import app.modules.EncoderModule;
import app.modules.PanasonicModule;
import app.modules.TagHandlerModule;
import app.modules.TagResolverModule;
import app.modules.TunnelModule;
import panasonic.PanasonicReader;
import app.saf.ContentProviderMembers;
import app.saf.SafToolsModule;
import app.script.ScriptEngineSource;
import app.settings.AppHelper;
import app.settings.DisplayApplicationMembers;
import app.settings.PreferenceStore;
import app.settings.PreferenceStoreModule;
import app.settings.PreferencesFactory;
import app.settings.PreferencesFactoryModule;
import app.settings.SettingsStore;
import app.settings.SettingsStoreModule;
import app.setup.ConfigurationFactoryModule;

import ch.evvarix.display.application.DisplayApplication;
import ch.evvarix.display.ui.activities.DisplayActivity;
import ch.evvarix.display.ui.activities.DisplayUiController;
import ch.evvarix.display.ui.activities.DisplayUiModel;
import ch.evvarix.display.ui.activities.EcoBoostDrawer;
import ch.evvarix.display.ui.activities.MeasurementDrawer;
import ch.evvarix.display.ui.activities.RequestDebugPermissionsActivity;
import ch.evvarix.display.ui.activities.SettingsActivity;
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler;
import ch.evvarix.nfcapp.model.config.ConfigurationFactory;
import ch.evvarix.nfcapp.model.config.impl.DisplayValueConverter;
import ch.evvarix.nfcapp.model.ui.ProfileModelFactory;
import ch.evvarix.nfcapp.model.ui.UiDataRegistry;
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider;
import ch.evvarix.nfcapp.model.ui.ProfileStoreFactory;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import ch.evvarix.nfcapp.profile.DeviceProfileFactoryProvider;
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource;
import ch.evvarix.nfcapp.profile.ProfileFileLoader;
import ch.evvarix.nfcapp.profile.ProfileFileSource;
import ch.evvarix.nfcapp.profile.ProfileFileSourceProvider;
import ch.evvarix.nfcapp.profile.ProfileLoader;
import ch.evvarix.nfcapp.profile.ProfileResource;
import ch.evvarix.nfcapp.profile.ProfileValidator;
import ch.evvarix.nfcapp.profile.ImportScanner;
import ch.evvarix.nfcapp.profile.ImportScannerProvider;
import ch.evvarix.nfcapp.profile.UiProfileReaderProvider;
import ch.evvarix.nfcapp.profile.UiProfileReader;
import ch.evvarix.nfcapp.profile.UiProfileRegistry;
import ch.evvarix.nfcapp.profile.UiProfileRegistryProvider;
import ch.evvarix.nfcapp.profile.UnitConverter;
import ch.evvarix.nfcapp.profile.UnitConverterImpl;
import ch.evvarix.nfcapp.profile.UnitConverterImplProvider;
import ch.evvarix.nfcapp.profile.UnitResolver;
import ch.evvarix.nfcapp.profile.ProfileModificationTracker;
import ch.evvarix.nfcapp.profile.DeviceProfileParser;
import ch.evvarix.nfcapp.profile.DeviceProfileParserProvider;
import ch.evvarix.nfcapp.profile.DeviceProfileReader;
import ch.evvarix.nfcapp.profile.DeviceProfileReaderProvider;
import ch.evvarix.nfcapp.profile.validation.ValidationServiceFactory;
import ch.ergon.android.util.LogConfigurator;
import ch.ergon.android.util.ResourceCache;
import ch.ergon.android.util.ResourceCacheFactory;
import ch.ergon.android.util.saf.EvvarixDirectoryContentProvider;
import ch.ergon.android.util.saf.SafTools;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.google.common.collect.ImmutableMap;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import mp.tunnel.ConnectionProviderFactory;
import mp.tunnel.DeviceConfigAccessor;
import mp.tunnel.DeviceConnection;
import mp.tunnel.DeviceConnectionFactory;
import mp.tunnel.MpMessageProviderFactory;
import mp.tunnel.MpTunnel;
import mp.tunnel.NfcConnectionManager;
import mp.tunnel.ProtocolFactory;
import mp.tunnel.SessionFactory;
import mp.tunnel.TagHandlerSelector;
import mp.tunnel.TagFromIntentResolver;
import mp.tunnel.MpLoginProvider;
import mp.tunnel.MpCommunicator;
import mp.tunnel.PropertyEncoder;
import mp.tunnel.MpDeviceAccessor;
import mp.tunnel.TagSessionProvider;

import app.gateway.ChipDelegateFactory;
import app.gateway.ChipDelegateFactoryModule;
import app.gateway.NfcMpDevice;
import app.gateway.NfcMpDeviceModule;
import app.gateway.ConverterSoftwareManager;
import app.gateway.ConverterSoftwareManagerModule;
import app.gateway.ZipConverterController;
import app.gateway.ZipConverterControllerFactory;

import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.validation.ValidatorFactory;

/**
 * Callers get a builder, set the Application, and call build() to get a component.
 */
public final class DisplayComponents {
	/**
	 * Each call returns a new builder with no Application set, so build() on it fails until
	 * application() has been called.
	 */
	public static DisplayApplicationComponent.Builder builder() {
		return new ComponentBuilder();
	}

	private static final class ComponentBuilder implements DisplayApplicationComponent.Builder {
		/**
		 * Stays null until application() is called, and build() checks it.
		 */
		private Application application;

		@Override
		public DisplayApplicationComponent build() {
			// Throws IllegalStateException when application() was never called, so a component is
			// never built without its Application.
			Preconditions.checkBuilderRequirement(application, Application.class);
			// Each build makes new AppModule and DisplayModule instances. Two components built
			// from separate builders therefore share no module objects and no DoubleCheck-cached
			// singletons.
			return new ComponentImpl(new AppModule(), new DisplayModule(), application);
		}

		@Override
		public ComponentBuilder application(Application application) {
			// Rejects null here with a NullPointerException, rather than letting build() fail
			// later, and returns this so calls can be chained.
			this.application = Preconditions.checkNotNull(application);
			return this;
		}
	}

	private static final class ComponentImpl implements DisplayApplicationComponent {
		/**
		 * Self-reference used inside the anonymous providers in initialize, so that the injector
		 * factories they create are bound to this component.
		 */
		private final ComponentImpl component = this;

		/**
		 * Kept after initialize because getContext, getAppHelper and the display injector's
		 * nfcSession call module methods on it directly instead of going through a provider.
		 */
		private final DisplayModule displayModule;

		/**
		 * Read by getContext; the same object is also wrapped as applicationProvider.
		 */
		private final Application application;

		/**
		 * Every provider field is assigned exactly once, in initialize. They are read by the
		 * component's own methods and by the nested injectors through their component reference,
		 * and all are null until the constructor returns.
		 */
		Provider<DisplayActivitySubcomponent.Factory> displayActivitySubcomponentFactoryProvider;

		Provider<SettingsSubcomponent.Factory> settingsSubcomponentFactoryProvider;

		Provider<RequestDebugPermissionsSubcomponent.Factory> requestDebugPermissionsSubcomponentFactoryProvider;

		Provider<DirectorySubcomponent.Factory> directorySubcomponentFactoryProvider;

		Provider<ByteWrapperFactory> byteWrapperFactoryProvider;

		Provider<Application> applicationProvider;

		Provider<Context> contextProvider;

		Provider<YAMLMapper> yamlMapperProvider;

		Provider<SharedPreferences> sharedPreferencesProvider;

		Provider<Clock> clockProvider;

		Provider<ProfileDescriptorSource> profileDescriptorSourceProvider;

		Provider<DeviceProfileFactory> deviceProfileFactoryProvider;

		Provider<PreferenceStore> preferenceStoreProvider;

		Provider<PreferencesFactory> preferencesFactoryProvider;

		Provider<ProfileResource> profileResourceProvider;

		Provider<SafTools> safToolsProvider;

		Provider<ProfileFileSource> profileFileSourceProvider;

		Provider<ProfileFileLoader> profileFileLoaderProvider;

		Provider<ImportScanner> importScannerProvider;

		Provider<UnitTranslationProvider> unitTranslationProviderProvider;

		Provider<UiDataRegistry> uiDataRegistryProvider;

		Provider<UiProfileReader> uiProfileReaderProvider;

		Provider<ProfileValidator> profileValidatorProvider;

		Provider<ValidatorFactory> validatorFactoryProvider;

		Provider<JavascriptMetadata> javascriptMetadataProvider;

		Provider<ch.evvarix.nfcapp.profile.validation.ProfileValidator> validationServiceProvider;

		Provider<ProfileLoader> profileLoaderProvider;

		Provider<DeviceProfileParser> deviceProfileParserProvider;

		Provider<DeviceProfileReader> deviceProfileReaderProvider;

		Provider<ProfileModificationTracker> profileModificationTrackerProvider;

		Provider<UiProfileRegistry> uiProfileRegistryProvider;

		Provider<ResourceCache> resourceCacheProvider;

		Provider<ConfigurationFactory> configurationFactoryProvider;

		Provider<TagFromIntentResolver> tagFromIntentResolverProvider;

		Provider<AssistantEventLogEventHandler> assistantEventLogEventHandlerProvider;

		Provider<MpTunnel> mpTunnelProvider;

		Provider<PanasonicReader> panasonicReaderProvider;

		Provider<AmsDevice> amsDeviceProvider;

		Provider<SettingsStore> settingsStoreProvider;

		Provider<ConnectionSettings> connectionSettingsProvider;

		Provider<TunnelEepromDevice> eepromDeviceProvider;

		Provider<ChipDelegateFactory> chipDelegateFactoryProvider;

		Provider<NfcMpDevice> nfcMpDeviceProvider;

		Provider<DesfireReader> desfireReaderProvider;

		Provider<TagHandlerSelector> tagHandlerSelectorProvider;

		Provider<PropertyEncoder> propertyEncoderProvider;

		Provider<CodeRegistry> codeRegistryProvider;

		Provider<MpLoginProvider> mpLoginProviderProvider;

		Provider<MpCommunicator> mpCommunicatorProvider;

		Provider<DeviceConnection> deviceConnectionProvider;

		Provider<CacheFactory> cacheFactoryProvider;

		Provider<MpTunnelHelper> cacheProvider;

		Provider<MpDeviceAccessor> mpTransferServiceProvider;

		Provider<DeviceAccessor> deviceAccessorProvider;

		Provider<DeviceConfigAccessor> deviceConfigAccessorProvider;

		Provider<NfcConnectionManager> nfcConnectionManagerProvider;

		Provider<BLECentralController> bleCentralControllerProvider;

		Provider<BluetoothAdapter> bluetoothAdapterProvider;

		Provider<Resources> resourcesProvider;

		Provider<ConverterSoftwareManager> converterSoftwareManagerProvider;

		Provider<Handler> handlerProvider;

		Provider<ZipConverterController> zipConverterControllerProvider;

		Provider<ConfigurationReader> configurationReaderProvider;

		Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

		Provider<ReportGenerator> reportGeneratorProvider;

		Provider<JavaScriptExecutor> javaScriptExecutorProvider;

		Provider<UnitResolver> unitResolverProvider;

		Provider<UnitConverterImpl> unitConverterImplProvider;

		Provider<UnitConverter> unitConverterProvider;

		Provider<JavaScriptInputMapPreparation> javaScriptInputMapPreparationProvider;

		Provider<DisplayValueConverter> displayValueConverterImplProvider;

		Provider<Vibrator> vibratorProvider;

		Provider<Vibrator2Impl> vibrator2ImplProvider;

		Provider<androidx.lifecycle.ViewModelStore> viewModelStoreProvider;

		ComponentImpl(AppModule appModuleParam, DisplayModule displayModuleParam, Application applicationParam) {
			this.displayModule = displayModuleParam;
			this.application = applicationParam;
			// Runs after both fields above are set; each provider field is assigned inside this
			// call.
			initialize(appModuleParam, displayModuleParam, applicationParam);
		}

		@SuppressWarnings("unchecked")
		private void initialize(AppModule appModuleParam, DisplayModule displayModuleParam,
				final Application applicationParam) {
			// Each get() on these four providers creates a new factory that holds only this
			// component, so no factory instance is cached.
			this.displayActivitySubcomponentFactoryProvider = new Provider<DisplayActivitySubcomponent.Factory>() {
				@Override
				public DisplayActivitySubcomponent.Factory get() {
					return new DisplayActivityInjectorFactory(component);
				}
			};
			this.settingsSubcomponentFactoryProvider = new Provider<SettingsSubcomponent.Factory>() {
				@Override
				public SettingsSubcomponent.Factory get() {
					return new SettingsActivityInjectorFactory(component);
				}
			};
			this.requestDebugPermissionsSubcomponentFactoryProvider = new Provider<RequestDebugPermissionsSubcomponent.Factory>() {
				@Override
				public RequestDebugPermissionsSubcomponent.Factory get() {
					return new DebugActivityInjectorFactory(component);
				}
			};
			this.directorySubcomponentFactoryProvider = new Provider<DirectorySubcomponent.Factory>() {
				@Override
				public DirectorySubcomponent.Factory get() {
					return new ContentProviderInjectorFactory(component);
				}
			};
			// DoubleCheck.provider memoises: the first get() runs the module's provider, and every
			// later get() returns that same object. This makes ByteWrapperFactory one instance per
			// component.
			this.byteWrapperFactoryProvider = DoubleCheck.provider(ByteWrapperModule.provide(displayModuleParam));
			// InstanceFactory always returns the Application that was passed to the builder.
			this.applicationProvider = InstanceFactory.create(applicationParam);
			// Not wrapped in DoubleCheck, so nothing here caches the Context; each get() goes back
			// to the module's provider.
			this.contextProvider = ContextModule.provide(displayModuleParam, applicationProvider);
			this.yamlMapperProvider = YamlMapperModule.provide(displayModuleParam);
			// From here on, each line reads provider fields assigned above it. Moving a line above
			// a field it passes would hand a null provider into the chain.
			this.sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesModule.provide(displayModuleParam, contextProvider));
			this.clockProvider = DoubleCheck.provider(ClockModule.provide(displayModuleParam));
			this.profileDescriptorSourceProvider = DoubleCheck.provider(ProfileDescriptorModule.provide(displayModuleParam));
			// DelegateFactory breaks a cycle. PreferenceStore needs DeviceProfileFactory, while
			// DeviceProfileFactory needs profileResourceProvider, which needs
			// preferencesFactoryProvider, which needs PreferenceStore again. The empty placeholder
			// is handed out now and receives its real provider from setDelegate further down.
			DelegateFactory<DeviceProfileFactory> deviceProfileFactoryDelegate = new DelegateFactory<>();
			this.deviceProfileFactoryProvider = deviceProfileFactoryDelegate;
			// Takes the still-empty delegate. A get() on preferenceStoreProvider before
			// setDelegate runs would fail, because the delegate has nothing to forward to yet.
			this.preferenceStoreProvider = DoubleCheck.provider(PreferenceStoreModule.provide(sharedPreferencesProvider, clockProvider, profileDescriptorSourceProvider, deviceProfileFactoryDelegate));
			// Not cached itself, but it wraps the cached preference store, so every
			// PreferencesFactory it yields sees the same PreferenceStore.
			this.preferencesFactoryProvider = PreferencesFactoryModule.provide(preferenceStoreProvider);
			this.profileResourceProvider = DoubleCheck.provider(ProfileResourceModule.provide(displayModuleParam, preferencesFactoryProvider));
			this.safToolsProvider = DoubleCheck.provider(SafToolsModule.provide(contextProvider));
			// The file source is cached and shared by the file loader below, and through the
			// loader by the import scanner, the UI profile reader and validation.
			this.profileFileSourceProvider = DoubleCheck.provider(ProfileFileSourceProvider.of(contextProvider, profileResourceProvider, safToolsProvider));
			// Not cached here, so each consumer's get() goes back to the module; all results read
			// from the one cached ProfileFileSource.
			this.profileFileLoaderProvider = ProfileFileLoaderModule.provide(displayModuleParam, profileFileSourceProvider);
			this.importScannerProvider = DoubleCheck.provider(ImportScannerProvider.of(profileFileLoaderProvider));
			this.unitTranslationProviderProvider = DoubleCheck.provider(ProfileStoreFactory.create(contextProvider));
			this.uiDataRegistryProvider = DoubleCheck.provider(ProfileModelFactory.create(unitTranslationProviderProvider));
			// The UI profile reader combines the unscoped YAML mapper with the file loader, import
			// scanner and cached UI data registry, and is itself cached.
			this.uiProfileReaderProvider = DoubleCheck.provider(UiProfileReaderProvider.of(yamlMapperProvider, profileFileLoaderProvider, importScannerProvider, uiDataRegistryProvider));
			this.profileValidatorProvider = DoubleCheck.provider(ProfileValidatorModule.provide(displayModuleParam));
			this.validatorFactoryProvider = ValidatorFactoryModule.provide(displayModuleParam);
			// ScriptEngineSource.create() is called here, during initialize, not on first use of
			// the metadata.
			this.javascriptMetadataProvider = DoubleCheck.provider(JavascriptMetadataModule.provide(displayModuleParam, ScriptEngineSource.create()));
			// Not wrapped in DoubleCheck, so nothing here caches the validation service; it is
			// handed to the device profile factory as a provider.
			this.validationServiceProvider = ValidationServiceFactory.create(profileValidatorProvider, validatorFactoryProvider, contextProvider, javascriptMetadataProvider, uiDataRegistryProvider, profileFileLoaderProvider);
			this.profileLoaderProvider = DoubleCheck.provider(ProfileLoaderModule.provide(displayModuleParam));
			this.deviceProfileParserProvider = DeviceProfileParserProvider.of(profileLoaderProvider);
			this.deviceProfileReaderProvider = DeviceProfileReaderProvider.of(deviceProfileParserProvider);
			this.profileModificationTrackerProvider = DoubleCheck.provider(ProfileModificationTrackerModule.provide(displayModuleParam, contextProvider, safToolsProvider, profileResourceProvider));
			this.uiProfileRegistryProvider = DoubleCheck.provider(UiProfileRegistryProvider.getInstance());
			// Fills the delegate created above. The real DeviceProfileFactory is cached, so every
			// holder of deviceProfileFactoryProvider, including the preference store, shares one
			// instance. DelegateFactory accepts a delegate only once, so this line must not run a
			// second time.
			DelegateFactory.setDelegate(deviceProfileFactoryProvider, DoubleCheck.provider(DeviceProfileFactoryProvider.of(contextProvider, uiProfileReaderProvider, validationServiceProvider, deviceProfileReaderProvider, profileResourceProvider, profileModificationTrackerProvider, profileDescriptorSourceProvider, safToolsProvider, uiProfileRegistryProvider, profileFileLoaderProvider, importScannerProvider)));
			this.resourceCacheProvider = DoubleCheck.provider(ResourceCacheFactory.create(contextProvider));
			// Receives the delegate field, which has its real provider by now, so configurations
			// are built from the same cached DeviceProfileFactory.
			this.configurationFactoryProvider = DoubleCheck.provider(ConfigurationFactoryModule.provide(contextProvider, deviceProfileFactoryProvider));
			this.tagFromIntentResolverProvider = DoubleCheck.provider(TagResolverModule.provide(appModuleParam));
			this.assistantEventLogEventHandlerProvider = DoubleCheck.provider(AnalyticsModule.provide(displayModuleParam));
			// MpTunnel is not cached here. It feeds the Panasonic, AMS, EEPROM and DESFire
			// readers, and nothing in this component makes them share one tunnel object.
			this.mpTunnelProvider = TunnelModule.provide(appModuleParam);
			this.panasonicReaderProvider = DoubleCheck.provider(PanasonicModule.provide(appModuleParam, mpTunnelProvider));
			this.amsDeviceProvider = DoubleCheck.provider(AmsDeviceModule.provide(mpTunnelProvider));
			// Not cached, but each SettingsStore wraps the same cached PreferenceStore.
			this.settingsStoreProvider = SettingsStoreModule.provide(preferenceStoreProvider);
			// One cached ConnectionSettings is shared by the EEPROM device, login provider,
			// communicator, device connection, transfer service and NFC connection manager.
			this.connectionSettingsProvider = DoubleCheck.provider(ConnectionSettingsModule.provide(displayModuleParam, settingsStoreProvider));
			this.eepromDeviceProvider = DoubleCheck.provider(EepromDeviceModule.provide(mpTunnelProvider, connectionSettingsProvider));
			// Not cached itself; the cached NfcMpDevice below is the only consumer here, so its
			// factory is asked once for it.
			this.chipDelegateFactoryProvider = ChipDelegateFactoryModule.provide(eepromDeviceProvider);
			this.nfcMpDeviceProvider = DoubleCheck.provider(NfcMpDeviceModule.provide(chipDelegateFactoryProvider));
			this.desfireReaderProvider = DoubleCheck.provider(DesfireReaderProvider.of(mpTunnelProvider));
			// The tag handler selector receives all five reader providers and is cached. It is
			// shared by the device connection and the NFC connection manager.
			this.tagHandlerSelectorProvider = DoubleCheck.provider(TagHandlerModule.provide(appModuleParam, panasonicReaderProvider, amsDeviceProvider, eepromDeviceProvider, nfcMpDeviceProvider, desfireReaderProvider));
			this.propertyEncoderProvider = DoubleCheck.provider(EncoderModule.provide(appModuleParam));
			this.codeRegistryProvider = DoubleCheck.provider(CodeRegistryModule.provide(displayModuleParam));
			// The login provider and communicator are not cached. The device connection, cache
			// factory and transfer service each get the communicator through its provider, so
			// nothing here makes them share one instance.
			this.mpLoginProviderProvider = SessionFactory.of(codeRegistryProvider, connectionSettingsProvider);
			this.mpCommunicatorProvider = ProtocolFactory.of(propertyEncoderProvider, mpLoginProviderProvider, connectionSettingsProvider);
			// The device connection is cached. It feeds the cache factory, the transfer service
			// and the config accessor, so all three work against the same connection.
			this.deviceConnectionProvider = DoubleCheck.provider(DeviceConnectionFactory.of(tagHandlerSelectorProvider, mpCommunicatorProvider, connectionSettingsProvider));
			this.cacheFactoryProvider = DoubleCheck.provider(CacheFactoryModule.provide(deviceConnectionProvider, mpCommunicatorProvider));
			this.cacheProvider = DoubleCheck.provider(CacheModule.provide(cacheFactoryProvider));
			// Combines the shared device connection, the communicator provider, the cached
			// MpTunnelHelper and the connection settings, and backs the device accessor below.
			this.mpTransferServiceProvider = DoubleCheck.provider(TagSessionProvider.create(deviceConnectionProvider, mpCommunicatorProvider, cacheProvider, connectionSettingsProvider));
			this.deviceAccessorProvider = DoubleCheck.provider(DeviceAccessorModule.provide(appModuleParam, mpTransferServiceProvider));
			// Not cached; it is consumed only by the cached NFC connection manager on the next
			// line.
			this.deviceConfigAccessorProvider = ConnectionProviderFactory.create(deviceConnectionProvider, configurationFactoryProvider, deviceAccessorProvider);
			// Sits at the end of the tag chain: intent resolver, analytics handler, tag handler
			// selector, config accessor and connection settings. The cached result is injected
			// into DisplayActivity and also feeds the zip converter controller and the
			// configuration reader.
			this.nfcConnectionManagerProvider = DoubleCheck.provider(MpMessageProviderFactory.create(tagFromIntentResolverProvider, assistantEventLogEventHandlerProvider, tagHandlerSelectorProvider, deviceConfigAccessorProvider, connectionSettingsProvider));
			this.bleCentralControllerProvider = DoubleCheck.provider(BleCentralModule.provide(displayModuleParam));
			this.bluetoothAdapterProvider = BluetoothAdapterModule.provide(displayModuleParam);
			this.resourcesProvider = ResourcesModule.provide(displayModuleParam, contextProvider);
			this.converterSoftwareManagerProvider = DoubleCheck.provider(ConverterSoftwareManagerModule.provide(resourcesProvider));
			// Unscoped handler provider, used only by the zip converter controller; the display
			// injector's PinEntryController takes its handler from the module directly.
			this.handlerProvider = MainHandlerModule.provide(displayModuleParam);
			// Cached controller that combines the NFC manager, BLE controller, Bluetooth adapter,
			// converter software manager and handler; DisplayActivity receives this provider, not
			// an instance.
			this.zipConverterControllerProvider = DoubleCheck.provider(ZipConverterControllerFactory.create(nfcConnectionManagerProvider, bleCentralControllerProvider, bluetoothAdapterProvider, converterSoftwareManagerProvider, handlerProvider));
			this.configurationReaderProvider = DoubleCheck.provider(ConfigurationReaderModule.provide(appModuleParam, nfcConnectionManagerProvider));
			// Not cached here; the report generator and Vibrator2Impl each take the executor from
			// this provider.
			this.scheduledExecutorServiceProvider = SchedulerModule.provide(displayModuleParam);
			// The report generator is cached. It depends on the configuration reader, which in
			// turn depends on the NFC connection manager, so getting it also builds that chain.
			this.reportGeneratorProvider = DoubleCheck.provider(ReportGeneratorModule.provide(configurationReaderProvider, scheduledExecutorServiceProvider, configurationFactoryProvider));
			this.javaScriptExecutorProvider = DoubleCheck.provider(JavaScriptExecutorModule.provide(displayModuleParam));
			// Unit handling chain: the resolver reads the preference store, the converter
			// implementation adds the translation provider, and the converter module wraps that
			// implementation.
			this.unitResolverProvider = DoubleCheck.provider(UnitResolverModule.provide(displayModuleParam, preferenceStoreProvider));
			this.unitConverterImplProvider = DoubleCheck.provider(UnitConverterImplProvider.of(unitResolverProvider, unitTranslationProviderProvider));
			this.unitConverterProvider = DoubleCheck.provider(UnitConverterModule.provide(displayModuleParam, unitConverterImplProvider));
			this.javaScriptInputMapPreparationProvider = InputMapPreparationModule.provide(javascriptMetadataProvider);
			// The display value converter combines the JavaScript executor, the unit converter and
			// the input map preparation; the preparation is not cached, so each build of the
			// converter asks it afresh.
			this.displayValueConverterImplProvider = DoubleCheck.provider(DisplayValueConverterModule.provide(javaScriptExecutorProvider, unitConverterProvider, javaScriptInputMapPreparationProvider));
			this.vibratorProvider = DoubleCheck.provider(VibratorModule.provide(displayModuleParam, contextProvider));
			this.vibrator2ImplProvider = DoubleCheck.provider(Vibrator2Module.provide(vibratorProvider, scheduledExecutorServiceProvider));
			// Cached at component level, so every DisplayActivity injected by this component
			// receives the same ViewModelStore object.
			this.viewModelStoreProvider = DoubleCheck.provider(ViewModelStoreModule.provide(displayModuleParam));
		}

		/**
		 * The keys are the classes whose injection this component handles; a class missing from
		 * this map has no factory here. The raw casts widen the typed provider fields to the map's
		 * wildcard value type. A new immutable map is built on every call.
		 */
		Map<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfFactory() {
			return ImmutableMap.<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>>of(DisplayActivity.class, (javax.inject.Provider) displayActivitySubcomponentFactoryProvider, SettingsActivity.class, (javax.inject.Provider) settingsSubcomponentFactoryProvider, RequestDebugPermissionsActivity.class, (javax.inject.Provider) requestDebugPermissionsSubcomponentFactoryProvider, EvvarixDirectoryContentProvider.class, (javax.inject.Provider) directorySubcomponentFactoryProvider);
		}

		/**
		 * Sets four members on an existing ConfigurationImpl and returns the same object. The
		 * context comes from getContext, not contextProvider, and the cached object from
		 * profileValidatorProvider is what injectSpecialPurposeProperties receives.
		 */
		private app.config.ConfigurationImpl injectConfigurationImpl(
				app.config.ConfigurationImpl instance) {
			ConfigurationMembers.injectContext(instance, getContext());
			ConfigurationMembers.injectByteWrapperFactory(instance, byteWrapperFactoryProvider.get());
			ConfigurationMembers.injectDeviceProfileFactory(instance, deviceProfileFactoryProvider.get());
			ConfigurationMembers.injectSpecialPurposeProperties(instance, profileValidatorProvider.get());
			return instance;
		}

		/**
		 * Each call creates a new dispatching injector, a new DefaultErrorHandler and a new
		 * AppHelper. The profile factory and preference store passed in are the cached
		 * component-wide instances.
		 */
		private DisplayApplication injectDisplayApplication(DisplayApplication instance) {
			DisplayApplicationMembers.injectDispatchingInjector(instance, getDispatchingAndroidInjectorOfObject());
			DisplayApplicationMembers.injectErrorHandler(instance, new DefaultErrorHandler());
			DisplayApplicationMembers.injectConfigFactory(instance, deviceProfileFactoryProvider.get());
			DisplayApplicationMembers.injectPreferences(instance, preferenceStoreProvider.get());
			DisplayApplicationMembers.injectAppHelper(instance, getAppHelper());
			return instance;
		}

		/**
		 * Calls the module directly with the stored module and Application, without going through
		 * contextProvider.
		 */
		Context getContext() {
			return ContextModule.provideContext(displayModule, application);
		}

		/**
		 * Returns a new AppHelper on every call, each with its own LogConfigurator from getUtil,
		 * while all of them share the cached PreferenceStore.
		 */
		AppHelper getAppHelper() {
			return AppHelperModule.provide(displayModule, preferenceStoreProvider.get(), getUtil());
		}

		DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
			// The second map, keyed by class-name strings, is empty, so only the class-keyed map
			// supplies injector factories.
			return DispatchingAndroidInjector_Factory.newInstance(getMapOfClassOfAndProviderOfFactory(), ImmutableMap.<String, javax.inject.Provider<AndroidInjector.Factory<?>>>of());
		}

		/**
		 * Creates a new LogConfigurator on each call, bound to the context from getContext.
		 */
		LogConfigurator getUtil() {
			return new LogConfigurator(getContext());
		}

		/**
		 * These exposed accessors return DoubleCheck-cached instances, so repeated calls give back
		 * the same object.
		 */
		@Override
		public DeviceProfileFactory provideDeviceProfileFactory() {
			return deviceProfileFactoryProvider.get();
		}

		@Override
		public UiProfileReader provideUiProfileReader() {
			return uiProfileReaderProvider.get();
		}

		@Override
		public PreferenceStore provideDisplayAppPreferences() {
			return preferenceStoreProvider.get();
		}

		@Override
		public ConfigurationFactory provideConfigFactory() {
			return configurationFactoryProvider.get();
		}

		@Override
		public void inject(DisplayApplication activity) {
			// Members are filled in place; the returned instance is not needed by the caller.
			injectDisplayApplication(activity);
		}

		@Override
		public void inject(app.config.ConfigurationImpl service) {
			// Lets a ConfigurationImpl created outside this component be given its members after
			// construction.
			injectConfigurationImpl(service);
		}
	}

	/**
	 * Stateless factory that holds only the parent component. create rejects a null provider and
	 * returns an injector bound to that same component.
	 */
	private static final class ContentProviderInjectorFactory implements DirectorySubcomponent.Factory {
		private final ComponentImpl component;

		private ContentProviderInjectorFactory(ComponentImpl component) {
			this.component = component;
		}

		@Override
		public DirectorySubcomponent create(EvvarixDirectoryContentProvider provider) {
			Preconditions.checkNotNull(provider);
			return new ContentProviderInjector(component, provider);
		}
	}

	private static final class ContentProviderInjector implements DirectorySubcomponent {
		private final ComponentImpl component;

		private final ContentProviderInjector injector = this;

		ContentProviderInjector(ComponentImpl component, EvvarixDirectoryContentProvider provider) {
			this.component = component;
		}

		@Override
		public void inject(EvvarixDirectoryContentProvider provider) {
			injectContentProvider(provider);
		}

		/**
		 * The content provider receives the component-wide cached SafTools and ProfileResource,
		 * the same ones used by the profile file source.
		 */
		private EvvarixDirectoryContentProvider injectContentProvider(EvvarixDirectoryContentProvider instance) {
			ContentProviderMembers.injectSafTools(instance, component.safToolsProvider.get());
			ContentProviderMembers.injectProfileProvider(instance, component.profileResourceProvider.get());
			return instance;
		}
	}

	/**
	 * Factory for the debug-permissions injector. A null activity is rejected before any injector
	 * is built.
	 */
	private static final class DebugActivityInjectorFactory implements RequestDebugPermissionsSubcomponent.Factory {
		private final ComponentImpl component;

		private DebugActivityInjectorFactory(ComponentImpl component) {
			this.component = component;
		}

		@Override
		public RequestDebugPermissionsSubcomponent create(RequestDebugPermissionsActivity activity) {
			Preconditions.checkNotNull(activity);
			return new DebugActivityInjector(component, activity);
		}
	}

	private static final class DebugActivityInjector implements RequestDebugPermissionsSubcomponent {
		private final ComponentImpl component;

		private final DebugActivityInjector injector = this;

		DebugActivityInjector(ComponentImpl component, RequestDebugPermissionsActivity activity) {
			this.component = component;
		}

		@Override
		public void inject(RequestDebugPermissionsActivity activity) {
			injectRequestDebugPermissionsActivity(activity);
		}

		/**
		 * Only the preference store is set, and it is the component's single cached instance.
		 */
		private RequestDebugPermissionsActivity injectRequestDebugPermissionsActivity(RequestDebugPermissionsActivity instance) {
			DebugActivityMembers.injectPreferences(instance, component.preferenceStoreProvider.get());
			return instance;
		}
	}

	/**
	 * Factory for the settings injector. A null activity is rejected before any injector is built.
	 */
	private static final class SettingsActivityInjectorFactory implements SettingsSubcomponent.Factory {
		private final ComponentImpl component;

		private SettingsActivityInjectorFactory(ComponentImpl component) {
			this.component = component;
		}

		@Override
		public SettingsSubcomponent create(SettingsActivity activity) {
			Preconditions.checkNotNull(activity);
			return new SettingsActivityInjector(component, activity);
		}
	}

	private static final class SettingsActivityInjector implements SettingsSubcomponent {
		private final ComponentImpl component;

		private final SettingsActivityInjector injector = this;

		SettingsActivityInjector(ComponentImpl component, SettingsActivity activity) {
			this.component = component;
		}

		@Override
		public void inject(SettingsActivity activity) {
			injectSettingsActivity(activity);
		}

		/**
		 * AppHelper is a new instance for every injection. The preference store, profile
		 * descriptor source and unit translation provider are component singletons.
		 */
		private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
			SettingsMembers.injectPreferences(instance, component.preferenceStoreProvider.get());
			SettingsMembers.injectAppHelper(instance, component.getAppHelper());
			SettingsMembers.injectProfileFactory(instance, component.profileDescriptorSourceProvider.get());
			SettingsMembers.injectUiStateFactory(instance, component.unitTranslationProviderProvider.get());
			return instance;
		}
	}

	/**
	 * Factory for the display injector. A null activity is rejected, then the activity is stored
	 * in the new injector so the helper objects can be built with it.
	 */
	private static final class DisplayActivityInjectorFactory implements DisplayActivitySubcomponent.Factory {
		private final ComponentImpl component;

		private DisplayActivityInjectorFactory(ComponentImpl component) {
			this.component = component;
		}

		@Override
		public DisplayActivitySubcomponent create(DisplayActivity activity) {
			Preconditions.checkNotNull(activity);
			return new DisplayActivityInjector(component, activity);
		}
	}

	private static final class DisplayActivityInjector implements DisplayActivitySubcomponent {
		private final ComponentImpl component;

		/**
		 * The activity passed to the factory; every helper object built below is constructed with
		 * it, not with the instance passed to inject.
		 */
		private final DisplayActivity activity;

		private final DisplayActivityInjector injector = this;

		DisplayActivityInjector(ComponentImpl component, DisplayActivity activity) {
			this.component = component;
			this.activity = activity;
		}

		@Override
		public void inject(DisplayActivity activity) {
			injectDisplayActivity(activity);
		}

		/**
		 * Sets the NFC session and converters first, then the model and controller built by the
		 * helper methods below. Each injection builds new DisplayUiModel, DisplayUiController,
		 * PinEntryController, drawers and DisplayConfigLoader objects, while everything taken from
		 * component providers is shared.
		 */
		private DisplayActivity injectDisplayActivity(DisplayActivity instance) {
			NfcSessionMembers.injectNfcSession(instance, component.nfcConnectionManagerProvider.get());
			// The zip converter controller is passed as its provider, so it is built only when the
			// activity calls get(); its DoubleCheck then returns the same controller every time.
			DisplayActivityMembers.injectConverters(instance, component.bleCentralControllerProvider.get(), component.zipConverterControllerProvider);
			DisplayActivityMembers.injectNavigator(instance, component.reportGeneratorProvider.get());
			DisplayActivityMembers.injectUiModel(instance, displayController());
			DisplayActivityMembers.injectDisplayController(instance, presenter());
			DisplayActivityMembers.injectPreferences(instance, component.preferenceStoreProvider.get());
			DisplayActivityMembers.injectViewModelStore(instance, component.viewModelStoreProvider.get());
			return instance;
		}

		/**
		 * Builds the controller from a new PinEntryController, MeasurementDrawer, EcoBoostDrawer
		 * and DisplayConfigLoader, all bound to this injector's activity. Calling it twice gives
		 * two independent controllers that share the component singletons.
		 */
		DisplayUiController presenter() {
			return new DisplayUiController(activity, component.preferenceStoreProvider.get(), nfcSession(), fragmentHelper(), displayNavigator(), options(), component.vibrator2ImplProvider.get(), component.deviceProfileFactoryProvider.get());
		}

		DisplayUiModel displayController() {
			// The model shares the cached DeviceProfileFactory, display value converter and
			// preference store with the rest of the component.
			return new DisplayUiModel(component.deviceProfileFactoryProvider.get(), component.displayValueConverterImplProvider.get(), component.preferenceStoreProvider.get());
		}

		EcoBoostDrawer displayNavigator() {
			return new EcoBoostDrawer(activity);
		}

		MeasurementDrawer fragmentHelper() {
			return new MeasurementDrawer(activity);
		}

		PinEntryController nfcSession() {
			// Takes its handler from MainHandlerModule.provideHandler on each call instead of from
			// handlerProvider, and shares the cached Vibrator2Impl with the other consumers.
			return new PinEntryController(activity, component.preferenceStoreProvider.get(), MainHandlerModule.provideHandler(component.displayModule), component.vibrator2ImplProvider.get());
		}

		DisplayConfigLoader options() {
			// A new loader for each controller, built from the shared cached DeviceProfileFactory.
			return new DisplayConfigLoader(component.deviceProfileFactoryProvider.get());
		}
	}
}
