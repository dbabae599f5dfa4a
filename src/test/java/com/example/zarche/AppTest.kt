package com.example.zarche

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun startShowsSetupThenGameAndSpeaksTheStart() {
        rule.onNodeWithText("Настройки").assertIsDisplayed()
        rule.onNodeWithText("Иво").assertIsDisplayed()
        rule.onNodeWithText("Мила").assertIsDisplayed()
        rule.onNodeWithText("ЗАПОЧНИ ИГРАТА").performScrollTo().performClick()
        rule.onNodeWithText("Кликни зарчето!").assertIsDisplayed()
        rule.onNodeWithText("Сега е ред на:").assertIsDisplayed()
        assertEquals("Започваме игра с едно зарче. Първи на ред е Иво. Успех на всички!", spoken())
    }
}
