/*
 * Holds one reusable composable lambda per field, each built once when the object is first loaded,
 * so every composition that reads a field gets the same instance rather than a new lambda. Fields
 * typed Function3 take a RowScope receiver, a Composer and an Int, so they can fill row-shaped
 * content slots. Function2 fields take only the Composer and the Int. The file-level suppression
 * covers the unchecked casts on every field below.
 */
@file:Suppress("ClassName", "UNCHECKED_CAST")

package com.mz.game.feature.assistant.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * A Kotlin object is initialized on its first access, so all 25 lambdas are created together the
 * first time any one field is read.
 */
internal object ComposableSingletonsWorkflowPane {
  /**
   * Each field passes a fixed integer key, false for the tracked flag, and a block object to
   * composableLambdaInstance. The result is then cast to the concrete Function type the callers
   * expect.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1639352697, false, ComposableSingletonsWorkflowPane1) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1634650245, false, ComposableSingletonsWorkflowPane12) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      2135318258, false, ComposableSingletonsWorkflowPane19) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -577296973, false, ComposableSingletonsWorkflowPane20) as Function3<RowScope, Composer, Int, Unit>

  /**
   * From here the fields take no RowScope receiver, so they suit slots that expect plain
   * composable content.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(246090116,
      false, ComposableSingletonsWorkflowPane21) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1021935815, false, ComposableSingletonsWorkflowPane22) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-133148816, false, ComposableSingletonsWorkflowPane23) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(515078641, false, ComposableSingletonsWorkflowPane24) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-397389097, false, ComposableSingletonsWorkflowPane25) as Function2<Composer, Int, Unit>

  /**
   * Field numbers and block suffixes do not line up: lambda_10 wraps the block ending in 2, and
   * lambda_20 wraps the one ending in 13. Find a field's block by its third argument, not by its
   * name.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> =
      composableLambdaInstance(979758208, false, ComposableSingletonsWorkflowPane2) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> =
      composableLambdaInstance(42494340, false, ComposableSingletonsWorkflowPane3) as Function2<Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-724007685, false, ComposableSingletonsWorkflowPane4) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> =
      composableLambdaInstance(268362912, false, ComposableSingletonsWorkflowPane5) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1953917211, false, ComposableSingletonsWorkflowPane6) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1192035900, false, ComposableSingletonsWorkflowPane7) as Function2<Composer, Int, Unit>

  internal val lambda_16: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1251794044, false, ComposableSingletonsWorkflowPane8) as Function2<Composer, Int, Unit>

  internal val lambda_17: Function2<Composer, Int, Unit> =
      composableLambdaInstance(843770429, false, ComposableSingletonsWorkflowPane9) as Function2<Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-689512737, false, ComposableSingletonsWorkflowPane10) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function2<Composer, Int, Unit> =
      composableLambdaInstance(435746814, false, ComposableSingletonsWorkflowPane11) as Function2<Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> =
      composableLambdaInstance(27723199, false, ComposableSingletonsWorkflowPane13) as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-380300416, false, ComposableSingletonsWorkflowPane14) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-788324031, false, ComposableSingletonsWorkflowPane15) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1196347646, false, ComposableSingletonsWorkflowPane16) as Function2<Composer, Int, Unit>

  /**
   * The last two fields return to the RowScope shape of lambda_1 to lambda_4, so six fields in all
   * take a row receiver.
   */
  internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1725233830, false, ComposableSingletonsWorkflowPane17) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1492967716, false, ComposableSingletonsWorkflowPane18) as Function3<RowScope, Composer, Int, Unit>
}
