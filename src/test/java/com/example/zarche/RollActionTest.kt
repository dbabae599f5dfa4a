/*
 * Calls rollAction directly with Compose state holders and a lambda that records the spoken text,
 * checking the turn rules for one and two dice. Both tests share rollUntilEachCase, which rolls
 * until keeping, passing and wrapping have each been observed.
 */
package com.example.zarche

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Snapshot state touches android.os.Build, which only Robolectric's sandbox provides.
@RunWith(RobolectricTestRunner::class)
class RollActionTest {
    private val players = mutableStateListOf("Иво", "Мила", "Боян")
    private val isRolling = mutableStateOf(false)
    private val message = mutableStateOf("")
    private val d1 = mutableIntStateOf(1)
    private val d2 = mutableIntStateOf(1)
    /**
     * Starts on the last of three players, so the first passing roll wraps the turn.
     */
    private val index = mutableIntStateOf(2)
    private var said = ""

    /** Rolls until [keeps] and passes both happened and the turn wrapped from the last player to the first. */
    private fun rollUntilEachCase(diceCount: Int, keeps: () -> Boolean) = runTest {
        val seen = mutableSetOf<String>()
        repeat(500) {
            // Returns from the runTest block once keeps, passes and wraps are all seen, skipping
            // the final assertion; 500 rolls bound the random search.
            if (seen.size == 3) return@runTest
            val before = index.intValue
            rollAction(diceCount, players, { said = it }, isRolling, message, d1, d2, index)
            assertFalse(isRolling.value)
            if (keeps()) {
                assertEquals(before, index.intValue)
                assertTrue(said.contains("пак си ти"))
                seen += "keeps"
            } else {
                // A pass advances by one modulo the player count, for example index 2 with three
                // players goes to 0.
                assertEquals((before + 1) % players.size, index.intValue)
                assertTrue(said.endsWith("Ред е на ${players[index.intValue]}"))
                seen += if (before == 2) "wraps" else "passes"
            }
        }
        assertEquals(3, seen.size)
    }

    @Test
    fun oneDieSixKeepsTheTurnOtherFacesPassIt() {
        rollUntilEachCase(1) { d1.intValue == 6 }
        // Checks the message left by the last roll of the loop.
        assertEquals("Зарче: ${d1.intValue}", message.value)
    }

    @Test
    fun twoDicePairKeepsTheTurnOtherwisePasses() {
        rollUntilEachCase(2) { d1.intValue == d2.intValue }
        assertEquals("Сбор: ${d1.intValue + d2.intValue}", message.value)
    }
}
