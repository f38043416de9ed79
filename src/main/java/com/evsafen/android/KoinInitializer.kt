/*
 * Builds the Koin dependency graph and starts it. Each module property describes how one group of
 * objects is created: presenters, settings, storages, the network client and managers. init then
 * starts Koin with all of these modules plus one holding AppInitializer. Definitions are looked up
 * by type through get(). The Api single therefore takes its server variant from the settings
 * module, its sign-in storage, error handler and challenge generator from storages, and its logger
 * from managers. Each property is a getter, so every read builds a new Module instance.
 */
package com.evsafen.android

import com.evsafen.android.db.RemoteRealmAuth
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.network.ChallengeGenerator
import com.evsafen.android.network.NetworkErrorHandler
import com.evsafen.android.network.SignInStorage
import com.evsafen.android.permissions.IPermissionStatusStorage
import com.evsafen.android.permissions.PermissionStatusStorage
import com.evsafen.android.profile.ChangeEmailPresenter
import com.evsafen.android.profile.ChangePasswordPresenter
import com.evsafen.android.profile.ProfilePresenter
import com.evsafen.android.profile.UpgradeToProPresenter
import com.evsafen.android.profile.registration.EmailSignInPresenter
import com.evsafen.android.profile.registration.JoinPresenter
import com.evsafen.android.profile.registration.RegistrationPresenter
import com.evsafen.android.purchases.GooglePlayBilling
import com.evsafen.android.reminders.IRemindersLocalStorage
import com.evsafen.android.reminders.IReminderManager
import com.evsafen.android.reminders.RemindersLocalStorage
import com.evsafen.android.reminders.ReminderManager
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.services.RuntimeUpdateBlock
import com.evsafen.android.utils.AndroidLogcatLogger
import com.evsafen.android.utils.AnalyticsImpl
import com.evsafen.android.utils.BackgroundServiceFlagsLogHolder
import com.evsafen.android.utils.BunchOfKeys
import com.evsafen.android.utils.IAnalytics
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.IFeatureToggle
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.LogHolder
import com.evsafen.android.utils.MessagesUtils
import com.evsafen.android.utils.SettingsUtils
import com.evsafen.core.ILogger
import com.evsafen.network.Api
import com.evsafen.network.IServerVariant
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.AccountApi
import com.evsafen.network.api.ImportApi
import com.evsafen.network.api.LoginApi
import com.evsafen.network.core.IApiErrorHandler
import com.evsafen.network.core.IChallengeGenerator

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.setIsViewModel
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

object KoinInitializer {

    /**
     * Presenters are factories, so each injection gets a new instance. setIsViewModel flags each
     * definition as a ViewModel definition for Koin's ViewModel support.
     */
    val profileMvp: Module
        get() = module {
            factory { EmailSignInPresenter() }.setIsViewModel()
            factory { JoinPresenter() }.setIsViewModel()
            factory { RegistrationPresenter() }.setIsViewModel()
            factory { ChangeEmailPresenter() }.setIsViewModel()
            factory { ChangePasswordPresenter() }.setIsViewModel()
            factory { ProfilePresenter() }.setIsViewModel()
            factory { UpgradeToProPresenter() }.setIsViewModel()
        }

    val settings: Module
        get() = module {
            single<IMainSettings> { SettingsUtils.Main }
            // The same Debug object is also bound to IServerVariant, so get<IServerVariant>() in
            // the api module resolves to this instance.
            single<IDebugSettings> { SettingsUtils.Debug } bind IServerVariant::class
            single<IFeatureToggle> { SettingsUtils.Debug.FeatureToggle }
        }

    val places: Module
        get() = module {
        }

    val storages: Module
        get() = module {
            single<IRemindersLocalStorage> { RemindersLocalStorage }
            single { BunchOfKeys() }
            // The three constructor arguments are resolved by parameter type from the definitions
            // registered in these modules.
            single<ISignInStorage> { SignInStorage(get(), get(), get()) }
            single<IMessagesInfoStorage> { MessagesUtils }
            single<IAppLocalStorage> { ApplicationLocalStorage }
            single<IPermissionStatusStorage> { PermissionStatusStorage }
            single<IUpdateBlock> { RuntimeUpdateBlock() }
            single<IApiErrorHandler> { NetworkErrorHandler() }
            // This is a factory, so every get() creates a new ChallengeGenerator. The Api single
            // receives only the one created when Api is first built.
            factory<IChallengeGenerator> { ChallengeGenerator(get()) }

            single { LogHolder() }
            single { BackgroundServiceFlagsLogHolder() }
        }

    val api: Module
        get() = module {
            // Api is created once, on first request. The typed locals tell each get() which
            // definition to resolve. Any type missing from the graph makes creation fail at that
            // point.
            single {
                val variant: IServerVariant = get()
                val storage: ISignInStorage = get()
                val handler: IApiErrorHandler = get()
                val logger: ILogger = get()
                val generator: IChallengeGenerator = get()
                Api(logger, handler, variant, storage, generator)
            } bind LoginApi::class bind AccountApi::class bind ImportApi::class
        }

    val managers: Module
        get() = module {
            // A new logger is created for each request, including the one passed into Api.
            factory<ILogger> { AndroidLogcatLogger() }
            // Although this is a factory, getDefault() returns the process-wide default bus, so
            // every injection sees the same EventBus.
            factory { EventBus.getDefault() }
            single<IAnalytics> { AnalyticsImpl }
            single<IReminderManager> { ReminderManager }
            single { GooglePlayBilling(get()) }
            single { RemoteRealmAuth(get(), get()) }
            single { SyncRealmManager(get(), get(), get(), get()) }
        }

    /**
     * startKoin fails if a Koin context is already running, so this must be called only once per
     * process.
     */
    fun init(app: TuskarrApplication) {
        startKoin {
            // Registers the application as the Android Context that Koin definitions can resolve.
            androidContext(app)
            initModules(
                this,
                module {
                    // This inline module captures app directly, because AppInitializer needs the
                    // concrete application object.
                    single { AppInitializer(app) }
                },
                profileMvp,
                settings,
                places,
                storages,
                api,
                managers
            )
        }
    }

    /**
     * Registers all modules on the given KoinApplication and returns that same application.
     */
    private fun initModules(
        application: KoinApplication,
        vararg modules: Module
    ): KoinApplication {
        application.modules(modules.asList())
        return application
    }
}
