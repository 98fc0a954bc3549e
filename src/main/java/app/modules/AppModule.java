package app.modules;

/** The device-communication module: the providers in this package build what it provides. */
public final class AppModule {
}
