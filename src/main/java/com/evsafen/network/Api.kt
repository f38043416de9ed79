/*
 * Joins the login, account and import APIs into one object by delegation, building each
 * implementation once when Api is constructed. All three receive the same logger, error handler,
 * server variant and sign-in storage instances, and only the account implementation also gets the
 * challenge generator.
 */
package com.evsafen.network

import com.evsafen.core.ILogger
import com.evsafen.network.api.AccountApi
import com.evsafen.network.api.ImportApi
import com.evsafen.network.api.LoginApi
import com.evsafen.network.api.impl.AccountApiImpl
import com.evsafen.network.api.impl.ImportApiImpl
import com.evsafen.network.api.impl.LoginApiImpl
import com.evsafen.network.core.IApiErrorHandler
import com.evsafen.network.core.IChallengeGenerator

class Api(logger: ILogger,
          errorHandler: IApiErrorHandler,
          serverVariant: IServerVariant,
          signInStorage: ISignInStorage,
          challengeGenerator: IChallengeGenerator,
) : LoginApi by LoginApiImpl(logger, errorHandler, serverVariant, signInStorage),
    AccountApi by AccountApiImpl(logger, errorHandler, serverVariant, signInStorage, challengeGenerator),
    ImportApi by ImportApiImpl(logger, errorHandler, serverVariant, signInStorage)
