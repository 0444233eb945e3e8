/*
 * Error placed in failed carousel sync Results, carrying the display text.
 */
package com.mz.game.data.repository

class CarouselException(message: String) : Exception(message)
