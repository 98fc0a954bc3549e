/*
 * Dagger factory for ProfileValidator; each get builds a new validator with its no-argument
 * constructor. ConfigurationMembers.injectSpecialPurposeProperties takes a validator of this type.
 */
package app.di;

import ch.evvarix.nfcapp.profile.ProfileValidator;
import dagger.internal.Factory;

public final class ProfileValidatorModule implements Factory<ProfileValidator> {
    private final DisplayModule module;

    private ProfileValidatorModule(DisplayModule module) {
        this.module = module;
    }

    public static ProfileValidatorModule provide(DisplayModule module) {
        return new ProfileValidatorModule(module);
    }

    @Override
    public ProfileValidator get() {
        return create(module);
    }

    public static ProfileValidator create(DisplayModule module) {
        return new ProfileValidator();
    }
}
