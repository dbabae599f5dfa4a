/*
 * Drives MainActivity through Compose UI tests under Robolectric on a fixed phone-sized screen,
 * covering setup, rolling, finishing, undo, restart and rotation. Each test checks on-screen text
 * and the last text spoken through the shadowed TextToSpeech. The helpers build on each other:
 * dice() finds the dice, roll() taps one and runs the test clock past the roll, and
 * rollUntilTurnOf() repeats roll() because faces are random. The tests rely on the app's default
 * player names, on its default count, and on the first name in the list starting each game.
 */
package com.example.zarche

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads only the most recent TextToSpeech instance, so after an activity recreate it reflects
     * the new instance's last utterance.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /**
     * Dice are the clickable nodes with no Text property, so labelled buttons are excluded and the
     * match count equals the number of dice.
     */
    private fun dice() = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first die and lets the roll, with its pause before the turn passes, run out. */
    private fun roll() {
        dice().onFirst().performClick()
        rule.mainClock.advanceTimeBy(3000)
    }

    private fun rollUntilTurnOf(name: String) {
        // The name is checked before each roll, so rolling stops once that player's turn shows;
        // 200 tries bound the random search, and the assertion below fails if the turn never came.
        repeat(200) { if (!shown(name)) roll() }
        rule.onNodeWithText(name).assertIsDisplayed()
    }

    private fun startWithThreePlayers() {
        // The only node with a SetProgress action is driven to 3, setting the player count before
        // the game starts.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        click("ЗАПОЧНИ ИГРАТА")
    }

    @Test
    fun startShowsSetupThenGameAndSpeaksTheStart() {
        rule.onNodeWithText("Настройки").assertIsDisplayed()
        rule.onNodeWithText("Иво").assertIsDisplayed()
        rule.onNodeWithText("Мила").assertIsDisplayed()
        click("ЗАПОЧНИ ИГРАТА")
        rule.onNodeWithText("Кликни зарчето!").assertIsDisplayed()
        rule.onNodeWithText("Сега е ред на:").assertIsDisplayed()
        assertEquals("Започваме игра с едно зарче. Първи на ред е Иво. Успех на всички!", spoken())
    }

    @Test
    fun rollWithOneDieShowsTheFaceAndSpeaksTheRoller() {
        click("ЗАПОЧНИ ИГРАТА")
        dice().assertCountEquals(1)
        dice().onFirst().performClick()
        // The spoken text afterwards still starts with the first player's roll, so a finish tap
        // during a roll must not take effect.
        click("ФИНИШИРА") // a tap while the die rolls
        rule.mainClock.advanceTimeBy(3000)
        assertTrue((1..6).any { shown("Зарче: $it") })
        assertTrue(spoken().startsWith("Иво хвърли"))
    }

    @Test
    fun setupChoosesTwoDicePlayerCountAndNames() {
        // Toggles the single toggleable control; the spoken start text below confirms this selects
        // two dice.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Иво").performTextReplacement("Ани")
        // After recreation the third default name is still absent, so the default count is two,
        // while the dice choice and the new name must survive.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Боян").assertDoesNotExist()
        startWithThreePlayers()
        assertEquals("Започваме игра с две зарчета. Първи на ред е Ани. Успех на всички!", spoken())
        rule.onNodeWithText("Кликни зарчетата!").assertIsDisplayed()
        dice().assertCountEquals(2)
        roll()
        // Two dice give a sum from 2 to 12.
        assertTrue((2..12).any { shown("Сбор: $it") })
        rollUntilTurnOf("Боян")
    }

    @Test
    fun finishPassesTheTurnAndTheLastPlayerEndsTheGameWithTheRanking() {
        startWithThreePlayers()
        click("ФИНИШИРА")
        assertEquals("Браво на Иво! Ти завърши успешно!", spoken())
        rule.onNodeWithText("Мила").assertIsDisplayed()
        // With three players, the second finish ends the game, and the ranking follows the
        // finishing order with the remaining player last.
        click("ФИНИШИРА")
        rule.onNodeWithText("🏆 КЛАСИРАНЕ").assertIsDisplayed()
        listOf("1-во място: Иво", "2-ро място: Мила", "3-то място: Боян").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        assertEquals("Играта свърши. Ето и крайното класиране. Първо място за Иво. Второ място за Мила. Трето място за Боян. Поздравления на всички!", spoken())
        click("ИГРАЙ ОТНАЧАЛО")
        rule.onNodeWithText("Настройки").assertIsDisplayed()
    }

    @Test
    fun undoGivesTheTurnBackToTheRoller() {
        click("ЗАПОЧНИ ИГРАТА")
        // Reaching the second player means a roll passed the turn, so undo must hand it back to
        // the first.
        rollUntilTurnOf("Мила")
        click("СТОРНИРАЙ")
        rule.onNodeWithText("Иво").assertIsDisplayed()
        assertEquals("Връщаме хода назад", spoken())
        click("РЕСТАРТ")
        // Боян, the last of three, passes the turn to Иво, who finishes; undo gives it back to Боян.
        startWithThreePlayers()
        rollUntilTurnOf("Боян")
        rollUntilTurnOf("Иво")
        click("ФИНИШИРА")
        click("СТОРНИРАЙ")
        rule.onNodeWithText("Боян").assertIsDisplayed()
    }

    @Test
    fun restartGoesBackToSetupAndTheNewGameStartsFresh() {
        click("ЗАПОЧНИ ИГРАТА")
        rollUntilTurnOf("Мила")
        click("РЕСТАРТ")
        click("ЗАПОЧНИ ИГРАТА")
        rule.onNodeWithText("Кликни зарчето!").assertIsDisplayed()
        rule.onNodeWithText("Иво").assertIsDisplayed()
    }

    @Test
    fun landscapeKeepsPlayersTurnAndDiceMode() {
        rule.onNode(isToggleable()).performClick()
        click("ЗАПОЧНИ ИГРАТА")
        rollUntilTurnOf("Мила")
        // The phone turns while the dice still roll: that roll is dropped and the dice take taps again.
        dice().onFirst().performClick()
        // Adds the landscape qualifier; the recreate on the next line applies it.
        RuntimeEnvironment.setQualifiers("+land")
        rule.activityRule.scenario.recreate()
        // The landscape layout drops the turn heading but still names the current player.
        rule.onNodeWithText("Сега е ред на:").assertDoesNotExist()
        rule.onNodeWithText("Мила").assertIsDisplayed()
        dice().assertCountEquals(2)
        listOf("ФИНИШИРА", "СТОРНИРАЙ", "РЕСТАРТ").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rollUntilTurnOf("Иво")
        click("ФИНИШИРА")
        assertEquals("Браво на Иво! Ти завърши успешно!", spoken())
    }
}
