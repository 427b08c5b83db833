/*
 * Gives the two sides a turn can take, as used by UpcomingTrackTurn.
 */
package com.solrilix.tracks

enum class TurnDirection { Left, Right }
