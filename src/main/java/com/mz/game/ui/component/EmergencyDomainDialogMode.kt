/*
 * Declares two enum values, Initial and RetryNext, with no other behavior.
 */
package com.mz.game.ui.component

enum class EmergencyDomainDialogMode { Initial, RetryNext }
