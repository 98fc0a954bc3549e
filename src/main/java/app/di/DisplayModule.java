package app.di;

/** The display app's module: the providers in this package build what it provides. */
public final class DisplayModule {
}
