/*
 * Provides the SharedPreferences file named after the app package with the suffix _preferences,
 * opened in private mode. For example, package com.example.app opens com.example.app_preferences.
 * Android's default preferences use that same name and mode, so values stored through either share
 * one file.
 */
package app.di;

import android.content.Context;
import android.content.SharedPreferences;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedPreferencesModule implements Factory<SharedPreferences> {
    private final DisplayModule module;
    private final Provider<Context> context;

    private SharedPreferencesModule(DisplayModule module, Provider<Context> context) {
        this.module = module;
        this.context = context;
    }

    public static SharedPreferencesModule provide(DisplayModule module, Provider<Context> context) {
        return new SharedPreferencesModule(module, context);
    }

    @Override
    public SharedPreferences get() {
        return create(module, context.get());
    }

    public static SharedPreferences create(DisplayModule module, Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
