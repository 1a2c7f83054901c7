/*
 * Constant names form GamesRepository2's click keys, so renaming a constant resets its count.
 */
package com.appgeneration.gamesapi.model

enum class GameBottomMenuType { HOME, NATIONALS, FAVORITES, PODCASTS, PREFERENCES, REGIONALS, STATIONS }
