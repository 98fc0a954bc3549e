/*
 * Supplies a ReportGenerator from a ConfigurationReader, a ScheduledExecutorService and a
 * ConfigurationFactory. All three are held as Providers and resolved only when get() runs. get()
 * then passes them to the static create.
 */
package app.feedback;

import app.connection.ConfigurationReader;
import ch.evvarix.nfcapp.model.config.ConfigurationFactory;
import java.util.concurrent.ScheduledExecutorService;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportGeneratorModule implements Factory<ReportGenerator> {
    private final Provider<ConfigurationReader> configurationReader;
    private final Provider<ScheduledExecutorService> scheduler;
    private final Provider<ConfigurationFactory> configurationFactory;

    private ReportGeneratorModule(Provider<ConfigurationReader> configurationReader, Provider<ScheduledExecutorService> scheduler, Provider<ConfigurationFactory> configurationFactory) {
        this.configurationReader = configurationReader;
        this.scheduler = scheduler;
        this.configurationFactory = configurationFactory;
    }

    public static ReportGeneratorModule provide(Provider<ConfigurationReader> configurationReader, Provider<ScheduledExecutorService> scheduler, Provider<ConfigurationFactory> configurationFactory) {
        return new ReportGeneratorModule(configurationReader, scheduler, configurationFactory);
    }

    @Override
    public ReportGenerator get() {
        // Each call resolves the three Providers and builds a new ReportGenerator. Two callers
        // therefore get separate generators, each with its own scheduled read task.
        return create(configurationReader.get(), scheduler.get(), configurationFactory.get());
    }

    public static ReportGenerator create(ConfigurationReader configurationReader, ScheduledExecutorService scheduler, ConfigurationFactory configurationFactory) {
        // ReportGenerator runs both its repeating one-second configuration reads and its writes on
        // this one scheduler. With a single-threaded executor, a write cannot overlap a read.
        return new ReportGenerator(configurationReader, scheduler, configurationFactory);
    }
}
